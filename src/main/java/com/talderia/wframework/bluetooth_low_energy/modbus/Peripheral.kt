package com.talderia.wframework.bluetooth_low_energy.modbus

import com.talderia.wframework.bluetooth_low_energy.Peripheral

fun Peripheral.writeTransparentCharacteristic(value: ByteArray) {
    // Throws if either characteristic is null. 00002902-… is the standard Client Characteristic
    // Configuration descriptor UUID.
    writeCustomCharacteristic(transparentDataWriteCharacteristic!!, transparentDataReadCharacteristic!!, "00002902-0000-1000-8000-00805f9b34fb", "49535343-FE7D-4AE5-8FA9-9FAFD205E455", value)
}
