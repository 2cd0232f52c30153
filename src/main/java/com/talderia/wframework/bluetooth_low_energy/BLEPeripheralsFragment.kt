/*
 * Sets up a fragment that talks to the shared PeripheralCentralManager and walks the Bluetooth,
 * Bluetooth admin and location permissions one at a time. onCreate installs empty handlers, loads
 * registered peripherals and asks for the first missing permission. Each answer arrives in
 * onRequestPermissionsResult, which asks for the next one. The chain ends in bluetoothGranted or
 * bluetoothNotGranted, which subclasses override. onPause saves six handlers and swaps in no-ops,
 * and onResume restores them through restoreHandlers.
 */
package com.talderia.wframework.bluetooth_low_energy

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

/*	Initialization of external BLE peripheral modules	*/

open class BLEPeripheralsFragment(): Fragment()
{
	/**
	 * Starts true, so it reads true before the first onResume. onResume sets it true and onPause
	 * sets it false.
	 */
	var isForeground = true
	/** Puts back the handlers that onPause dropped. */
	private var restoreHandlers: () -> Unit = {}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// These empty lambdas replace whatever handlers the singleton held before. A subclass that
		// assigns its own handlers after calling super.onCreate keeps them.
		PeripheralCentralManager.instance.onPeripheralConnected = { peripheral -> }
		PeripheralCentralManager.instance.onPeripheralGotData = { peripheral, data -> }
		PeripheralCentralManager.instance.onPeripheralConnecting = { peripheral -> }
		PeripheralCentralManager.instance.onPeripheralDiscovered = { peripheral -> }
		PeripheralCentralManager.instance.onPeripheralRegistered = { peripheral -> }
		PeripheralCentralManager.instance.onPeripheralUnregistered = { peripheral -> }
		PeripheralCentralManager.instance.onPeripheralDisconnected = { peripheral -> }
		PeripheralCentralManager.instance.onPeripheralConnectionTimeout = { peripheral -> }

		activity?.let { PeripheralCentralManager.instance.loadRegisteredPeripherals(it) }

		// Each check asks for at most one missing permission and then returns. The rest of the
		// chain continues in onRequestPermissionsResult under that code. onCreate reaches
		// bluetoothGranted only when every permission was already held.
		if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(arrayOf(Manifest.permission.BLUETOOTH), 1)
			return
		}
		Log.d("BLEPeripheralsFragment", "checkSelfPermission(BLUETOOTH)")

		if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_ADMIN), 2)
			return
		}
		Log.d("BLEPeripheralsFragment", "checkSelfPermission(BLUETOOTH_ADMIN)")

		// A missing fine location permission goes through the overridable requestLocation.
		// Otherwise every permission is held and the success hook runs now.
		if(ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			requestLocation()

		else bluetoothGranted()
	}

	/**
	 * Open so subclasses can change how location is requested. The default asks for coarse and
	 * fine together under code 4, through the fragment so its onRequestPermissionsResult gets it.
	 */
	open fun requestLocation()
	{
		requestPermissions(
			arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
			4
		)
	}

	override fun onResume() {
		super.onResume()
		isForeground = true
		// restoreHandlers starts as a no-op, so the first resume changes nothing. After a pause it
		// writes back the six handlers captured then. Any handler assigned while paused is
		// overwritten.
		restoreHandlers()
	}

	override fun onPause() {
		super.onPause()
		isForeground = false
		// Drops handlers while paused, and onResume puts them back. The disconnected and timeout
		// handlers keep whatever was last assigned.
		val manager = PeripheralCentralManager.instance
		val connected = manager.onPeripheralConnected; val gotData = manager.onPeripheralGotData
		val connecting = manager.onPeripheralConnecting; val discovered = manager.onPeripheralDiscovered
		val registered = manager.onPeripheralRegistered; val unregistered = manager.onPeripheralUnregistered
		// The lambda captures the handler values read just above, not the properties. Resume
		// therefore restores exactly what was installed at pause time.
		restoreHandlers = {
			manager.onPeripheralConnected = connected; manager.onPeripheralGotData = gotData
			manager.onPeripheralConnecting = connecting; manager.onPeripheralDiscovered = discovered
			manager.onPeripheralRegistered = registered; manager.onPeripheralUnregistered = unregistered
		}
		PeripheralCentralManager.instance.onPeripheralConnected = { _ -> }
		PeripheralCentralManager.instance.onPeripheralGotData = { _, _ -> }
		PeripheralCentralManager.instance.onPeripheralConnecting = { _ -> }
		PeripheralCentralManager.instance.onPeripheralDiscovered = { _ -> }
		PeripheralCentralManager.instance.onPeripheralRegistered = { _ -> }
		PeripheralCentralManager.instance.onPeripheralUnregistered = { _ -> }
	}

	/**
	 * Codes 1, 2 and 4 form the chain: Bluetooth, then admin, then coarse plus fine location. Code
	 * 3 handles coarse alone and then asks for fine under 4. Any other code goes to the
	 * superclass.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		when(requestCode){
			1 -> {
				// contentEquals passes only for a single granted entry. An empty result, as from a
				// dismissed dialog, falls through to bluetoothNotGranted.
				if(grantResults contentEquals intArrayOf(PackageManager.PERMISSION_GRANTED))
				{
					Log.d("BLEPeripheralsFragment","onRequestPermissionsResult(BLUETOOTH)")
					if (ActivityCompat.checkSelfPermission(
							activity!!,
							Manifest.permission.BLUETOOTH_ADMIN
						) != PackageManager.PERMISSION_GRANTED
					) {
						requestPermissions(
							arrayOf(Manifest.permission.BLUETOOTH_ADMIN),
							2
						)
					}
					else{
						if (ActivityCompat.checkSelfPermission(
								activity!!,
								Manifest.permission.ACCESS_FINE_LOCATION
							) != PackageManager.PERMISSION_GRANTED
						) {
							// This branch asks for location directly, not through requestLocation,
							// so a subclass override of that method does not apply here.
							requestPermissions(
								arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
								4
							)
						}
						else bluetoothGranted()
					}
				}
				else{
					Log.d("BLEPeripheralsFragment","onRequestPermissionsResult(not PERMISSION_GRANTED)")
					// The rationale check only logs. bluetoothNotGranted runs whether it is true
					// or not.
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.BLUETOOTH))
						Log.d("BLEPeripheralsFragment", "Bluetooth should show rational")
					bluetoothNotGranted()
				}
			}

			2 -> {
				if(grantResults contentEquals intArrayOf(PackageManager.PERMISSION_GRANTED))
				{
					Log.d("BLEPeripheralsFragment","onRequestPermissionsResult(BLUETOOTH_ADMIN)")
					if (ActivityCompat.checkSelfPermission(
							activity!!,
							Manifest.permission.ACCESS_FINE_LOCATION
						) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(
							arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
							4
						)
					}
					else{
						Log.d("BLEPeripheralsFragment","checkSelfPermission(ACCESS_FINE_LOCATION)")
						bluetoothGranted()
					}
				}
				else{
					Log.d("BLEPeripheralsFragment","onRequestPermissionsResult(not PERMISSION_GRANTED)")
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.BLUETOOTH_ADMIN))
						Log.d("BLEPeripheralsFragment", "Bluetooth admin should show rational")
					bluetoothNotGranted()
				}
			}

			4 -> {
				// Coarse and fine come back together: both must be granted.
				if(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
				{
					Log.d("BLEPeripheralsFragment","onRequestPermissionsResult(ACCESS_FINE_LOCATION)")
					bluetoothGranted()
				}
				else{
					Log.d("BLEPeripheralsFragment","onRequestPermissionsResult(not PERMISSION_GRANTED)")
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.ACCESS_FINE_LOCATION))
						Log.d("BLEPeripheralsFragment", "Location fine should show rational")
					bluetoothNotGranted()
				}
			}

			3 -> {
				if(grantResults contentEquals intArrayOf(PackageManager.PERMISSION_GRANTED))
				{
					Log.d("BLEPeripheralsFragment","onRequestPermissionsResult(ACCESS_COARSE_LOCATION)")

					if(ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
						// Fine alone is requested under code 4, and that branch accepts the
						// one-entry result the same way.
						requestPermissions(
							arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
							4
						)
					else bluetoothGranted()
				}
				else{
					Log.d("BLEPeripheralsFragment","onRequestPermissionsResult(not PERMISSION_GRANTED)")
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.ACCESS_COARSE_LOCATION))
						Log.d("BLEPeripheralsFragment", "Location coarse should show rational")
					bluetoothNotGranted()
				}
			}
			else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		}
	}

	/**
	 * Runs once every permission is held, either straight from onCreate or at the end of the
	 * result chain. The default does nothing.
	 */
	open fun bluetoothGranted()
	{}

	/**
	 * Runs after any denied or empty result, once per denied request. The default does nothing.
	 */
	open fun bluetoothNotGranted()
	{}
}
