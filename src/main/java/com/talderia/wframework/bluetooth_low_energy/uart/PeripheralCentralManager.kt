/*
 * Sends a text command to a peripheral over UART: encodes it, appends a terminating zero byte,
 * then calls writeUARTCharacteristic.
 */
package com.talderia.wframework.bluetooth_low_energy.uart

import com.talderia.wframework.bluetooth_low_energy.Peripheral
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager

fun PeripheralCentralManager.sendUARTCommand(
    toPeripheral: Peripheral,
    data: String,
) {
    // Encoding is UTF-8 by default: "AB" gives two bytes, so byteArray holds three, ending in 0.
    val byteRepresentation = data.toByteArray()
    // One extra zero byte terminates the command.
    val byteArray = ByteArray(byteRepresentation.size + 1)
    byteArray.fill(0)
    byteRepresentation.forEachIndexed { index, byte ->
        byteArray[index] = byte
    }
    toPeripheral.writeUARTCharacteristic(byteArray)
}
