/*
 * Scans for Bluetooth LE devices, keeps lists of the peripherals it sees and the ones the user
 * registers, and coordinates connections with a separate scanning service through a Messenger.
 * Scan results go through name and MAC filters, are matched against the found and registered
 * lists, and update each peripheral's RSSI history and tx power. Registered peripherals are stored
 * as JSON in shared preferences. Call init before start, stop or connectTo, because the service
 * messages are dropped until the messenger exists.
 */
package com.talderia.wframework.bluetooth_low_energy

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Message
import android.os.Messenger
import android.preference.PreferenceManager
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PeripheralCentralManager {

    /**
     * Every caller shares the one instance, so the lists, filters and callbacks are global state.
     */
    companion object {
        val instance: PeripheralCentralManager
            get() = Holder.instance
    }

    /**
     * The holder object is initialized on first access, so the instance is created lazily by JVM
     * class loading.
     */
    private object Holder {
        val instance = PeripheralCentralManager()
    }

    val tag = "PCMANAGER"
    /**
     * Nothing here adds to this list; unregisterPeripheral only removes from it.
     */
    val discoveredPeripherals: MutableList<Peripheral> = mutableListOf()
    /**
     * Holds peripherals seen in scans but not registered; registerPeripheral moves an entry from
     * here to registeredPeripherals.
     */
    val foundPeripherals: MutableList<Peripheral> = mutableListOf()
    val registeredPeripherals: MutableList<Peripheral> = mutableListOf()
    var connectedPeripheral: Peripheral? = null
    /**
     * Becomes true only after a successful load from preferences.
     */
    var registeredPeripheralsLoaded = false
    /**
     * Each callback defaults to a no-op, so callers replace only the ones they need.
     */
    var onPeripheralDiscovered: (p: Peripheral)->Unit = {}
    var onPeripheralRegistered: (p: Peripheral)->Unit = {}
    var onPeripheralUnregistered: (p: Peripheral)->Unit = {}
    var onPeripheralConnecting: (p: Peripheral)->Unit = {}
    var onPeripheralConnected: (p: Peripheral)->Unit = {}
    var onPeripheralDisconnected: (p:Peripheral)->Unit = {}
    var onPeripheralGotData: (p:Peripheral, d:ByteArray)->Unit = { p, d -> }
    var onPeripheralConnectionTimeout: (p:Peripheral)->Unit = {}

    var serviceMessenger: Messenger? = null

    /**
     * Size limit for the RSSI history, which keeps the newest reading first.
     */
    private val rssiMaxStackSize = 3

    /**
     * Each filter list is null when unused; MAC entries are compared with the first eight
     * characters of the address, such as "AA:BB:CC".
     */
    var filterMACs:List<String>? = null
    var filterNamePrefixes:List<String>? = null
    var filterNameSufixes:List<String>? = null

    val scanCallback: ScanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // Results without a device name or address are dropped before filtering, so unnamed
            // devices never appear.
            if ((result != null) && (result.device != null) && (result.device.name != null) && (result.device.address != null)) {
                // When any filter is set, the device must match at least one of them
                if ((filterMACs != null) || (filterNamePrefixes != null) || (filterNameSufixes != null)) {
                    // With filterMACs = ["AA:BB:CC"], address "AA:BB:CC:11:22:33" gives
                    // subSequence(0,8) = "AA:BB:CC", so the device is kept even if no name filter
                    // matches.
                    if ((filterMACs == null || !filterMACs!!.contains(result.device.address.subSequence(0,8)))
                            && (filterNamePrefixes == null || filterNamePrefixes!!.count { result.device.name.startsWith(it) } <= 0)
                            && (filterNameSufixes == null || filterNameSufixes!!.count { result.device.name.endsWith(it) } <= 0)) {
                        return
                    }
                }
                Log.i("BLE", "${result.device?.uuids?.first()} ${result.device?.name} ${result.device?.address} ${result.rssi} ${result.scanRecord?.txPowerLevel}")

                // The found list is searched first, then the registered list. A registered match
                // is never added to foundPeripherals, so onPeripheralDiscovered fires for it on
                // every scan result, and its native device is refreshed each time.
                var peripheral: Peripheral? = foundPeripherals.find { it.address == result.device.address }
                if (peripheral == null) {
                    peripheral = registeredPeripherals.find { it.address == result.device.address }
                    if (peripheral == null) {
                        peripheral = Peripheral(result.device)
                        foundPeripherals.add(peripheral)
                    } else {
                        peripheral.nativePeripheral = result.device
                    }
                    onPeripheralDiscovered(peripheral)
                }

                // The lock is the peripheral: the list may be null or replaced by a new one.
                synchronized(peripheral) {
                    // -100 is a placeholder seed that is dropped once real readings arrive
                    if (peripheral.rssi == null) {
                        peripheral.rssi = mutableListOf(-100)
                    }
                    // Trace: null becomes [-100], then adding -60 gives [-60,-100]. The seed is
                    // last, so it is removed, giving [-60]. Later readings -62, -65 and -70 give
                    // [-70,-65,-62] once the size cap trims the oldest.
                    peripheral.rssi!!.add(0, result.rssi)
                    if (peripheral.rssi!!.count() > rssiMaxStackSize) {
                        peripheral.rssi!!.removeAt(peripheral.rssi!!.count() - 1)
                    }
                    if (peripheral.rssi!!.last() == -100) {
                        peripheral.rssi!!.removeAt(peripheral.rssi!!.count() - 1)
                    }
                    peripheral.apply {
                        // A default is set first, then replaced by the prefix rule or by a
                        // positive advertised tx power level.
                        txPower = 72
                        // Devices with this MAC prefix use a fixed tx power
                        if ("34:81:F4" == result.device.address.subSequence(0,8)) {
                            txPower = 70
                        } else {
                            if (result.scanRecord!!.txPowerLevel > 0) {
                                txPower = result.scanRecord!!.txPowerLevel
                            }
                        }
                        // Records when the device was last heard, in epoch milliseconds.
                        lastSeenTick = System.currentTimeMillis()
                    }
                }
            }
        }
    }

    fun init(context: Context) {
        if (serviceMessenger == null) serviceMessenger = Messenger(PeripheralCentralManagerMessageHandler(this))
        // Called here only for its side effect: when Bluetooth is off or missing, it starts the
        // enable request.
        getAdapter(context)
    }

    /**
     * Returns the adapter when it is enabled or turning on. Otherwise it launches the system
     * enable request and returns null.
     */
    private fun getAdapter(context: Context): BluetoothAdapter? {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        if (bluetoothManager.adapter != null) {
            if ((bluetoothManager.adapter.isEnabled) || (bluetoothManager.adapter.state == BluetoothAdapter.STATE_ON) || (bluetoothManager.adapter.state == BluetoothAdapter.STATE_TURNING_ON)) {
                return bluetoothManager.adapter
            } else {
                context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            }
        } else {
            context.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        }
        return null
    }

    @SuppressLint("MissingPermission")
    fun start(context: Context, pauseService: Boolean): Boolean {
        if (pauseService) {
            this.pauseService()
        }
        Log.d(tag, "start")
        val scanSettings = ScanSettings.Builder()
                .apply {
                    setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                }
                .build()
        val adapter = getAdapter(context)
        if (adapter != null) {
            adapter.bluetoothLeScanner.startScan(null, scanSettings, scanCallback)
            return true
        }
        return false
    }

    @SuppressLint("MissingPermission")
    fun stop(context: Context, resumeService: Boolean) {
        Log.d(tag, "stop")
        val adapter = getAdapter(context)
        if (adapter != null) {
            adapter.bluetoothLeScanner.stopScan(scanCallback)
        }
        if (resumeService) {
            this.resumeService()
        }
    }

    /**
     * Persists the list before firing the callback, so listeners see the saved state.
     */
    fun registerPeripheral(context: Context, peripheral: Peripheral) {
        if (!registeredPeripherals.contains(peripheral)) {
            registeredPeripherals.add(peripheral)
        }
        foundPeripherals.remove(peripheral)
        saveRegisteredPeripherals(context)
        onPeripheralRegistered(peripheral)
    }

    fun unregisterPeripheral(context: Context, peripheral: Peripheral) {
        // Disconnects with resume so the service scans again once the removed device is gone.
        if (peripheral == connectedPeripheral) {
            disconnect(true)
        }
        registeredPeripherals.remove(peripheral)
        foundPeripherals.remove(peripheral)
        discoveredPeripherals.remove(peripheral)
        saveRegisteredPeripherals(context)
        onPeripheralUnregistered(peripheral)
    }

    /**
     * If the key is missing or the JSON fails to parse, the current list is kept and the loaded
     * flag is not set.
     */
    fun loadRegisteredPeripherals(context: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (preferences.contains("PERIPHERALS")) {
            val gson = Gson()
            try {
                val loaded = gson.fromJson<Any>(preferences.getString("PERIPHERALS", null), object : TypeToken<List<Peripheral?>?>() {
                }.type) as MutableList<Peripheral>
                registeredPeripherals.clear()
                registeredPeripherals.addAll(loaded)
                registeredPeripheralsLoaded = true
            } catch (ex: Exception) {

            }
        }
    }

    fun saveRegisteredPeripherals(context: Context) {
        try {
            // Locks the list so it is not serialized while another thread holding the same lock
            // changes it.
            synchronized(registeredPeripherals) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                val editor = preferences.edit()
                val gson = Gson()
                val toSave = gson.toJson(registeredPeripherals)
                editor.putString("PERIPHERALS", toSave)
                // commit writes synchronously, unlike apply.
                editor.commit()
            }
        } catch (ex: Exception) {
            Log.d("BLESVCEXC", "" + ex.message)
        } catch (th:Throwable) {
            Log.d("BLESVCTHR", "" + th.message)
        }
    }

    /**
     * Pauses the service and stops this scan without resuming, then drops any current link, so no
     * scan restarts while the new connection is made.
     */
    fun connectTo(context: Context, peripheralToConnectTo: Peripheral) {
        onPeripheralConnecting(peripheralToConnectTo)
        pauseService()
        stop(context, false)
        disconnect(false)
        peripheralToConnectTo.connect(context)
    }

    /**
     * Reconnecting runs the full connectTo sequence, which first disconnects the same peripheral.
     */
    fun reconnect(context: Context) {
        if (connectedPeripheral != null) {
            connectTo(context, connectedPeripheral!!)
        }
    }

    /**
     * connectedPeripheral is not cleared here.
     */
    fun disconnect(resumeService: Boolean) {
        if (connectedPeripheral != null) {
            connectedPeripheral?.disconnect()
        }
        if (resumeService) {
            this.resumeService()
        }
    }

    fun resetOnPeripheralGotData() {
        // Resets the callback on the shared instance, not necessarily on this object.
        instance.onPeripheralGotData = { _, _ -> }
    }

    /**
     * Does nothing before init has created serviceMessenger.
     */
    private fun sendMessageToServer(message: Int) {
        if (serviceMessenger != null) {
            val msg = Message()
            msg.what = message
            serviceMessenger!!.send(msg)
        }
    }

    fun resumeService() {
        // Message code understood by the scanning service as "resume"
        sendMessageToServer(ENABLE_BLUETOOTH_SERVICE_SCAN)
    }

    fun pauseService() {
        // Message code understood by the scanning service as "pause"
        sendMessageToServer(DISABLE_BLUETOOTH_SERVICE_SCAN)
    }
}
