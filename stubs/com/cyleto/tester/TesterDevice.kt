/*
 * Stand-in for the Kapsam tester (the BLE battery and alternator tester these machines lack), for running the app
 * under Robolectric's Bluetooth shadows.
 *
 * TesterDevice(name, address, issc = true, uart = false) is one tester: it advertises (advertise(), rssi), accepts
 * the GATT connection the app opens (ISSC transparent service: TX notify 49535343-1E4D-... with its 2902
 * descriptor, RX write 49535343-8841-...; the Nordic UART service when uart is set), checks each frame written to
 * RX ("<" + text + CRC16CCITT + ">") and answers with a notification "<@X;VVVV;[VVVV;]CRC>" computed from its own
 * state below. Counts are the ones the app converts back (volts = counts x voltCoef / 1000, voltCoef =
 * 10241.915 / calibration; currents / 15.777 or / 157.769; temperature in tenths, negatives as 65536 - x).
 * startEngine() makes the reported volts move up to chargingVolts; @A; gives the highest volts seen since the last
 * @M; (the volts at that moment or any read since). badCrc answers with a wrong CRC, silent answers nothing,
 * connectable = false never completes a connection. received lists the commands received, replies the notifications sent.
 */
package com.cyleto.tester

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.talderia.wframework.bluetooth_low_energy.character.CRC16CCITT
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import kotlin.math.roundToLong

class TesterDevice(
    val name: String = "KAPSAM-600T",
    val address: String = "34:81:F4:00:00:01",
    val issc: Boolean = true,
    val uart: Boolean = false
) {
    var restVolts = 12.6
    var chargingVolts = 14.2
    var calibration = 635L
    var temperature = 25.0
    var loadVoltsLow = 12.4
    var loadVoltsHigh = 12.0
    var currentLow = 10.0
    var currentHigh = 210.0
    var capacitorVolts = 13.5
    var firmware = 0x0102L
    var mode = 0L
    var ledBits = 0L
    var switchings = 0L
    val inputs = mutableMapOf<Long, Long>()
    var engineRunning = false
    var ringing = false
    var badCrc = false
    var silent = false
    var connectable = true
    var maxVolts = 0.0
    val received = mutableListOf<String>()
    val replies = mutableListOf<String>()

    var rssi = -60
        set(value) { field = value; gatt?.let { shadowOf(it).setRssi(value) }; advertise() }

    val device: BluetoothDevice = adapter().getRemoteDevice(address)
    var gatt: BluetoothGatt? = null
    private var appCallback: BluetoothGattCallback? = null
    private var notifying = false
    private val main = Handler(Looper.getMainLooper())
    private lateinit var tx: BluetoothGattCharacteristic
    private lateinit var uartTx: BluetoothGattCharacteristic

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { connected -> accept(connected) }
    }

    val volts: Double get() = if (engineRunning) chargingVolts else restVolts

    fun startEngine() { engineRunning = true }

    /** Advertises once: to the scans running now and to the ones started later. */
    fun advertise() {
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, (name.length + 1).toByte(), 9) + name.toByteArray() + byteArrayOf(2, 0x0A, 4))
        val result = ScanResult(device, record, rssi, System.nanoTime())
        val scanner = shadowOf(adapter().bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.activeScans.forEach { it.scanCallback()?.onScanResult(ScanSettingsCallbackType, result) }
    }

    private fun accept(connected: BluetoothGatt) {
        gatt = connected
        notifying = false
        val shadow = shadowOf(connected)
        appCallback = shadow.gattCallback
        tx = characteristic(ISSC_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        uartTx = characteristic(UART_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        if (issc) shadow.addDiscoverableService(service(ISSC_SERVICE, tx, characteristic(ISSC_RX, BluetoothGattCharacteristic.PROPERTY_WRITE)))
        if (uart) shadow.addDiscoverableService(service(UART_SERVICE, uartTx, characteristic(UART_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE)))
        shadow.allowCharacteristicNotification(tx)
        shadow.allowCharacteristicNotification(uartTx)
        shadow.setRssi(rssi)
        shadow.setGattCallback(Link(appCallback!!))
        if (connectable) main.post { shadow.notifyConnection(address) }
    }

    /** Sits between the GATT and the app's callback: what the app writes reaches the tester first. */
    private inner class Link(val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt?, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
        override fun onServicesDiscovered(g: BluetoothGatt?, status: Int) = app.onServicesDiscovered(g, status)
        override fun onReadRemoteRssi(g: BluetoothGatt?, rssi: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)
        override fun onDescriptorWrite(g: BluetoothGatt?, d: BluetoothGattDescriptor?, status: Int) {
            if (d!!.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) notifying = true
            app.onDescriptorWrite(g, d, status)
        }
        override fun onCharacteristicWrite(g: BluetoothGatt?, c: BluetoothGattCharacteristic?, status: Int) {
            val written = c!!.value.copyOf()
            app.onCharacteristicWrite(g, c, status)
            if (c.uuid == ISSC_RX) receiveFrame(String(written)) else if (c.uuid == UART_WRITE) receiveUart(String(written).trimEnd('\u0000'))
        }
    }

    private fun receiveUart(command: String) {
        received.add(command)
        when (command) {
            "BUZZ_ON" -> ringing = true
            "BUZZ_OFF" -> ringing = false
        }
        notify(uartTx, "OK")
    }

    private fun receiveFrame(frame: String) {
        if (!frame.startsWith("<") || !frame.endsWith(">")) return
        val body = frame.substring(1, frame.length - 1)
        val text = body.dropLast(4)
        if (CRC16CCITT.instance.appendCRC(text) != body) return
        received.add(text)
        val parts = text.split(";").filter { it.isNotEmpty() }
        val args = parts.drop(1).map { it.toLong(16) }
        val values: List<Long> = when (parts[0]) {
            "@A" -> listOf(counts(maxOf(maxVolts, volts)))
            "@B" -> listOf(counts(volts).also { maxVolts = maxOf(maxVolts, volts) })
            "@C" -> listOf(counts(capacitorVolts))
            "@E" -> listOf(calibration)
            "@H" -> listOf((currentHigh * 1000 / 157.769).roundToLong())
            "@I" -> if (args.size == 2) args.also { inputs[args[0]] = args[1] } else listOf(inputs.keys.fold(0L) { bits, i -> bits or (1L shl i.toInt()) })
            "@J" -> listOf(counts(loadVoltsHigh))
            "@K" -> listOf(counts(loadVoltsLow))
            "@L" -> listOf((currentLow * 1000 / 15.777).roundToLong())
            "@M" -> { if (args.isNotEmpty()) { mode = args[0]; maxVolts = volts }; listOf(mode) }
            "@O" -> listOf(ledBits)
            "@R" -> { if (args.isNotEmpty()) ringing = args[0] == 1L; listOf(if (ringing) 1L else 0L) }
            "@T" -> listOf((temperature * 10).roundToLong().let { if (it < 0) 65536 + it else it })
            "@V" -> listOf(firmware)
            "@Y" -> listOf(switchings)
            "@Z" -> { switchings = 0; listOf(switchings) }
            else -> return
        }
        // The tester answers the LED request without the '@'.
        val reply = (if (parts[0] == "@O") "O;" else parts[0] + ";") + values.joinToString("") { "%04X;".format(it) }
        val framed = CRC16CCITT.instance.appendCRC(reply)
        notify(tx, "<" + (if (badCrc) framed.dropLast(4) + "0000" else framed) + ">")
    }

    private fun counts(v: Double) = (v * 1000 / (10241.915 / calibration)).roundToLong()

    private fun notify(c: BluetoothGattCharacteristic, text: String) {
        if (silent || !notifying) return
        main.post {
            replies.add(text)
            c.value = text.toByteArray()
            appCallback?.onCharacteristicChanged(gatt, c)
        }
    }

    companion object {
        val ISSC_SERVICE: UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455")
        val ISSC_TX: UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616")
        val ISSC_RX: UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3")
        val UART_SERVICE: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val UART_WRITE: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        val UART_NOTIFY: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        val CCC: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val ScanSettingsCallbackType = 1

        fun adapter(): BluetoothAdapter =
            (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

        private fun characteristic(uuid: UUID, property: Int) =
            BluetoothGattCharacteristic(uuid, property, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                if (property == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                    addDescriptor(BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            }

        private fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach { addCharacteristic(it) } }
    }
}
