/*
 * Feeds ScanResults straight into the manager's scanCallback to check how scans fill
 * foundPeripherals and apply the MAC and name filters. It also checks getDistanceInMeters and
 * getSmoothDistance on peripherals built with a given txPower, RSSI list and last-seen time. Every
 * scan result goes through advertise, which pairs a shadowed device carrying the given name with
 * an advertisement built from raw AD structures. listen clears the shared manager and records
 * discoveries before each test, and reset clears the manager again afterwards.
 */
package com.talderia.wframework.bluetooth_low_energy

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.talderia.wframework.bluetooth_low_energy.proximity.getDistanceInMeters
import com.talderia.wframework.bluetooth_low_energy.proximity.getSmoothDistance
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The manager's scan filtering (job 4) and the RSSI distances used to locate (job 6). */
@RunWith(RobolectricTestRunner::class)
class ScanAndProximityTest {
    // The manager is one per JVM (the sandbox class loader is shared by the tests): clear what it keeps.
    private val manager = PeripheralCentralManager.instance
    /**
     * What onPeripheralDiscovered reports, in order.
     */
    private val discovered = mutableListOf<Peripheral>()

    @After
    fun reset() {
        manager.foundPeripherals.clear(); manager.registeredPeripherals.clear()
        manager.filterMACs = null; manager.filterNamePrefixes = null; manager.filterNameSufixes = null
        manager.onPeripheralDiscovered = {}
    }

    @Before
    fun listen() { reset(); manager.onPeripheralDiscovered = { discovered += it } }

    private fun device(address: String, name: String?) =
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /**
     * A flags AD structure on its own (length 2, type 0x01). txPowerAd adds a TX power level
     * structure (type 0x0A) with the given level.
     */
    private val flagsOnly = byteArrayOf(2, 0x01, 0x06)
    private fun txPowerAd(level: Int) = byteArrayOf(2, 0x01, 0x06, 2, 0x0A, level.toByte())

    private fun advertise(address: String, name: String?, rssi: Int, ad: ByteArray = flagsOnly) =
        manager.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
            ScanResult(device(address, name), ScanRecord.parseFromBytes(ad), rssi, 0L))

    private fun found(address: String) = manager.foundPeripherals.single { it.address == address }

    @Test
    fun scanResultsKeepTheLastThreeRssiAndTheTxPower() {
        advertise("34:81:F4:00:00:01", "KAPSAM", -60, txPowerAd(5))
        val tester = found("34:81:F4:00:00:01")
        assertEquals(listOf(-60), tester.rssi)
        assertEquals(70, tester.txPower) // fixed for 34:81:F4 whatever it advertises
        // Four readings in all: only the last three are kept, newest first, so -60 drops out.
        for (rssi in listOf(-61, -62, -55)) advertise("34:81:F4:00:00:01", "KAPSAM", rssi)
        assertEquals(listOf(-55, -62, -61), tester.rssi)
        // Repeated results update the same Peripheral without reporting it again.
        assertEquals(listOf(tester), discovered)

        // A result without a name is not added.
        advertise("AA:BB:CC:00:00:02", null, -50)
        assertEquals(1, manager.foundPeripherals.size)
        advertise("AA:BB:CC:00:00:03", "Balise", -50, txPowerAd(5))
        advertise("AA:BB:CC:00:00:04", "Balise", -50, txPowerAd(0))
        // Outside 34:81:F4 the advertised power is kept, except 0, which becomes 72.
        assertEquals(5 to 72, found("AA:BB:CC:00:00:03").txPower to found("AA:BB:CC:00:00:04").txPower)

        // A registered peripheral that is seen again is reported as the registered object. It
        // takes the fresh device and a new RSSI list, and it is not added to foundPeripherals,
        // which keeps its three earlier entries.
        val registered = Peripheral(device("AA:BB:CC:00:00:05", "Garage"))
        manager.registeredPeripherals += registered
        val fresh = device("AA:BB:CC:00:00:05", "Garage")
        manager.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(fresh, ScanRecord.parseFromBytes(flagsOnly), -70, 0L))
        assertSame(registered, discovered.last())
        assertSame(fresh, registered.nativePeripheral)
        assertEquals(listOf(-70), registered.rssi)
        assertEquals(3, manager.foundPeripherals.size)
    }

    @Test
    fun filtersKeepResultsMatchingAnySetFilter() {
        // Only the MAC prefix filter is set, so KAP-T is rejected even though a later name filter
        // would accept it.
        manager.filterMACs = listOf("34:81:F4")
        advertise("11:22:33:00:00:01", "KAP-T", -60)
        advertise("34:81:F4:00:00:02", "x", -60)
        assertEquals(listOf("34:81:F4:00:00:02"), manager.foundPeripherals.map { it.address })

        // With all three filters set, a result is kept when it matches any one of them: KAP2 by
        // prefix and Boitier-T by suffix, while Other matches none.
        manager.filterNamePrefixes = listOf("KAP"); manager.filterNameSufixes = listOf("-T")
        advertise("11:22:33:00:00:03", "Other", -60)
        advertise("11:22:33:00:00:04", "KAP2", -60)
        advertise("11:22:33:00:00:05", "Boitier-T", -60)
        assertEquals(listOf("34:81:F4:00:00:02", "11:22:33:00:00:04", "11:22:33:00:00:05"), manager.foundPeripherals.map { it.address })
    }

    @Test
    fun distancesFromTheRssiAndStaleLocatingPeripheralsReset() {
        // The two readings average -60, the figure the distance formula uses.
        val p = Peripheral(device("34:81:F4:00:00:07", "KAPSAM")).apply { txPower = 40; rssi = mutableListOf(-50, -70) }
        assertEquals(10.0, manager.getDistanceInMeters(p), 1e-9) // 10^((-40 + 60) / 20)
        p.lastSeenTick = System.currentTimeMillis() - 16000
        assertEquals(10.0, manager.getDistanceInMeters(p), 1e-9) // stale but not locating
        p.isLocating = true; p.lastSeenTick = System.currentTimeMillis() - 14000
        assertEquals(10.0, manager.getDistanceInMeters(p), 1e-9)
        // A locating peripheral unseen for 16 s, unlike one unseen for 14 s, gets its RSSI reset
        // to -100. The distance then becomes 10^((-40 + 100) / 20) = 1000.
        p.lastSeenTick = System.currentTimeMillis() - 16000
        assertEquals(1000.0, manager.getDistanceInMeters(p), 1e-6)
        assertEquals(listOf(-100), p.rssi)

        // getSmoothDistance looks the peripheral up by address in the manager's lists and answers
        // 0 when none matches.
        assertEquals(0.0, manager.getSmoothDistance(p), 0.0) // not known to the manager
        val registered = Peripheral(device("34:81:F4:00:00:07", "KAPSAM")).apply { rssi = mutableListOf(-60, -80) }
        manager.registeredPeripherals += registered
        // Matched to the registered copy, its mean of -70 gives 7. A found copy at -50 then takes
        // precedence and gives 5. Once the found copy is gone, the stale registered copy is reset
        // to -100 and gives 10.
        assertEquals(7.0, manager.getSmoothDistance(p), 1e-9)
        manager.foundPeripherals += Peripheral(device("34:81:F4:00:00:07", "KAPSAM")).apply { rssi = mutableListOf(-50) }
        assertEquals(5.0, manager.getSmoothDistance(p), 1e-9)
        manager.foundPeripherals.clear()
        registered.isLocating = true; registered.lastSeenTick = System.currentTimeMillis() - 16000
        assertEquals(10.0, manager.getSmoothDistance(p), 1e-9)
        assertEquals(listOf(-100), registered.rssi)
    }
}
