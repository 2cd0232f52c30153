/*
 * Adds a write helper to Peripheral for the transparent data characteristics. It passes the bytes
 * to writeCustomCharacteristic with the read characteristic, descriptor and service constants, and
 * does nothing while either characteristic is null.
 */
package com.talderia.wframework.bluetooth_low_energy.character

import com.talderia.wframework.bluetooth_low_energy.CLIENT_CHARACTER_CONFIG_DESCRIPTOR
import com.talderia.wframework.bluetooth_low_energy.ISSC_PROPRIETARY_SERVICE
import com.talderia.wframework.bluetooth_low_energy.Peripheral

fun Peripheral.writeTransparentCharacteristic(value: ByteArray) {
    if (transparentDataReadCharacteristic != null && transparentDataWriteCharacteristic != null) {
        writeCustomCharacteristic(transparentDataWriteCharacteristic!!, transparentDataReadCharacteristic!!, CLIENT_CHARACTER_CONFIG_DESCRIPTOR, ISSC_PROPRIETARY_SERVICE, value)
    }
}
