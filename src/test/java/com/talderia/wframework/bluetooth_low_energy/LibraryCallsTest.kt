/*
 * Drives the BLE library against TesterDevice over Robolectric's Bluetooth shadows. It covers
 * commands written to the tester's characteristics, an RSSI read, reconnection on request or after
 * a dropped link, closing of failed and pending links, and the permission flow of
 * BLEPeripheralsFragment. Most tests connect through setUpPhone, register and connect, then use
 * waitUntil until the tester's state, the written bytes or a callback shows the outcome. forget
 * runs before and after each test to reset the shared manager's list, connected peripheral and
 * callbacks, so that handlers set by one test do not outlive it.
 */
package com.talderia.wframework.bluetooth_low_energy

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.bluetooth.BluetoothGattService
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.cyleto.kapsam.connect
import com.cyleto.kapsam.register
import com.cyleto.kapsam.setUpPhone
import com.cyleto.kapsam.waitUntil
import com.cyleto.tester.TesterDevice
import com.talderia.wframework.bluetooth_low_energy.character.decodeResponse
import com.talderia.wframework.bluetooth_low_energy.character.sendCharacterCommand
import com.talderia.wframework.bluetooth_low_energy.modbus.sendModbusCommand
import com.talderia.wframework.bluetooth_low_energy.uart.sendUARTCommand
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.UUID

/** Job 16: the library's sends, reconnect and askRSSI against the tester stand-in. */
@RunWith(RobolectricTestRunner::class)
class LibraryCallsTest {
    private val manager = PeripheralCentralManager.instance
    private val context = RuntimeEnvironment.getApplication()

    // The manager is one per JVM (the tests share the sandbox class loader): leave it as found.
    @Before @After
    fun forget() {
        manager.registeredPeripherals.clear(); manager.connectedPeripheral = null
        manager.onPeripheralConnected = {}; manager.resetOnPeripheralGotData()
        manager.onPeripheralConnectionTimeout = {}; manager.onPeripheralDiscovered = {}
    }

    /**
     * Prepares the phone, registers the tester and returns the peripheral that connect gives for
     * it.
     */
    private fun connected(tester: TesterDevice): Peripheral {
        setUpPhone()
        register(tester)
        return connect(tester)
    }

    @Test
    fun framedModbusAndUartCommandsAreWrittenAsTheTesterExpects() {
        // uart = true makes the tester also offer the UART service, which sendUARTCommand below
        // needs. firmware is the value the tester answers to @V;.
        val tester = TesterDevice(uart = true).apply { firmware = 0x0102 }
        val peripheral = connected(tester)
        val gatt = shadowOf(peripheral.mainGatt)
        val replies = mutableListOf<ByteArray>()
        // Replies arrive through onPeripheralGotData as the raw notification bytes.
        manager.onPeripheralGotData = { _, data -> replies += data }

        manager.sendCharacterCommand(peripheral, "@V;")
        waitUntil("the firmware reply") { replies.isNotEmpty() }
        // The written frame is the command inside angle brackets, with the four hex digits of its
        // CRC16CCITT appended. This is the form the tester checks before it answers.
        assertEquals("<@V;F210>", String(gatt.latestWrittenBytes))
        // The tester answered @V;0102; framed with its CRC, and decodeResponse turns 0102 into the
        // single value 0x0102.
        val firmware = manager.decodeResponse("@V;", replies.single())
        assertTrue(firmware.success)
        assertEquals(0x0102L, firmware.values.single().valueAsLong)

        manager.sendModbusCommand(peripheral, arrayOf<Byte>(1, 3, 0, 0, 0, 1, 0, 0))
        // Waiting on the size tells this eight-byte write apart from the nine-byte character frame
        // written before it.
        waitUntil("the Modbus frame") { gatt.latestWrittenBytes.size == 8 }
        // The first six bytes go out as given. The last two, passed as 0, are written as 0x84
        // 0x0A, so the library fills them in before writing.
        assertArrayEquals(byteArrayOf(1, 3, 0, 0, 0, 1, 0x84.toByte(), 0x0A), gatt.latestWrittenBytes)

        // UART text is written with a trailing NUL, which the tester trims before it acts on
        // BUZZ_ON.
        manager.sendUARTCommand(peripheral, "BUZZ_ON")
        waitUntil("the tester ringing") { tester.ringing }
        assertArrayEquals("BUZZ_ON\u0000".toByteArray(), gatt.latestWrittenBytes)
        // Even an empty command writes the terminator as a single zero byte. Waiting for size 1
        // tells it apart from the eight-byte BUZZ_ON write.
        manager.sendUARTCommand(peripheral, "")
        waitUntil("the lone terminator") { gatt.latestWrittenBytes.size == 1 }
        assertArrayEquals(byteArrayOf(0), gatt.latestWrittenBytes)
    }

    @Test
    fun reconnectConnectsTheConnectedPeripheralAgainAndAskRssiReadsIt() {
        // rssi is set before connecting, so the tester's GATT shadow reports -47 when the RSSI is
        // read.
        val tester = TesterDevice().apply { rssi = -47 }
        val peripheral = connected(tester)
        peripheral.askRSSI()
        // Here the read's only visible outcome is a log entry under READ RSSI that holds the value
        // and a 0 status.
        waitUntil("the RSSI read") { ShadowLog.getLogsForTag("READ RSSI").any { it.msg == "-47 0" } }

        // Each accepted connection replaces tester.gatt. A different object after reconnect
        // therefore shows a fresh connection rather than reuse of the old link.
        val firstLink = tester.gatt
        var connections = 0
        manager.onPeripheralConnected = { connections++ }
        manager.reconnect(context)
        waitUntil("connected again") { connections > 0 }
        assertNotSame(firstLink, tester.gatt)
        // reconnect keeps the same Peripheral object as the connected one and points its mainGatt
        // at the new link.
        assertSame(peripheral, manager.connectedPeripheral)
        assertSame(tester.gatt, peripheral.mainGatt)

        val replies = mutableListOf<ByteArray>()
        manager.onPeripheralGotData = { _, data -> replies += data }
        // A command on the new link reaches the tester: @R;0001; turns its ringing on.
        manager.sendCharacterCommand(peripheral, "@R;0001;")
        waitUntil("the ring reply") { replies.isNotEmpty() }
        assertTrue(tester.ringing)

        manager.connectedPeripheral = null
        val link = tester.gatt
        manager.reconnect(context) // nothing connected: nothing to connect again
        assertSame(link, tester.gatt)
    }

    @Test
    fun aDroppedLinkIsClosedAndConnectedAgainOrTimesOutAndDisconnectClosesAPendingOne() {
        val tester = TesterDevice()
        val peripheral = connected(tester)
        var connections = 0
        val timedOut = mutableListOf<Peripheral>()
        manager.onPeripheralConnected = { connections++ }
        manager.onPeripheralConnectionTimeout = { timedOut += it }
        // drop reports a disconnection on the tester's current link, the path a lost link takes
        // into the library.
        fun drop() = shadowOf(tester.gatt).notifyDisconnection(tester.address)

        val first = tester.gatt
        drop()
        // The dropped link is closed at once, before the library connects again on its own.
        assertTrue(shadowOf(first).isClosed)
        waitUntil("connected again") { connections == 1 }

        // With connectable false the tester never completes a connection. The reconnection after
        // this drop can therefore only end in onPeripheralConnectionTimeout for this peripheral,
        // with the pending link closed.
        tester.connectable = false
        drop()
        waitUntil("the reconnection timed out") { timedOut == listOf(peripheral) }
        assertTrue(shadowOf(tester.gatt).isClosed)

        tester.connectable = true
        // connectTo brings the peripheral back after the timeout, and connections counts this as
        // the second connection.
        manager.connectTo(context, peripheral)
        waitUntil("connected once more") { connections == 2 }
        // The next drop leaves behind a reconnection that can never complete, so closing it is
        // left to disconnect.
        tester.connectable = false
        drop()
        manager.disconnect(false) // while the reconnection is pending
        assertTrue(shadowOf(tester.gatt).isClosed)
    }

    @Test
    fun aPeripheralWithoutUartServiceIsClosedAndReportedNotConnected() {
        // issc = false and uart left false mean the tester adds no service of its own, so the only
        // service discovered is the one the test adds below.
        val tester = TesterDevice(issc = false)
        setUpPhone()
        var timedOut: Peripheral? = null
        // A missing service is reported through the same timeout callback as a connection that
        // never completes.
        manager.onPeripheralConnectionTimeout = { timedOut = it }
        manager.connectTo(context, register(tester))
        // it offers only the device information service
        shadowOf(tester.gatt).addDiscoverableService(BluetoothGattService(UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY))
        waitUntil("the failure reported") { timedOut != null }
        // The failed peripheral must not be kept as the connected one, and its link must be
        // closed.
        assertNull(manager.connectedPeripheral)
        assertTrue(shadowOf(tester.gatt).isClosed)
    }

    /**
     * Counts bluetoothGranted calls and records discovered peripherals. Its handler is installed
     * in onCreate, so a handler that still fires after pause and resume shows that the fragment
     * kept it.
     */
    class Probe : BLEPeripheralsFragment() {
        var granted = 0
        val discovered = mutableListOf<Peripheral>()
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            PeripheralCentralManager.instance.onPeripheralDiscovered = { discovered += it }
        }
        override fun bluetoothGranted() { granted++ }
    }

    @Test
    fun theFragmentGetsItsPermissionResultsAndKeepsItsHandlersAcrossAPause() {
        setUpPhone()
        val location = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // Each activity starts with the given permissions denied before the fragment is added, so
        // the fragment has something to request.
        fun open(vararg denied: String) = Robolectric.buildActivity(FragmentActivity::class.java).setup().also {
            shadowOf(context).denyPermissions(*denied)
            it.get().supportFragmentManager.beginTransaction().add(Probe(), "probe").commitNow()
        }
        fun probe(activity: FragmentActivity) = activity.supportFragmentManager.findFragmentByTag("probe") as Probe
        // The user grants what is asked; the system answers the activity.
        fun grant(activity: FragmentActivity) = shadowOf(activity).lastRequestedPermission.requestedPermissions.let {
            // Grants the permissions last requested, then hands the activity the result that the
            // permission request contract reads: the names and a results array of zeros, zero
            // being PackageManager.PERMISSION_GRANTED.
            shadowOf(context).grantPermissions(*it)
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", it).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(it.size)))
        }
        // With only location denied there is a single request, and granting it calls
        // bluetoothGranted once.
        val onlyLocation = open(*location).get()
        grant(onlyLocation)
        assertEquals(1, probe(onlyLocation).granted)

        // With Bluetooth and location denied there are two requests in turn, and bluetoothGranted
        // is called once, after the second.
        val all = open(Manifest.permission.BLUETOOTH, *location)
        grant(all.get()) // Bluetooth, then location
        grant(all.get())
        assertEquals(1, probe(all.get()).granted)

        all.pause().resume()
        val peripheral = Peripheral(TesterDevice().device)
        // Calling the manager's discovery callback directly checks that it still reaches the
        // resumed fragment.
        manager.onPeripheralDiscovered(peripheral)
        assertEquals(listOf(peripheral), probe(all.get()).discovered)
    }
}
