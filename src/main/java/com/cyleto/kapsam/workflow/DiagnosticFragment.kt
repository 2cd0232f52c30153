/*
 * Base fragment for diagnostic screens: it exposes the hosting activity's diagnostic and the
 * connected BLE peripheral, shows a dialog before asking for location permission, and records when
 * it has been destroyed.
 */
package com.cyleto.kapsam.workflow

import android.Manifest
import android.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.cyleto.kapsam.DiagnosticActivity
import com.cyleto.kapsam.R
import com.cyleto.kapsam.diagnostic.Diagnostic
import com.talderia.wframework.bluetooth_low_energy.BLEPeripheralsFragment
import com.talderia.wframework.bluetooth_low_energy.Peripheral
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager

open class DiagnosticFragment : BLEPeripheralsFragment() {

    /**
     * Becomes true only in onDestroy and is never reset, so later work can check whether this
     * fragment is gone.
     */
    var destroyed = false
    /**
     * Throws if the fragment is detached or hosted by a different activity type.
     */
    val diagnosticActivity: DiagnosticActivity get() = activity as DiagnosticActivity
    val diagnostic: Diagnostic get() = diagnosticActivity.diagnostic
    /**
     * Throws if no peripheral is currently connected.
     */
    fun getPeripheral(): Peripheral = PeripheralCentralManager.instance.connectedPeripheral!!

    override fun requestLocation() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(this.getString(R.string.loca_auth))
        // Permissions are requested only when the user taps this button; cancelling the dialog
        // requests nothing.
        builder.setNeutralButton(this.getString(R.string.next)) { _, _ ->
            // Request code 4 identifies the location permission request
            ActivityCompat.requestPermissions(
                activity!!,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                4)
        }
        builder.show()
    }

    override fun onDestroy() {
        destroyed = true
        super.onDestroy()
    }
}
