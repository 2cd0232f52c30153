/*
 * Sends a byte array to a peripheral through its transparent data characteristics.
 */
package com.talderia.wframework.bluetooth_low_energy.modbus

import com.talderia.wframework.bluetooth_low_energy.CLIENT_CHARACTER_CONFIG_DESCRIPTOR
import com.talderia.wframework.bluetooth_low_energy.ISSC_PROPRIETARY_SERVICE
import com.talderia.wframework.bluetooth_low_energy.Peripheral

fun Peripheral.writeTransparentCharacteristic(value: ByteArray) {
    // Both characteristic properties must be set beforehand; if either is null, the !! operator
    // throws NullPointerException.
    writeCustomCharacteristic(transparentDataWriteCharacteristic!!, transparentDataReadCharacteristic!!, CLIENT_CHARACTER_CONFIG_DESCRIPTOR, ISSC_PROPRIETARY_SERVICE, value)
}
