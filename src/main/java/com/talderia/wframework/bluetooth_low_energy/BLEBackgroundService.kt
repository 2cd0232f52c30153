/*
 * Runs a started Android service that repeats a timed Bluetooth scan through the shared
 * PeripheralCentralManager and stamps the device's location onto registered peripherals seen
 * recently. Start commands create a message handler, pass its messenger to the manager and, once
 * fine location is granted, register fused location updates on a dedicated looper thread. runScan
 * and stopScan share scanStartedAt and scanThread with a worker loop, and each change to the
 * manager is made while holding the manager's lock. onDestroy removes the location callback, quits
 * its looper and stops the scan thread.
 */
package com.talderia.wframework.bluetooth_low_energy

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.HandlerThread
import android.os.IBinder
import android.os.Messenger
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.talderia.wframework.bluetooth_low_energy.proximity.PeripheralLocation

class BLEBackgroundService : Service() {
    val tag = "BLELOCSVC"

    var client: FusedLocationProviderClient? = null

    var messenger: Messenger? = null
    var scanStartedAt: Long = 0
    /**
     * 1000 * 60 * 5 = 300000 ms: a peripheral only receives a new location if it was last seen
     * within the past five minutes.
     */
    val seenSpan = 1000 * 60 * 5
    /**
     * 1000 * 15 = 15000 ms, the longest a single scan runs before the worker stops it.
     */
    val maxRunningTimeForBluetoothScan = 1000 * 15
    var scanThread: Thread? = null
    var locationThread: HandlerThread? = null
    var locationCallback: LocationCallback? = null

    override fun onBind(intent: Intent?): IBinder? {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    companion object {
        /**
         * From API 19 on, LOCATION_MODE is read, and a missing setting counts as 0, the off mode.
         * Older versions treat any non-empty list of allowed providers as enabled.
         */
        fun isLocationEnabled(context: Context): Boolean {
            return if (Build.VERSION.SDK_INT >= 19) {
                val mode = try {  Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE) } catch (e: Settings.SettingNotFoundException) { e.printStackTrace(); 0 }
                mode != 0
            } else {
                val locationProviders: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
                !TextUtils.isEmpty(locationProviders)
            }

        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(tag, "START")
        // The messenger is created once per service instance, so repeated start commands reuse the
        // same handler. The first start scans as a resume does: the resume sent before it had no
        // messenger to reach.
        if (messenger == null) {
            messenger = Messenger(BLEBackgroundServiceMessageHandler(this))
            synchronized(this) {
                runScan()
            }
        }
        // The messenger is handed over on every start command, so the manager always holds the
        // handler of this service instance.
        PeripheralCentralManager.instance.serviceMessenger = messenger
        // Location updates are registered at most once per instance, because client stays set
        // afterwards. If fine location is granted later, a later start command registers them.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED && client == null) {
            client = LocationServices.getFusedLocationProviderClient(this)
            val ht = HandlerThread(tag)
            locationThread = ht
            ht.start()
            // Updates come at most every 5000 ms and normally every 60000 ms. Their callbacks run
            // on the looper of the HandlerThread, not on the main thread.
            client?.requestLocationUpdates(
                LocationRequest.create().setFastestInterval(5000).setInterval(60000).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY),
                object : LocationCallback() {
                    override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
                        try {
                            super.onLocationAvailability(locationAvailability)
                            Log.d(tag, "Result: $locationAvailability")
                        } catch (e: Exception) {
                            e.message?.let { Log.d("BLESVC EXC", it) }
                        }
                    }

                    override fun onLocationResult(locationResult: LocationResult?) {
                        super.onLocationResult(locationResult)
                        if (locationResult != null) {
                            try {
                                Log.d(tag, "Result: $locationResult")
                                // Registered peripherals are loaded lazily on the first location
                                // result, under the manager's lock. If the flag is still false
                                // afterwards, this result only gets logged.
                                if (PeripheralCentralManager.instance.registeredPeripheralsLoaded == false) {
                                    synchronized(PeripheralCentralManager.instance) {
                                        PeripheralCentralManager.instance.loadRegisteredPeripherals(this@BLEBackgroundService)
                                    }
                                }
                                if (PeripheralCentralManager.instance.registeredPeripheralsLoaded) {
                                    Log.d(tag, "Update location on registered peripherals: $locationResult")
                                    for (peripheral in PeripheralCentralManager.instance.registeredPeripherals) {
                                        if (peripheral.isLocating == false) {
                                            // Example: with lastSeenTick 1000000, the peripheral
                                            // takes the location while the current time is below
                                            // 1300000. Peripherals whose isLocating is true are
                                            // skipped.
                                            if (peripheral.lastSeenTick + seenSpan > System.currentTimeMillis()) {
                                                synchronized(peripheral) {
                                                    peripheral.location = PeripheralLocation(locationResult.lastLocation.latitude,
                                                        locationResult.lastLocation.longitude)
                                                }
                                            }
                                        }
                                    }
                                    // All registered peripherals are saved after each result, even
                                    // when none of them changed.
                                    synchronized(PeripheralCentralManager.instance) {
                                        PeripheralCentralManager.instance.saveRegisteredPeripherals(baseContext)
                                        Log.d(tag, "Save location on registered peripherals: $locationResult")
                                    }
                                }
                            } catch (e: Exception) {
                                // Exceptions are logged and swallowed, so a failing result does
                                // not stop later updates.
                                e.message?.let { Log.d("BLESVC EXC", it) }
                            }
                        }
                    }
                }.also { locationCallback = it }, ht.looper)
        }
        // START_STICKY asks the system to recreate the service after killing it. onStartCommand
        // then runs again, possibly with a null intent.
        return START_STICKY
    }

    /**
     * Location updates, their looper thread and the scan thread end with the service.
     */
    override fun onDestroy() {
        locationCallback?.let { client?.removeLocationUpdates(it) }
        locationThread?.quit()
        stopScan()
        super.onDestroy()
    }

    /**
     * Each call builds a new pass and a new thread and stores that thread in scanThread. An older
     * thread fails its identity check on its next loop and ends.
     */
    fun runScan() {
        val scanPass = object : Runnable {
            override fun run() {
                // A scanStartedAt of 0 means no scan has been started yet. It is read once per pass: stopScan
                // may set it to 0 meanwhile, and the pass must not take that for a scan that ran out.
                val startedAt = scanStartedAt
                if (startedAt == 0L) {
                    // A scan starts only with BLUETOOTH and BLUETOOTH_ADMIN granted, plus either
                    // coarse or fine location. Without them scanStartedAt stays 0, so the next
                    // pass a second later checks again.
                    if (ActivityCompat.checkSelfPermission(this@BLEBackgroundService, Manifest.permission.BLUETOOTH) ==
                        PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                            this@BLEBackgroundService,
                            Manifest.permission.BLUETOOTH_ADMIN
                        ) == PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.checkSelfPermission(
                                this@BLEBackgroundService,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.checkSelfPermission(
                                    this@BLEBackgroundService,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED) {
                                synchronized(PeripheralCentralManager.instance) {
                                    PeripheralCentralManager.instance.start(this@BLEBackgroundService, false)
                                }
                                scanStartedAt = System.currentTimeMillis()
                            }
                        } else {
                            Log.d("BLESVC", "Start Scan")
                            synchronized(PeripheralCentralManager.instance) {
                                PeripheralCentralManager.instance.start(this@BLEBackgroundService, false)
                            }
                            scanStartedAt = System.currentTimeMillis()
                        }
                    }
                } else {
                    // The scan is stopped once more than 15000 ms have passed since scanStartedAt.
                    // This worker thread then sleeps for 60 s, and its next pass scans again.
                    if (startedAt + maxRunningTimeForBluetoothScan < System.currentTimeMillis()) {
                        Log.d("BLESVC", "Stop Scan")
                        synchronized(PeripheralCentralManager.instance) {
                            PeripheralCentralManager.instance.stop(this@BLEBackgroundService, false)
                        }
                        // If stopScan interrupts the thread during this sleep, the
                        // InterruptedException leaves run and ends the loop. The reset below is
                        // skipped, but stopScan has already set the value to 0.
                        Thread.sleep(60000)
                        // Example: a scan started at t=0 is stopped by the first pass after 15000
                        // ms, around t=16 s. The thread sleeps until about t=76 s, and the pass
                        // one second later starts the next scan.
                        scanStartedAt = 0
                    }
                }
            }
        }
        // The thread runs the pass above every second until stopScan interrupts it or a later
        // runScan replaces it.
        scanThread = Thread {
            try {
                // Reference identity is compared, so the loop ends once scanThread is cleared or
                // points to a newer thread.
                while (scanThread === Thread.currentThread()) { scanPass.run(); Thread.sleep(1000) }
            } catch (e: InterruptedException) {
            }
        }
        scanThread?.let {
            Log.d("BLESVC", "Start Scan Thread")
            // The thread object is the monitor that stopScan also locks before it interrupts and
            // clears the field.
            synchronized(it) {
                it.start()
            }
        }
    }

    /**
     * The scan thread is interrupted and cleared only if it is still alive. scanStartedAt goes back
     * to 0, so the next resume starts a scan again.
     */
    fun stopScan() {
        scanStartedAt = 0
        scanThread?.let {
            Log.d("BLESVC", "Stop Scan Thread")
            synchronized(it) {
                scanThread?.let {
                    if (it.isAlive) {
                        scanThread?.interrupt()
                        // Clearing the field also makes the worker's loop check fail if the
                        // interrupt arrives between passes.
                        scanThread = null
                    }
                }
            }
        }
    }
}
