/*
 * Checksums a command and writes it to a peripheral, ignoring empty commands.
 */
package com.talderia.wframework.bluetooth_low_energy.modbus

import com.talderia.wframework.bluetooth_low_energy.Peripheral
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager

fun PeripheralCentralManager.sendModbusCommand(toPeripheral: Peripheral, data: Array<Byte>) {
    if (data.isNotEmpty()) {
        // Masking gives appendCRC values in 0..255; data needs eight or more elements, since
        // positions 6 and 7 get replaced.
        val dataWithCrc = CRC.instance.appendCRC(data.clone().map { it.toInt() and 0xff }.toTypedArray()).map { it.toByte() }.toTypedArray()
        toPeripheral.writeTransparentCharacteristic(dataWithCrc.toByteArray())
    }
}
