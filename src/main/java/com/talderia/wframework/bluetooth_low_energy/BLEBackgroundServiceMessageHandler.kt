package com.talderia.wframework.bluetooth_low_energy

import android.os.Handler
import android.os.Message

class BLEBackgroundServiceMessageHandler(service: BLEBackgroundService) : Handler() {
    private val bleService: BLEBackgroundService = service

    // 33 starts the scan, 34 stops the scan thread. The manager's scan is left to whoever paused
    // the service: it has already started or stopped that scan itself when this message arrives.
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            ENABLE_BLUETOOTH_SERVICE_SCAN -> {
                // Locking the service makes start and stop requests run one at a time.
                synchronized(bleService) {
                    bleService.runScan()
                }
            }
            DISABLE_BLUETOOTH_SERVICE_SCAN -> {
                synchronized(bleService) {
                    bleService.stopScan()
                }
            }
        }
    }
}
