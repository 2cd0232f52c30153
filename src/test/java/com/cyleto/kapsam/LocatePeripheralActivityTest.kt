package com.cyleto.kapsam

import android.content.Intent
import android.widget.ImageButton
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import com.cyleto.tester.TesterDevice
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.talderia.wframework.bluetooth_low_energy.BLEBackgroundService
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import com.talderia.wframework.bluetooth_low_energy.proximity.PeripheralLocation
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** Job 6: the locate screen's map, proximity level and ring, with the background service running as after the home screen. */
@RunWith(RobolectricTestRunner::class)
class LocatePeripheralActivityTest {
    private val manager = PeripheralCentralManager.instance

    private lateinit var service: ServiceController<BLEBackgroundService>

    @Before
    fun phoneWithTheServiceRunning() {
        setUpPhone()
        service = Robolectric.buildService(BLEBackgroundService::class.java).create().startCommand(0, 1)
    }

    private val opened = mutableListOf<ActivityController<LocatePeripheralActivity>>()

    // A screen left open keeps its refresh and scan going into the next test, and the service's scan thread runs
    // until the service ends: the screens leave first, handing the scan back to the service, then the service ends.
    @After
    fun leaveTheScreensAndStopTheService() {
        opened.filter { it.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }.forEach { it.pause() }
        service.destroy()
    }

    private fun locateController(tester: TesterDevice) = Robolectric.buildActivity(LocatePeripheralActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), LocatePeripheralActivity::class.java).putExtra("EXTRA_DEVICE_KEY", tester.address)).setup()
        .also { opened.add(it) }
    private fun openLocate(tester: TesterDevice): LocatePeripheralActivity = locateController(tester).get()

    private fun mapOf(locate: LocatePeripheralActivity): GoogleMap {
        waitUntil("the map") { locate.map != null }
        return locate.map!!
    }

    /** Stores the location on the registered peripherals (PERIPHERALS), as the background service does. */
    private fun storeLocation(location: PeripheralLocation?) {
        manager.registeredPeripherals.forEach { it.location = location }
        manager.saveRegisteredPeripherals(RuntimeEnvironment.getApplication())
    }

    private fun ringOnAndOff(tester: TesterDevice, locate: LocatePeripheralActivity, on: String, off: String) {
        locate.findViewById<ImageButton>(R.id.send_ring_command_button).performClick()
        waitUntil("the tester ringing") { tester.ringing }
        assertEquals(on, tester.received.last())
        val refresh = locate.locateTimer
        locate.findViewById<ImageButton>(R.id.send_off_command_button).performClick()
        waitUntil("the tester silent") { !tester.ringing }
        assertEquals(off, tester.received.last())
        // a second after off, the screen drops the connection and locates again, with a new refresh
        waitUntil("locating again") { locate.locateTimer !== refresh }
    }

    @Test
    fun mapMarksTheStoredLocationOrTheDefaultPoint() {
        val tester = TesterDevice()
        register(tester)
        storeLocation(PeripheralLocation(45.43, 4.39))
        val map = mapOf(openLocate(tester))
        val marker = map.markers.single()
        assertEquals(LatLng(45.43, 4.39), marker.position)
        assertEquals(tester.name, marker.title)
        assertEquals(R.drawable.locate_small, marker.icon!!.resourceId)
        assertEquals(LatLng(45.43, 4.39), map.cameraMoves.single().target)
        assertEquals(18f, map.cameraMoves.single().zoom)

        storeLocation(null)
        assertEquals(LatLng(45.454595, 4.388905), mapOf(openLocate(tester)).markers.single().position)

        // An address that no registered peripheral has: the default point, and the proximity refresh does not crash.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val unknown = openLocate(TesterDevice(address = "34:81:F4:00:00:09"))
            assertEquals(LatLng(45.454595, 4.388905), mapOf(unknown).markers.single().position)
            runMainLooperFor(1000)
            assertEquals(listOf<Throwable>(), crashes)
        } finally { Thread.setDefaultUncaughtExceptionHandler(handler) }
    }

    @Test
    fun eachResumeKeepsOneProximityRefresh() {
        val tester = TesterDevice()
        register(tester)
        fun refreshes() = Thread.getAllStackTraces().keys.filter { it.name == "SettingUp" }.toSet()
        val before = refreshes()
        val controller = locateController(tester).pause().resume().pause().resume()
        waitUntil("one refresh left") { (refreshes() - before).size == 1 }
        // off, then the screen left within the second that off waits: no refresh starts after the pause
        controller.get().findViewById<ImageButton>(R.id.send_off_command_button).performClick()
        controller.pause()
        runMainLooperFor(1500)
        assertEquals(setOf<Thread>(), refreshes() - before)
    }

    @Test
    fun proximityFollowsTheTesterAndRingGoesOnAndOff() {
        val tester = TesterDevice()
        register(tester)
        val locate = openLocate(tester)
        val level = locate.findViewById<ImageView>(R.id.img_locate_level)
        repeat(3) { tester.rssi = -40 }
        waitUntil("level 5 for a near tester") { level.drawable.level == 5 }
        repeat(3) { tester.rssi = -90 }
        waitUntil("level 0 for a far tester") { level.drawable.level == 0 }
        locate.findViewById<ImageButton>(R.id.send_off_command_button).performClick() // off while not connected
        waitUntil("scanning again") { !locate.isConnecting }
        ringOnAndOff(tester, locate, "@R;0001;", "@R;0000;")

        val uartTester = TesterDevice(address = "34:81:F4:00:00:02", issc = false, uart = true)
        register(uartTester)
        ringOnAndOff(uartTester, openLocate(uartTester), "BUZZ_ON", "BUZZ_OFF")
    }
}
