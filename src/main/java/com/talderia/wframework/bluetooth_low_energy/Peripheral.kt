/*
 * Wraps one remote BLE device. connect() builds a GATT callback and opens the link, and that
 * callback discovers services, stores the characteristics it recognizes and reports connection,
 * data, drops and timeouts to PeripheralCentralManager.instance. Outgoing GATT operations go
 * through three queues: descriptor writes, characteristic writes and reads. An operation is issued
 * directly only when the other queues are empty; otherwise each completion callback removes the
 * finished head and, 300 ms later, issues the head of the first non-empty queue in that fixed
 * order. A 15000 ms timer armed by connectGatt closes the GATT if no state change arrives, and
 * disconnect() must set waitForDisconnect before the link drops so that the callback closes the
 * link instead of reconnecting.
 */
package com.talderia.wframework.bluetooth_low_energy

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.talderia.wframework.bluetooth_low_energy.proximity.PeripheralLocation

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Arrays
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class Peripheral {
    /**
     * Starts equal to name, or an empty string when the device reports no name, but unlike name it
     * can be reassigned later.
     */
    var renommage: String
    val name: String
    /**
     * connect() uses this to fetch a fresh BluetoothDevice from the adapter, so it must be a valid
     * hardware address.
     */
    val address: String

    /**
     * These defaults hold until other code updates them; rssi starts with the one entry -100, so
     * the list is never empty after construction.
     */
    var txPower: Int = -60
    var rssi: MutableList<Int> = mutableListOf(-100)
    var location: PeripheralLocation? = null

    /**
     * connect() sets this to false, and it becomes true only after a requested disconnect
     * completes.
     */
    var isLocating = false
    /**
     * Set from System.currentTimeMillis() by every GATT callback except onReadRemoteRssi and by no
     * other code.
     */
    var lastSeenTick: Long = 0

    /**
     * The constructor sets this, and connect() replaces it with the adapter's device for the same
     * address.
     */
    @Transient
    var nativePeripheral: BluetoothDevice? = null

    /**
     * Stays null until connect() runs. disconnect() checks it for null, while the timeout task
     * dereferences it directly.
     */
    @Transient
    var manager: BluetoothManager? = null
    /**
     * connect() creates a new callback each time, and connectGatt reuses it when it reopens the
     * link after a drop.
     */
    @Transient
    var bluetoothGattCallback : BluetoothGattCallback? = null

    // The caller, the GATT callbacks and the timers all use these queues, each on its own thread.
    @Transient
    internal var descriptorWriteQueue : ConcurrentLinkedQueue<BluetoothGattDescriptor> = ConcurrentLinkedQueue()
    /**
     * The head is the read in flight. onCharacteristicRead removes it whatever the status.
     */
    @Transient
    internal var characteristicReadQueue: ConcurrentLinkedQueue<BluetoothGattCharacteristic> = ConcurrentLinkedQueue()
    /**
     * The head is the write in flight. It is removed only on GATT_SUCCESS, so a failed write stays
     * at the head and the next scheduled step issues it again.
     */
    @Transient
    internal var characteristicWriteQueue: ConcurrentLinkedQueue<BluetoothGattCharacteristic> = ConcurrentLinkedQueue()

    /**
     * Holds the client returned by connectGatt and is replaced on each reconnection. askRSSI,
     * disconnect, the queue helpers and the timeout task all use it.
     */
    @Transient
    var mainGatt: BluetoothGatt? = null

    /**
     * onServicesDiscovered sets the write side from ISSC_TRANS_RX_CHARACTERISTIC and the read side
     * from ISSC_TRANS_TX_CHARACTERISTIC. A non-null write side is one of the two conditions that
     * mark the peripheral as connected.
     */
    @Transient
    var transparentDataWriteCharacteristic: BluetoothGattCharacteristic? = null
    @Transient
    var transparentDataReadCharacteristic: BluetoothGattCharacteristic? = null
    @Transient
    var connectionParameterCharacteristic: BluetoothGattCharacteristic? = null
    @Transient
    var airPatchCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * These are filled only when the device exposes DEVICE_INFO_SERVICE. Discovery never clears
     * them, so they keep values from an earlier connection.
     */
    @Transient
    var manufactureNameCharacteristic: BluetoothGattCharacteristic? = null
    @Transient
    var modelNumberCharacteristic: BluetoothGattCharacteristic? = null
    @Transient
    var serialNumberCharacteristic: BluetoothGattCharacteristic? = null
    @Transient
    var hardwareRevisionCharacteristic: BluetoothGattCharacteristic? = null
    @Transient
    var firmwareRevisionCharacteristic: BluetoothGattCharacteristic? = null
    @Transient
    var softwareRevisionCharacteristic: BluetoothGattCharacteristic? = null
    @Transient
    var systemIDCharacteristic: BluetoothGattCharacteristic? = null
    @Transient
    var certDataListCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Here UART_TX_CHARACTERISTIC maps to the write side and UART_RX_CHARACTERISTIC to the read
     * side, the reverse of the pairing used for the fields above.
     */
    @Transient
    var uartDataWriteCharacteristic: BluetoothGattCharacteristic? = null
    @Transient
    var uartDataReadCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * connect() clears this, so every new connection again treats a drop as unexpected and
     * reconnects.
     */
    var waitForDisconnect = false

    /**
     * At most one timer is armed at a time: connectGatt cancels the previous one before arming a
     * new one, and every connection state change cancels it.
     */
    @Transient
    var timerTimeout: Timer? = null

    /**
     * Both name and renommage fall back to an empty string when the device reports no name.
     */
    constructor(nativePeripheral: BluetoothDevice) {
        this.name = nativePeripheral.name ?: ""
        this.renommage = nativePeripheral.name ?: ""
        this.address = nativePeripheral.address

        this.nativePeripheral = nativePeripheral
    }

    fun connect(context: Context) {
        // The central manager's service is paused before any connection work starts.
        PeripheralCentralManager.instance.pauseService()

        isLocating = false

        waitForDisconnect = false

        // The manager is kept for the connection-state checks in disconnect() and in the timeout
        // task.
        manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        // A valid address always yields a device object, so nativePeripheral is refreshed from the
        // adapter before connecting.
        val result = manager!!.adapter.getRemoteDevice(address)

        if(result != null){
            nativePeripheral = result
        }

        if(nativePeripheral != null){
            // The callback captures context, which it reuses for the toasts and for reconnecting
            // after a drop.
            this.bluetoothGattCallback = object : BluetoothGattCallback() {
                // GATT callbacks run on a binder thread, so every toast below is posted to the
                // main looper.
                override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
                    Log.d("BLE", "Etat connexion modifié "+status+" "+newState)
                    super.onConnectionStateChange(gatt, status, newState)

                    try {
                        // Any state change, connected or disconnected, disarms the pending
                        // connection timeout.
                        timerTimeout?.cancel()
                        timerTimeout = null
                    } catch (e: Exception) {
                    }

                    lastSeenTick = System.currentTimeMillis()

                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.d("BLE", "Connecté")

                        // The peripheral is recorded as connected before discovery runs;
                        // onServicesDiscovered clears this again if it finds no usable UART
                        // characteristic.
                        PeripheralCentralManager.instance.connectedPeripheral = this@Peripheral

                        // This triggers onServicesDiscovered, which fills the characteristic
                        // fields and starts the queue chain.
                        gatt?.discoverServices()

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.d("BLE", "Déconnecté")

                        // The toast appears only when the context is an IPauseResumeActivity that
                        // reports it is not in the background.
                        if(context is IPauseResumeActivity) {
                            if (!(context as IPauseResumeActivity).inBackground) {
                                Handler(Looper.getMainLooper()).post {
                                    Toast.makeText(
                                        context as Context,
                                        "Déconnecté",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }

                        // The flag is set only by disconnect(). When it is set, the link is closed
                        // and reported. When it is not, the drop is treated as unexpected: the
                        // dropped client is closed and a new connection is started.
                        if(waitForDisconnect){
                            PeripheralCentralManager.instance.connectedPeripheral = null

                            gatt?.close()

                            // Marks the peripheral as no longer linked after a requested
                            // disconnect.
                            isLocating = true

                            PeripheralCentralManager.instance.onPeripheralDisconnected(this@Peripheral)
                        } else {
                            waitForDisconnect = false

                            Log.d("BLE", "Reconnexion")

                            if(context is IPauseResumeActivity) {
                                if (!(context as IPauseResumeActivity).inBackground) {
                                    Handler(Looper.getMainLooper()).post {
                                        Toast.makeText(
                                            context as Context,
                                            "Connexion...",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }

                            // The dropped client is closed before connectGatt opens a new one and
                            // arms a fresh 15000 ms timeout. connectedPeripheral still points
                            // here, so the timeout relies on the link-state check to catch a
                            // failed retry.
                            gatt?.close()
                            connectGatt(context)
                        }
                    }
                }

                override fun onCharacteristicWrite(
                    gatt: BluetoothGatt?,
                    characteristic: BluetoothGattCharacteristic?,
                    status: Int
                ) {
                    super.onCharacteristicWrite(gatt, characteristic, status)

                    lastSeenTick = System.currentTimeMillis()

                    // The !! assumes the stack always passes the written characteristic; a null
                    // here throws inside the callback.
                    Log.d("BLE", ("Written characteristic uuid: ${characteristic?.uuid}, value: ${Arrays.toString(characteristic!!.value)}"))

                    if(status == BluetoothGatt.GATT_SUCCESS){
                        Log.d("BLE", "onCharacteristicWrite OK")
                        // On success the queue head is treated as the write that just finished. On
                        // failure the head stays, so the timer below issues the same write again.
                        if(characteristicWriteQueue.size > 0) characteristicWriteQueue.remove()
                    } else {
                        Log.d("BLE", "onCharacteristicWrite KO "+status)
                    }

                    // The next queued operation starts 300 ms after this callback. Pending
                    // descriptors go first, then writes, then reads.
                    Timer().schedule(object:TimerTask(){
                        // Worked order: with one descriptor and two writes pending, the descriptor
                        // goes first. Its callback schedules the first write, and that write's
                        // callback schedules the second one, each step 300 ms apart.
                        override fun run() {
                            if (descriptorWriteQueue != null && descriptorWriteQueue.size > 0) {
                                gatt!!.writeDescriptor(descriptorWriteQueue.element())
                            } else if(characteristicWriteQueue != null && characteristicWriteQueue.size > 0) {
                                gatt!!.writeCharacteristic(characteristicWriteQueue.element())
                            } else if(characteristicReadQueue != null && characteristicReadQueue.size > 0) {
                                gatt!!.readCharacteristic(characteristicReadQueue.element())
                            }
                        }
                    }, 300)
                }

                override fun onCharacteristicChanged(
                    gatt: BluetoothGatt?,
                    characteristic: BluetoothGattCharacteristic?
                ) {
                    // Notifications arrive unrequested, so this callback touches no queue and
                    // starts no timer.
                    super.onCharacteristicChanged(gatt, characteristic)

                    lastSeenTick = System.currentTimeMillis()

                    // String(value) decodes with the platform default charset and is used only for
                    // the log; the raw bytes are forwarded.
                    Log.d("BLE", ("Changed characteristic text:${String(characteristic!!.value)}, uuid: ${characteristic.uuid}, value: ${Arrays.toString(characteristic.value)}"))

                    PeripheralCentralManager.instance.onPeripheralGotData(this@Peripheral, characteristic.value)
                }

                override fun onCharacteristicRead(
                    gatt: BluetoothGatt?,
                    characteristic: BluetoothGattCharacteristic?,
                    status: Int
                ) {
                    super.onCharacteristicRead(gatt, characteristic, status)

                    lastSeenTick = System.currentTimeMillis()

                    Log.d("BLE", ("Read characteristic text:${String(characteristic!!.value)}, uuid: ${characteristic.uuid}, value: ${Arrays.toString(characteristic.value)}"))

                    // Read results go through the same onPeripheralGotData call as notifications,
                    // and they are forwarded whatever the status is.
                    PeripheralCentralManager.instance.onPeripheralGotData(this@Peripheral, characteristic.value)

                    // Unlike writes, a read leaves the queue even when it fails, so a failed read
                    // is never retried.
                    if(characteristicReadQueue != null && characteristicReadQueue.size > 0) characteristicReadQueue.remove()

                    Timer().schedule(object:TimerTask(){
                        override fun run() {
                            if (descriptorWriteQueue != null && descriptorWriteQueue.size > 0) {
                                gatt!!.writeDescriptor(descriptorWriteQueue.element())
                            } else if(characteristicWriteQueue != null && characteristicWriteQueue.size > 0) {
                                gatt!!.writeCharacteristic(characteristicWriteQueue.element())
                            } else if(characteristicReadQueue != null && characteristicReadQueue.size > 0) {
                                gatt!!.readCharacteristic(characteristicReadQueue.element())
                            }
                        }
                    }, 300)
                }

                override fun onDescriptorWrite(
                    gatt: BluetoothGatt?,
                    descriptor: BluetoothGattDescriptor?,
                    status: Int
                ) {
                    super.onDescriptorWrite(gatt, descriptor, status)

                    lastSeenTick = System.currentTimeMillis()

                    if(status == BluetoothGatt.GATT_SUCCESS){
                        Log.d("BLE", "onDescriptorWrite OK")
                        // As with characteristic writes, a failed descriptor write stays at the
                        // head and is issued again by the timer below.
                        if(descriptorWriteQueue != null && descriptorWriteQueue.size > 0) descriptorWriteQueue.remove()
                    } else {
                        Log.d("BLE", "onDescriptorWrite KO")
                    }

                    Timer().schedule(object:TimerTask() {
                        override fun run() {
                            if (descriptorWriteQueue != null && descriptorWriteQueue.size > 0) {
                                gatt!!.writeDescriptor(descriptorWriteQueue.element())
                            } else if (characteristicWriteQueue != null && characteristicWriteQueue.size > 0) {
                                gatt!!.writeCharacteristic(characteristicWriteQueue.element())
                            } else if (characteristicReadQueue != null && characteristicReadQueue.size > 0) {
                                gatt!!.readCharacteristic(characteristicReadQueue.element())
                            }
                        }
                    }, 300)
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                    super.onServicesDiscovered(gatt, status)

                    lastSeenTick = System.currentTimeMillis()

                    // Services with other UUIDs are ignored. A match overwrites any characteristic
                    // stored by an earlier discovery, but a characteristic that is now missing
                    // keeps its old value.
                    gatt?.services?.forEach { service ->
                        // ISSC transparent UART
                        if(service.uuid == UUID.fromString(ISSC_PROPRIETARY_SERVICE)) {
                            service.characteristics.forEach { characteristic ->
                                if (characteristic.uuid == UUID.fromString(ISSC_TRANS_TX_CHARACTERISTIC)) {
                                    Log.d("BLE", ("Découvert ISSC_TRANS_TX_CHARACTERISTIC"))
                                    transparentDataReadCharacteristic = characteristic
                                } else if (characteristic.uuid == UUID.fromString(ISSC_TRANS_RX_CHARACTERISTIC)) {
                                    Log.d("BLE", ("Découvert ISSC_TRANS_RX_CHARACTERISTIC"))
                                    transparentDataWriteCharacteristic = characteristic
                                } else if (characteristic.uuid == UUID.fromString(CONNECTION_PARAMETER_CHARACTERISTIC)) {
                                    Log.d("BLE", ("Découvert CONNECTION_PARAMETER_CHARACTERISTIC"))
                                    connectionParameterCharacteristic = characteristic
                                } else if (characteristic.uuid == UUID.fromString(AIR_PATCH_CHARACTERISTIC)) {
                                    Log.d("BLE", ("Découvert AIR_PATCH_CHARACTERISTIC"))
                                    airPatchCharacteristic = characteristic
                                }
                            }
                        }
                        // Device Information
                        else if(service.uuid == UUID.fromString(DEVICE_INFO_SERVICE)) {
                            service.characteristics.forEach { characteristic ->
                                if (characteristic.uuid == UUID.fromString(MANUFACTURE_NAME_CHARACTERISTIC)) {
                                    manufactureNameCharacteristic = characteristic
                                } else if (characteristic.uuid == UUID.fromString(MODEL_NUMBER_CHARACTERISTIC)) {
                                    modelNumberCharacteristic = characteristic
                                } else if (characteristic.uuid == UUID.fromString(SERIAL_NUMBER_CHARACTERISTIC)) {
                                    serialNumberCharacteristic = characteristic
                                } else if (characteristic.uuid == UUID.fromString(HARDWARE_REVISION_CHARACTERISTIC)) {
                                    hardwareRevisionCharacteristic = characteristic
                                } else if (characteristic.uuid == UUID.fromString(FIRMWARE_REVISION_CHARACTERISTIC)) {
                                    firmwareRevisionCharacteristic = characteristic
                                } else if (characteristic.uuid == UUID.fromString(SOFTWARE_REVISION_CHARACTERISTIC)) {
                                    softwareRevisionCharacteristic = characteristic
                                } else if (characteristic.uuid == UUID.fromString(SYSTEM_ID_CHARACTERISTIC)) {
                                    systemIDCharacteristic = characteristic
                                } else if (characteristic.uuid == UUID.fromString(IEEE_11073_20601_CHARACTERISTIC)) {
                                    certDataListCharacteristic = characteristic
                                }
                            }
                        }
                        // Nordic UART
                        else if(service.uuid == UUID.fromString(UART_SERVICE)) {
                            service.characteristics.forEach { characteristic ->
                                if (characteristic.uuid == UUID.fromString(UART_TX_CHARACTERISTIC)) {
                                    uartDataWriteCharacteristic = characteristic
                                } else if (characteristic.uuid == UUID.fromString(UART_RX_CHARACTERISTIC)) {
                                    uartDataReadCharacteristic = characteristic
                                }
                            }
                        }
                    }

                    // The peripheral counts as connected only once a writable UART characteristic,
                    // ISSC or Nordic, was found. A failed discovery is run again; one that found
                    // neither service closes the link and reports it like a connection timeout.
                    if(transparentDataWriteCharacteristic != null || uartDataWriteCharacteristic != null) {
                        // The central manager is told about the connection before any queued
                        // operation runs.
                        PeripheralCentralManager.instance.onPeripheralConnected(this@Peripheral)

                        // The first queued operation starts after 1000 ms, longer than the 300 ms
                        // gap between later steps.
                        Timer().schedule(object:TimerTask(){
                            override fun run() {
                                if(descriptorWriteQueue != null && descriptorWriteQueue.size > 0) {
                                    gatt!!.writeDescriptor(descriptorWriteQueue.element())
                                } else if(characteristicWriteQueue != null && characteristicWriteQueue.size > 0) {
                                    gatt!!.writeCharacteristic(characteristicWriteQueue.element())
                                } else if(characteristicReadQueue != null && characteristicReadQueue.size > 0) {
                                    gatt!!.readCharacteristic(characteristicReadQueue.element())
                                }
                            }
                        }, 1000)
                    } else if (status != BluetoothGatt.GATT_SUCCESS) {
                        Log.d("BLE", "Relance découverte")
                        // Discovery runs again on the same client, and its result comes back
                        // through this same method.
                        gatt?.discoverServices()
                    } else {
                        // The link is dropped without waiting for a DISCONNECTED callback, and the
                        // manager hears about it through the timeout path.
                        PeripheralCentralManager.instance.connectedPeripheral = null
                        gatt?.close()
                        PeripheralCentralManager.instance.onPeripheralConnectionTimeout(this@Peripheral)
                    }
                }

                // The result of askRSSI is only logged; neither the rssi list nor lastSeenTick is
                // updated.
                override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
                    Log.d("READ RSSI", rssi.toString()+" "+status)
                }
            }

            connectGatt(context)
        }
    }

    /**
     * Opens the GATT client with autoConnect false and LE transport, then arms the connection
     * timeout. connect() calls it, and so does the callback after an unexpected drop, which means
     * bluetoothGattCallback must already exist.
     */
    fun connectGatt(context: Context) {
        // The public overload that takes a transport exists from API 23; older versions look it up
        // by reflection.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            mainGatt = nativePeripheral?.connectGatt(context, false, this.bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE)
        } else {
            var m:Method? = null
            try {
                // javaPrimitiveType and Integer.TYPE match the primitive boolean and int
                // parameters of the hidden overload.
                m = nativePeripheral!!.javaClass.getMethod("connectGatt", Context::class.java, Boolean::class.javaPrimitiveType, BluetoothGattCallback::class.java, Integer.TYPE)
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            }

            try {
                // If reflection fails, the stack trace is printed and mainGatt keeps its previous
                // value.
                mainGatt = m!!.invoke(nativePeripheral, context, false, this.bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE) as BluetoothGatt
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }
        }

        try {
            timerTimeout?.cancel()
            timerTimeout = null
        } catch (e: Exception) {
        }

        // Any earlier timeout is cancelled first, so only one is ever armed. If no state change
        // arrives within 15000 ms and this peripheral is not the connected one, or its link is down
        // (a reconnection after a drop), the GATT is closed and the timeout is reported.
        this.timerTimeout = Timer()
        this.timerTimeout?.schedule(object : TimerTask() {
            override fun run() {
                if(PeripheralCentralManager.instance.connectedPeripheral != this@Peripheral
                    || manager!!.getConnectionState(nativePeripheral, BluetoothProfile.GATT) != BluetoothProfile.STATE_CONNECTED){
                    mainGatt!!.close()

                    PeripheralCentralManager.instance.onPeripheralConnectionTimeout(this@Peripheral)
                }
            }
        }, 15000)
    }

    /**
     * The result arrives in onReadRemoteRssi. mainGatt must already have been set by connectGatt,
     * because the !! throws otherwise.
     */
    fun askRSSI(){
        mainGatt!!.readRemoteRssi()
    }

    /**
     * The flag must be set before disconnecting so the DISCONNECTED callback closes the GATT
     * instead of reconnecting. When the link is neither connected nor connecting (a reconnection
     * pending), no callback will come, so the GATT is closed here and its timeout cancelled.
     */
    fun disconnect(){
        waitForDisconnect = true

        if(manager != null && (manager!!.getConnectionState(nativePeripheral, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED
                || manager!!.getConnectionState(nativePeripheral, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTING)) {
            // The DISCONNECTED callback then closes the GATT, clears connectedPeripheral and
            // reports the disconnect.
            mainGatt?.disconnect()
        } else {
            timerTimeout?.cancel()
            // On this path only the timer is cancelled and the GATT closed; the central manager is
            // not notified from here.
            mainGatt?.close()
        }
    }

    /**
     * Turns on notifications for readCharacteristic, queues the descriptor write that enables them
     * on the device, then queues the data write. Because the descriptor queue has priority, the
     * data goes out only after the descriptor completes. readDescriptorUUID must name a descriptor
     * of readCharacteristic, or the !! below throws.
     */
    fun writeCustomCharacteristic(writeCharacteristic:BluetoothGattCharacteristic, readCharacteristic: BluetoothGattCharacteristic
                                  ,readDescriptorUUID: String, serviceUUID: String, value:ByteArray) {

        // Firstly, check the GATT,Service
        if (mainGatt == null) {
            Log.w("BLE", "GATT non initialisé")
            return
        }

        // getService returns null when the service was not discovered on this client.
        val mCustomService = mainGatt!!.getService(UUID.fromString(serviceUUID))
        if (mCustomService == null) {
            Log.w("BLE", "Service non initialisé")
            return
        }

        // Enabling locally only routes notifications to onCharacteristicChanged. The device starts
        // sending them only after the descriptor write below.
        mainGatt!!.setCharacteristicNotification(readCharacteristic, true)
        val descriptor = readCharacteristic.getDescriptor(UUID.fromString(readDescriptorUUID))!!

        Log.i("BLE", "Descriptor::" + descriptor.uuid)

        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

        writeGattDescriptor(descriptor)

        //Next step, send the data to written Characteristic
        try {
            // WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite fires
            // and moves the queue chain forward.
            writeCharacteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            // The queue keeps this same object, and the write sends whatever value the object
            // holds when it is issued, so the value must not change until onCharacteristicWrite
            // arrives.
            writeCharacteristic.value = value

            Log.w("BLE", "Data to send  " + Arrays.toString(writeCharacteristic.value))

            writeGattCharacteristic(writeCharacteristic)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Queues a descriptor write and issues it at once when nothing else is pending; otherwise a
     * completion callback issues it later.
     */
    private fun writeGattDescriptor(d: BluetoothGattDescriptor) {
        if(descriptorWriteQueue == null) descriptorWriteQueue = ConcurrentLinkedQueue()

        descriptorWriteQueue.add(d)

        // A descriptor is sent at once only when it is the sole entry and no characteristic
        // operation is in flight. Otherwise it waits for the callback chain to reach it. The range
        // 0..5 gives up to six attempts and stops at the first accepted one.
        if(descriptorWriteQueue != null && descriptorWriteQueue.size == 1 && (characteristicWriteQueue == null || characteristicWriteQueue.size == 0)
            && (characteristicReadQueue == null || characteristicReadQueue.size == 0)) {
            var rs = false

            for(i in 0..5) {
                // Once a call returns true, rs stays true and the remaining passes do nothing;
                // writeDescriptor returns false when the stack refuses the request.
                if(!rs)rs = mainGatt!!.writeDescriptor(d)
            }

            if(!rs) {
                // After six refusals the descriptor is dropped, and 300 ms later the head of the
                // first non-empty queue is issued, so later operations still proceed. Example: in
                // writeCustomCharacteristic, the data write queued just after a refused descriptor
                // is the one this timer sends.
                descriptorWriteQueue.remove()

                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        if (descriptorWriteQueue != null && descriptorWriteQueue.size > 0) {
                            mainGatt!!.writeDescriptor(descriptorWriteQueue.element())
                        } else if (characteristicWriteQueue != null && characteristicWriteQueue.size > 0) {
                            mainGatt!!.writeCharacteristic(characteristicWriteQueue.element())
                        } else if (characteristicReadQueue != null && characteristicReadQueue.size > 0) {
                            mainGatt!!.readCharacteristic(characteristicReadQueue.element())
                        }
                    }
                }, 300)
            }
        }
    }

    /**
     * Follows the same pattern for reads but without retries. The read is issued only when it is
     * the sole read and no write or descriptor is pending; otherwise onCharacteristicRead,
     * onCharacteristicWrite or onDescriptorWrite reach it through the chain.
     */
    private fun readGattCharacteristic(c: BluetoothGattCharacteristic) {
        if(characteristicReadQueue == null) characteristicReadQueue = ConcurrentLinkedQueue()

        characteristicReadQueue.add(c)

        if(characteristicReadQueue.size == 1 && (characteristicWriteQueue == null || characteristicWriteQueue.size == 0)
            && (descriptorWriteQueue == null || descriptorWriteQueue.size == 0)) {
            mainGatt!!.readCharacteristic(c)
        }
    }

    /**
     * Example: two calls in a row with the other queues empty. The first call sees size 1 and
     * issues its write at once. The second sees size 2 and only queues, and its write is sent 300
     * ms after the first write's successful callback removes the head.
     */
    private fun writeGattCharacteristic(c: BluetoothGattCharacteristic) {
        if(characteristicWriteQueue == null) characteristicWriteQueue = ConcurrentLinkedQueue()

        characteristicWriteQueue.add(c)

        if(characteristicWriteQueue.size == 1 && (characteristicReadQueue == null || characteristicReadQueue.size == 0)
            && (descriptorWriteQueue == null || descriptorWriteQueue.size == 0)) {
            mainGatt!!.writeCharacteristic(c)
        }
    }
}
