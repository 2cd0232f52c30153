/*
 * Holds a decoded reply's values and whether decoding succeeded; it defaults to failure.
 */
package com.talderia.wframework.bluetooth_low_energy.character

class Response {
    var values: List<ResponseValue> = listOf()
    var success = false
}
