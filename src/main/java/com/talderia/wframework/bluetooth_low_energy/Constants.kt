/*
 * Integer codes shared by the Bluetooth low energy package.
 */
package com.talderia.wframework.bluetooth_low_energy

const val REQUEST_ENABLE_BT = 82734824
const val ENABLE_BLUETOOTH_SERVICE_SCAN = 33
const val DISABLE_BLUETOOTH_SERVICE_SCAN = 34
