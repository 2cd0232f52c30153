package com.talderia.wframework.bluetooth_low_energy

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
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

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
    }

    private fun connected(tester: TesterDevice): Peripheral {
        setUpPhone()
        register(tester)
        return connect(tester)
    }

    @Test
    fun framedModbusAndUartCommandsAreWrittenAsTheTesterExpects() {
        val tester = TesterDevice(uart = true).apply { firmware = 0x0102 }
        val peripheral = connected(tester)
        val gatt = shadowOf(peripheral.mainGatt)
        val replies = mutableListOf<ByteArray>()
        manager.onPeripheralGotData = { _, data -> replies += data }

        manager.sendCharacterCommand(peripheral, "@V;")
        waitUntil("the firmware reply") { replies.isNotEmpty() }
        assertEquals("<@V;F210>", String(gatt.latestWrittenBytes))
        val firmware = manager.decodeResponse("@V;", replies.single())
        assertTrue(firmware.success)
        assertEquals(0x0102L, firmware.values.single().valueAsLong)

        manager.sendModbusCommand(peripheral, arrayOf<Byte>(1, 3, 0, 0, 0, 1, 0, 0))
        waitUntil("the Modbus frame") { gatt.latestWrittenBytes.size == 8 }
        assertArrayEquals(byteArrayOf(1, 3, 0, 0, 0, 1, 0x84.toByte(), 0x0A), gatt.latestWrittenBytes)

        manager.sendUARTCommand(peripheral, "BUZZ_ON")
        waitUntil("the tester ringing") { tester.ringing }
        assertArrayEquals("BUZZ_ON\u0000".toByteArray(), gatt.latestWrittenBytes)
        manager.sendUARTCommand(peripheral, "")
        waitUntil("the lone terminator") { gatt.latestWrittenBytes.size == 1 }
        assertArrayEquals(byteArrayOf(0), gatt.latestWrittenBytes)
    }

    @Test
    fun reconnectConnectsTheConnectedPeripheralAgainAndAskRssiReadsIt() {
        val tester = TesterDevice().apply { rssi = -47 }
        val peripheral = connected(tester)
        peripheral.askRSSI()
        waitUntil("the RSSI read") { ShadowLog.getLogsForTag("READ RSSI").any { it.msg == "-47 0" } }

        val firstLink = tester.gatt
        var connections = 0
        manager.onPeripheralConnected = { connections++ }
        manager.reconnect(context)
        waitUntil("connected again") { connections > 0 }
        assertNotSame(firstLink, tester.gatt)
        assertSame(peripheral, manager.connectedPeripheral)
        assertSame(tester.gatt, peripheral.mainGatt)

        val replies = mutableListOf<ByteArray>()
        manager.onPeripheralGotData = { _, data -> replies += data }
        manager.sendCharacterCommand(peripheral, "@R;0001;")
        waitUntil("the ring reply") { replies.isNotEmpty() }
        assertTrue(tester.ringing)

        manager.connectedPeripheral = null
        val link = tester.gatt
        manager.reconnect(context) // nothing connected: nothing to connect again
        assertSame(link, tester.gatt)
    }
}
