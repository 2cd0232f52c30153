/*
 * Requires implementers to expose a mutable Boolean inBackground property.
 */
package com.talderia.wframework.bluetooth_low_energy

interface IPauseResumeActivity {
    var inBackground: Boolean
}
