/*
 * Estimates how far a peripheral is from the average of its RSSI samples, as either a distance
 * derived from txPower or a simpler smoothed figure. Both functions first replace missing samples,
 * or a locating peripheral's samples older than seenSpan, with a single -100 reading.
 */
package com.talderia.wframework.bluetooth_low_energy.proximity

import com.talderia.wframework.bluetooth_low_energy.Peripheral
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Resets and averages rssi while locked on the peripheral. The result equals 10^((-txPower -
 * average) / 20); for example, txPower 80 and average -60 give 0.1.
 */
fun PeripheralCentralManager.getDistanceInMeters(toPeripheral: Peripheral): Double
{
    val average =
        synchronized(toPeripheral)
        {
            if (toPeripheral.rssi == null ||
                toPeripheral.isLocating &&
                toPeripheral.lastSeenTick + this.seenSpan < System.currentTimeMillis()
            )
                toPeripheral.rssi = mutableListOf(-100)

            toPeripheral.rssi!!.sum().toDouble() / toPeripheral.rssi!!.count().toDouble()
        }
    return sqrt(10.0.pow((0 - toPeripheral.txPower - average) / 10.0))
}

fun PeripheralCentralManager.getSmoothDistance(toPeripheral: Peripheral): Double
{
    // Searches found peripherals first, then registered ones, matching by address; returns 0.0
    // when neither list has it.
    var registered = foundPeripherals.firstOrNull{ it.address == toPeripheral.address }
    if (registered == null)
        registered = registeredPeripherals.firstOrNull{ it.address == toPeripheral.address }
    if(registered == null)
        return 0.0

    if (registered.rssi == null ||
                registered.isLocating &&
                        registered.lastSeenTick + this.seenSpan < System.currentTimeMillis()
                )
                    registered.rssi = mutableListOf(-100)

    // Negated average divided by ten; for example, samples -60 and -80 average -70, giving 7.0.
    return ((0 - registered.rssi!!.sum().toDouble() / registered.rssi!!.count().toDouble())/10)
}

/**
 * Staleness window in milliseconds, compared against System.currentTimeMillis.
 */
val PeripheralCentralManager.seenSpan: Int
    get() = 15000
