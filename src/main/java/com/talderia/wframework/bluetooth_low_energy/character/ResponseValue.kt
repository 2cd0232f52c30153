/*
 * Keeps a reply field as text and, when it parses as hexadecimal, also as a Long and a BitSet;
 * otherwise both stay null.
 */
package com.talderia.wframework.bluetooth_low_energy.character

class ResponseValue(value: String) {
    var valueAsText: String = value
    var valueAsLong: Long? = null
    var valueAsBitSet: java.util.BitSet? = null

    init {
        try {
            valueAsLong = value.toLong(16)
            valueAsBitSet = java.util.BitSet.valueOf(LongArray(1) { valueAsLong!! })
        } catch (e: Exception) {
        }
    }
}
