/*
 * Base activity that takes the user through a fixed chain of runtime permission requests
 * (Bluetooth, Bluetooth admin, then location) and reports the outcome through two overridable
 * hooks. onCreate resets the shared PeripheralCentralManager callbacks to empty lambdas and loads
 * registered peripherals. It then asks for the first missing permission and returns.
 * onRequestPermissionsResult resumes the chain by request code, so one pass through the sequence
 * can span several callbacks. The inBackground flag follows resume and pause, and onPause empties
 * the manager callbacks again.
 */
package com.talderia.wframework.bluetooth_low_energy

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

open class BLEPeripheralsActivity: AppCompatActivity(), IPauseResumeActivity {
    /**
     * Called only once BLUETOOTH, BLUETOOTH_ADMIN and fine location are all held; empty by
     * default, so subclasses override it to start their Bluetooth work.
     */
    open fun bluetoothGranted() {

    }

    /**
     * Called when any step of the chain is refused, and by code 3 when fine location is still
     * missing; empty by default.
     */
    open fun bluetoothNotGranted() {

    }

    /**
     * False after onResume and true after onPause, so it reads true while the activity is paused
     * or stopped.
     */
    override var inBackground = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every manager callback is replaced before anything else, so handlers left on the shared
        // singleton do not fire into this activity; subclasses should set their own after calling
        // super.
        PeripheralCentralManager.instance.onPeripheralConnected = { }
        PeripheralCentralManager.instance.onPeripheralGotData = { _, _ -> }
        PeripheralCentralManager.instance.onPeripheralConnecting = { }
        PeripheralCentralManager.instance.onPeripheralDiscovered = { }
        PeripheralCentralManager.instance.onPeripheralRegistered = { }
        PeripheralCentralManager.instance.onPeripheralUnregistered = { }

        // Runs before the permission checks, so peripherals load even when the method returns
        // early to wait for a permission answer.
        PeripheralCentralManager.instance.loadRegisteredPeripherals(this)

        // Checks run in the order BLUETOOTH, BLUETOOTH_ADMIN, fine location; the first missing one
        // is requested (code 1 or 2) and the method returns, leaving the rest of the chain to
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH
            ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH), 1)

            return
        } else {
            Log.d("BLEPeripheralsFragment", "checkSelfPermission(BLUETOOTH)")

            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_ADMIN
                ) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_ADMIN), 2)

                return
            } else {
                Log.d("BLEPeripheralsFragment", "checkSelfPermission(BLUETOOTH_ADMIN)")

                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED) {
                    // Goes through the overridable requestLocation, whose default uses request
                    // code 4.
                    requestLocation()
                } else {
                    Log.d("BLEPeripheralsFragment", "checkSelfPermission(ACCESS_FINE_LOCATION)")

                    // Reached only when all three permissions are already held, so no dialog
                    // appears.
                    bluetoothGranted()
                }
            }
        }
    }

    // True when every requested permission was granted
    private fun isGranted(grantResults: IntArray): Boolean {
        // An empty array counts as denied, which covers a cancelled request; for example,
        // [GRANTED, DENIED] gives false.
        return grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Each code continues after the permission it asked for: a BLUETOOTH grant on code 1 moves
        // to BLUETOOTH_ADMIN (code 2) or to location, and so on until bluetoothGranted; any denial
        // ends the chain with bluetoothNotGranted.
        when (requestCode) {
            1 -> if (isGranted(grantResults)) {
                Log.d(
                    "BLEPeripheralsFragment",
                    "onRequestPermissionsResult(BLUETOOTH)"
                )

                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_ADMIN
                    ) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_ADMIN), 2)
                } else if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED) {
                    requestLocation()
                } else {
                    bluetoothGranted()
                }
            } else {
                Log.d("BLEPeripheralsFragment", "onRequestPermissionsResult(not PERMISSION_GRANTED)")

                // The rationale result is only logged; no explanation is shown before the denial
                // is reported.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH)) {
                    Log.d("BLEPeripheralsFragment", "Bluetooth should show rational")
                }

                bluetoothNotGranted()
            }

            2 -> if (isGranted(grantResults)) {
                Log.d(
                    "BLEPeripheralsFragment",
                    "onRequestPermissionsResult(BLUETOOTH_ADMIN)"
                )

                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED) {
                    // Requests coarse and fine location together under code 4 directly, not
                    // through requestLocation, so an override of requestLocation is not used on
                    // this path.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ),
                        4
                    )
                } else {
                    bluetoothGranted()
                }
            } else {
                Log.d("BLEPeripheralsFragment", "onRequestPermissionsResult(not PERMISSION_GRANTED)")

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_ADMIN)) {
                    Log.d("BLEPeripheralsFragment", "Bluetooth admin should show rational")
                }

                bluetoothNotGranted()
            }

            // A coarse grant alone is not enough here; fine location must also be held for
            // bluetoothGranted.
            3 -> if (isGranted(grantResults)) {
                Log.d(
                    "BLEPeripheralsFragment",
                    "onRequestPermissionsResult(ACCESS_COARSE_LOCATION)"
                )
                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED) {
                    bluetoothNotGranted()
                } else {
                    bluetoothGranted()
                }
            } else {
                Log.d("BLEPeripheralsFragment", "onRequestPermissionsResult(not PERMISSION_GRANTED)")

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Log.d("BLEPeripheralsFragment", "Location coarse should show rational")
                }

                bluetoothNotGranted()
            }

            // Both coarse and fine must be granted because isGranted checks every entry, so
            // granting only coarse leads to bluetoothNotGranted.
            4 -> if (isGranted(grantResults)) {
                Log.d(
                    "BLEPeripheralsFragment",
                    "onRequestPermissionsResult(ACCESS_FINE_LOCATION)"
                )
                bluetoothGranted()
            } else {
                Log.d("BLEPeripheralsFragment", "onRequestPermissionsResult(not PERMISSION_GRANTED)")

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Log.d("BLEPeripheralsFragment", "Location fine should show rational")
                }

                bluetoothNotGranted()
            }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }


    /**
     * Asks for coarse and fine together under code 4, so the code 4 branch judges both results in
     * one callback.
     */
    open fun requestLocation() {
        ActivityCompat.requestPermissions(
            this, arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ), 4
        )
    }

    override fun onResume() {
        super.onResume()

        inBackground = false

    }

    override fun onPause() {
        super.onPause()

        // From here on, manager events run only empty lambdas; onResume does not restore them, so
        // subclasses that need events again must reinstall the callbacks when resuming.
        inBackground = true

        PeripheralCentralManager.instance.onPeripheralConnected = { }
        PeripheralCentralManager.instance.onPeripheralGotData = { _, _ -> }
        PeripheralCentralManager.instance.onPeripheralConnecting = { }
        PeripheralCentralManager.instance.onPeripheralDiscovered = { }
        PeripheralCentralManager.instance.onPeripheralRegistered = { }
        PeripheralCentralManager.instance.onPeripheralUnregistered = { }
    }
}
