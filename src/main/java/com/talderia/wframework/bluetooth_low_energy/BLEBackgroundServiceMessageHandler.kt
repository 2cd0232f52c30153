package com.talderia.wframework.bluetooth_low_energy

import android.os.Handler
import android.os.Message

class BLEBackgroundServiceMessageHandler(service: BLEBackgroundService) : Handler() {
    private val bleService: BLEBackgroundService = service

    // 33 starts the scan, 34 stops the central manager and the scan
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            33 -> {
                // Locking the service makes start and stop requests run one at a time. Message 34
                // stops the central manager before the scan thread.
                synchronized(bleService) {
                    bleService.runScan()
                }
            }
            34 -> {
                synchronized(bleService) {
                    PeripheralCentralManager.instance.stop(bleService, false)
                    bleService.stopScan()
                }
            }
        }
    }
}
