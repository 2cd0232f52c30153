package com.talderia.wframework.bluetooth_low_energy.proximity

/**
 * Last known position of a peripheral, saved with it in PERIPHERALS.
 */
class PeripheralLocation(val latitude: Double, val longitude: Double)
