package com.cyleto.kapsam

import android.bluetooth.BluetoothAdapter
import android.location.Location
import android.location.LocationManager
import android.preference.PreferenceManager
import android.provider.Settings
import com.google.gson.Gson
import com.talderia.wframework.bluetooth_low_energy.BLEBackgroundService
import com.talderia.wframework.bluetooth_low_energy.Peripheral
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 7: the background service, started by HomeActivity, scanning and tagging peripherals with the phone's location. */
@RunWith(RobolectricTestRunner::class)
class BackgroundServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun setLocation(on: Boolean) = Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE,
        if (on) Settings.Secure.LOCATION_MODE_HIGH_ACCURACY else Settings.Secure.LOCATION_MODE_OFF)

    @Test
    fun homeStartsTheServiceAndWarnsWhenLocationIsOff() {
        setUpPhone()
        setLocation(true)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertEquals(BLEBackgroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNull(ShadowToast.getLatestToast())

        setLocation(false)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertEquals(app.getString(R.string.vous_devez_avoir_la_localisation_activee), ShadowToast.getTextOfLatestToast())
        assertEquals(BLEBackgroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun serviceScansOnHomesFirstStartAndAgainEachTimeAScreenHandsTheScanBack() {
        setUpPhone()
        val manager = PeripheralCentralManager.instance
        // a fresh launch: home's first resume asks for the scan before it starts the service
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        val controller = Robolectric.buildService(BLEBackgroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val service = controller.get()
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        // the scan thread has started the scan and waits (the scanner's shadow is not thread-safe)
        val serviceScanning = { manager.scanCallback in scanner.scanCallbacks && service.scanStartedAt != 0L }
        waitUntil("the service's scan", cond = serviceScanning)
        repeat(2) {
            // a scanning screen opens (pauses the service, scans) and leaves (stops, resumes the service)
            manager.start(app, true)
            manager.stop(app, true)
            assertTrue(scanner.scanCallbacks.isEmpty())
            waitUntil("the service's scan again", cond = serviceScanning)
        }
        // 15 s after it started, the service stops its scan; destroyed, it ends its scan thread
        service.scanStartedAt -= service.maxRunningTimeForBluetoothScan
        waitUntil("the service's scan stopped") { scanner.scanCallbacks.isEmpty() }
        val thread = service.scanThread!!
        controller.destroy()
        waitUntil("the scan thread ended") { !thread.isAlive }
    }

    @Test
    fun serviceStoresTheLatestFixOnPeripheralsSeenInTheLastFiveMinutes() {
        setUpPhone()
        setLocation(true)
        val manager = PeripheralCentralManager.instance
        val now = System.currentTimeMillis()
        // seen a minute ago, seen six minutes ago, seen a minute ago but being located
        for ((address, seen, locating) in listOf(Triple("34:81:F4:00:00:01", now - 60_000, false),
                Triple("34:81:F4:00:00:02", now - 6 * 60_000, false), Triple("34:81:F4:00:00:03", now - 60_000, true))) {
            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            shadowOf(device).setName("KAPSAM")
            manager.registerPeripheral(app, Peripheral(device).apply { lastSeenTick = seen; isLocating = locating })
        }
        val controller = Robolectric.buildService(BLEBackgroundService::class.java).create().startCommand(0, 1)
        val service = controller.get()

        // two GPS fixes 10 s apart (the service asks for fixes at most every 5 s)
        val gps = shadowOf(service.getSystemService(LocationManager::class.java))
        for (i in 1..2) gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.0 + i / 10.0; longitude = 4.0 + i / 10.0; time = now + i * 10_000; elapsedRealtimeNanos = i * 10_000_000_000L })
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        fun stored() = Gson().fromJson(prefs.getString("PERIPHERALS", "[]"), Array<Peripheral>::class.java)
        waitUntil("the second fix stored") { stored()[0].location?.latitude == 45.2 }
        assertEquals(4.2, stored()[0].location!!.longitude, 0.0)
        assertNull(stored()[1].location)
        assertNull(stored()[2].location)

        // destroyed, the service asks for no more fixes and ends their thread
        controller.destroy()
        assertTrue(gps.getLocationUpdateListeners().isEmpty())
        waitUntil("the location thread ended") { !service.locationThread!!.isAlive }
    }
}
