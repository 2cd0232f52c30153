/*
 * Declares an empty Android Handler subclass holding a PeripheralCentralManager reference.
 */
package com.talderia.wframework.bluetooth_low_energy

import android.os.Handler

class PeripheralCentralManagerMessageHandler(private val bleManager: PeripheralCentralManager) :
    Handler() {

}
