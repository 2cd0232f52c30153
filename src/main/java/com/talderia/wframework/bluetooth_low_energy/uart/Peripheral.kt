package com.talderia.wframework.bluetooth_low_energy.uart

import com.talderia.wframework.bluetooth_low_energy.Peripheral

fun Peripheral.writeUARTCharacteristic(value: ByteArray) {

    // If either characteristic is missing, the write is silently dropped.
    if (null == uartDataWriteCharacteristic || null == uartDataReadCharacteristic) return

    // 2902 is the standard Client Characteristic Configuration descriptor.
    writeCustomCharacteristic(
        uartDataWriteCharacteristic!!,
        uartDataReadCharacteristic!!,
        "00002902-0000-1000-8000-00805F9B34FB",
        "6E400001-B5A3-F393-E0A9-E50E24DCCA9E",
        value,
    )
}
