/*
 * Writes a byte payload through the peripheral's UART write characteristic, also passing its read
 * characteristic, UART_RX_DESCRIPTOR and UART_SERVICE to writeCustomCharacteristic.
 */
package com.talderia.wframework.bluetooth_low_energy.uart

import com.talderia.wframework.bluetooth_low_energy.Peripheral
import com.talderia.wframework.bluetooth_low_energy.UART_RX_DESCRIPTOR
import com.talderia.wframework.bluetooth_low_energy.UART_SERVICE

fun Peripheral.writeUARTCharacteristic(value: ByteArray) {

    // Returns without writing unless both characteristics are set; the !! assertions below depend
    // on this check.
    if (null == uartDataWriteCharacteristic || null == uartDataReadCharacteristic) return

    writeCustomCharacteristic(
        uartDataWriteCharacteristic!!,
        uartDataReadCharacteristic!!,
        UART_RX_DESCRIPTOR,
        UART_SERVICE,
        value,
    )
}
