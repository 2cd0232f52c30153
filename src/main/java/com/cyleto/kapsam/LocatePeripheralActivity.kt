/*
 * Shows one registered Bluetooth Low Energy peripheral on a map, lets the user make it ring or
 * stop ringing, and shows a live proximity gauge. onCreate resolves the peripheral by address,
 * places a map marker and wires the two buttons. onResume installs the connect and disconnect
 * callbacks and calls startLocating, which drops any connection, restarts scanning and runs a 500
 * ms distance refresh. A ring command either goes out at once over an open connection or is kept
 * in a pending flag until the connected callback sends it. onPause stops scanning and the refresh.
 */
package com.cyleto.kapsam

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.talderia.wframework.bluetooth_low_energy.BLEPeripheralsActivity
import com.talderia.wframework.bluetooth_low_energy.Peripheral
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import com.talderia.wframework.bluetooth_low_energy.character.sendCharacterCommand
import com.talderia.wframework.bluetooth_low_energy.proximity.getDistanceInMeters
import com.talderia.wframework.bluetooth_low_energy.uart.sendUARTCommand

import java.util.Timer
import java.util.TimerTask

/**
 * Shared state on the activity ties the button handlers, the manager callbacks and the timer
 * thread together.
 */
class LocatePeripheralActivity : BLEPeripheralsActivity(){
    var progressDialog: ProgressDialog? = null

    var map: GoogleMap? = null
    var peripheral: Peripheral? = null

    /**
     * A ring command that was asked for while no connection was open, to be sent by the
     * onPeripheralConnected callback.
     */
    var mustSendRingOn = false
    var mustSendRingOff = false
    /**
     * While true, further ring clicks start no new connection; startLocating and the connected
     * callback set it back to false.
     */
    var isConnecting = false
    var isConnected = false
    /**
     * Starts at 100 m, so the gauge shows level 0 until the first measurement. The timer thread
     * writes it and the UI thread reads it.
     */
    var distance = 100.00
    /** The 500 ms proximity refresh; one at a time, cancelled at pause. */
    var locateTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_locate_peripheral)
        if (supportActionBar != null) {
            supportActionBar!!.title = resources.getString(R.string.title_activity_locate_peripheral)
        }
        var peripheralAddress: String? = null
        // On a first launch the address comes from the intent extras, and on re-creation it comes
        // from the saved state bundle under the same key.
        if (savedInstanceState == null) {
            val extras = intent.extras
            if (extras != null) {
                peripheralAddress = extras.getString("EXTRA_DEVICE_KEY")
            }
        }
        else {
            peripheralAddress = savedInstanceState.getString("EXTRA_DEVICE_KEY")
        }
        // The first registered peripheral whose address matches is used. With no match, peripheral
        // stays null and the refresh task skips its work.
        val peripherals = PeripheralCentralManager.instance.registeredPeripherals
        for (p in peripherals) {
                if (p.address == peripheralAddress) {
                        peripheral = p
                        break
                    }
            }
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map loads asynchronously, so the marker and camera move happen only once this
        // callback runs.
        mapFragment.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(googleMap: GoogleMap?) {
                if (googleMap != null) {
                    map = googleMap

                    // Fixed fallback coordinates, replaced by the peripheral's own location when
                    // it has one.
                    var pnt = LatLng(45.454595, 4.388905)
                    if(peripheral?.location!= null) {
                        Log.d("LOC","Ok je prend la loc du peripherique")
                        pnt = LatLng(peripheral?.location?.latitude!!, peripheral?.location?.longitude!!)
                    }
                    if (map != null) {

                        map?.addMarker(
                            MarkerOptions()
                                .position(pnt)
                                .title(if (peripheral != null) peripheral?.name else null)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.locate_small))
                        )
                    }
                    // Zoom level 18 centres closely on the marker, whichever point was chosen.
                    map?.animateCamera(CameraUpdateFactory.newLatLngZoom(pnt, 18f))
                }
            }
        })

        val buttonRing = findViewById<ImageButton>(R.id.send_ring_command_button)
        // With a connection open, the ring command goes out at once. Otherwise one connection
        // attempt starts and mustSendRingOn defers the command to the connected callback. Clicks
        // made while connecting do nothing.
        buttonRing.setOnClickListener {
            runOnUiThread { // Stuff that updates the UI
                if(isConnected) {
                    sendRingOn()
                }
                else if(!isConnecting) {
                    isConnecting = true
                    // The toast appears only while the activity is in the foreground.
                    if (!inBackground) {
                        Toast.makeText(this@LocatePeripheralActivity, getString(R.string.envoi_de_la_commande_de_sonnerie), Toast.LENGTH_SHORT).show()
                    }
                    mustSendRingOn = true
                    PeripheralCentralManager.instance.connectTo(this@LocatePeripheralActivity, peripheral!!)
                }
            }

        }

        val buttonOff = findViewById<ImageButton>(R.id.send_off_command_button)
        buttonOff.setOnClickListener {
            runOnUiThread { // Stuff that updates the UI
                if(isConnected) {
                    sendRingOff()
                    // The one-second delay puts a gap between the ring-off write and the
                    // disconnect that startLocating begins with. A screen paused meanwhile locates
                    // again at its resume.
                    val timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            timer.cancel()
                            runOnUiThread {
                                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) startLocating()
                            }
                        }
                    }, 1000)
                }
                else if(!isConnecting) {
                    // Without a connection the ring-off command is attempted right away.
                    // sendRingOff clears mustSendRingOff again at once, and the startLocating call
                    // one second later resets isConnecting.
                    isConnecting = true
                    mustSendRingOff = true
                    sendRingOff()

                    val timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            timer.cancel()
                            runOnUiThread { // Stuff that updates the UI
                                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) startLocating()
                            }
                        }
                    }, 1000)
                }
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // These callbacks are installed on every resume, before startLocating, so a connection
        // opened by a ring click reaches this activity.
        PeripheralCentralManager.instance.onPeripheralConnected = { connectedPeripheral ->
            isConnected = true
            isConnecting = false
            runOnUiThread { // Stuff that updates the UI
                // At most one pending command is sent, with ring-on taking precedence. sendRingOn
                // and sendRingOff each clear their own flag.
                if (mustSendRingOn){
                    sendRingOn()
                } else if (mustSendRingOff){
                    sendRingOff()
                }
            }
        }

        // Only the flag changes on a disconnect, so the next ring click opens a new connection.
        PeripheralCentralManager.instance.onPeripheralDisconnected = { disconnectedPeripheral ->
            isConnected = false
        }

        if(peripheral != null) {
            // Set before scanning restarts, and cleared again in onPause.
            peripheral!!.isLocating = true
        }

        startLocating()
    }

    override fun requestLocation() {
        // Explains the need for location access, then asks for coarse and fine location together
        // under request code 4 when the single button is pressed.
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.loca_auth))
        builder.setNeutralButton(getString(R.string.next), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i:Int) {
                ActivityCompat.requestPermissions(this@LocatePeripheralActivity,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                    4)
            }
        })
        builder.show()
    }

    /**
     * Clears the pending flag and switches the screen to ringing mode: the off button replaces the
     * ring button, the gauge and indicator frame are hidden, and the distance text is shown.
     */
    private fun sendRingOn(){
        mustSendRingOn = false
        findViewById<ImageButton>(R.id.send_ring_command_button).visibility = View.GONE
        findViewById<ImageButton>(R.id.send_off_command_button).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.img_locate_level).visibility = View.INVISIBLE
        findViewById<FrameLayout>(R.id.frameVoyant).visibility = View.INVISIBLE
        findViewById<AppCompatTextView>(R.id.text_view_distance).visibility = View.VISIBLE

        // The transparent-data characteristic is preferred, and UART is used only when it is
        // absent. With neither characteristic, only the views change.
        if (peripheral!!.transparentDataWriteCharacteristic != null) {
            PeripheralCentralManager.instance.sendCharacterCommand(peripheral!!,"@R;0001;")
        }else if(peripheral!!.uartDataWriteCharacteristic != null){
            PeripheralCentralManager.instance.sendUARTCommand(peripheral!!, "BUZZ_ON")
        }
    }

    /**
     * Mirror of sendRingOn: restores the ring button, the gauge and the indicator frame, hides the
     * distance text and sends the stop command over the same channel choice.
     */
    private fun sendRingOff(){
        mustSendRingOff = false
        findViewById<ImageButton>(R.id.send_ring_command_button).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.send_off_command_button).visibility = View.GONE
        findViewById<ImageView>(R.id.img_locate_level).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.frameVoyant).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.text_view_distance).visibility = View.GONE

        if (peripheral!!.transparentDataWriteCharacteristic != null) {
            PeripheralCentralManager.instance.sendCharacterCommand(peripheral!!,"@R;0000;")
        }else if(peripheral!!.uartDataWriteCharacteristic != null){
            PeripheralCentralManager.instance.sendUARTCommand(peripheral!!, "BUZZ_OFF")
        }
    }

    override fun onPause() {
        if(peripheral != null) {
            // Cleared before scanning stops, matching the true value set in onResume.
            peripheral!!.isLocating = false
        }
        // Scanning and the proximity refresh are stopped before super.onPause runs; onResume starts both again.
        PeripheralCentralManager.instance.stop(this, true)
        locateTimer?.cancel()
        super.onPause()
    }

    private fun startLocating(){
        // Any open connection is dropped before scanning restarts, so nothing is connecting any more. If
        // start returns false, the toast appears only while the activity is in the foreground.
        PeripheralCentralManager.instance.disconnect(false)
        isConnecting = false
        if(!PeripheralCentralManager.instance.start(this, true) && !inBackground){
            Toast.makeText(this, getString(R.string.veuillez_reessayer_apres_activation_du_bluetooth), Toast.LENGTH_SHORT).show()
        }

        // Refresh the distance estimate and the proximity display every 500 ms, in place of any earlier refresh
        locateTimer?.cancel()
        // The timer thread is non-daemon. The first run comes after 5 ms, then every 500 ms until
        // the timer is cancelled.
        locateTimer = Timer("SettingUp", false)
        locateTimer!!.schedule(object : TimerTask() {
            override fun run() {
                // The distance is read on the timer thread, and the views are touched only inside
                // runOnUiThread. Without a registered peripheral there is nothing to measure.
                if (peripheral == null) return
                // Computed off the UI thread. The result is stored in the field so the UI block
                // below reads the same value.
                distance = PeripheralCentralManager.instance.getDistanceInMeters(peripheral!!)
                runOnUiThread { // Stuff that updates the UI
                    // Each 2 m band maps to one image level, from 5 under 2 m down to 0 at 10 m or
                    // more. For example, 3.5 m fails the first test, passes distance < 4 and gives
                    // level 4, while the initial 100 m gives level 0.
                    if (distance < 2) {
                        findViewById<ImageView>(R.id.img_locate_level).setImageLevel(5)
                    } else if (distance < 4) {
                        findViewById<ImageView>(R.id.img_locate_level).setImageLevel(4)
                    } else if (distance < 6) {
                        findViewById<ImageView>(R.id.img_locate_level).setImageLevel(3)
                    } else if (distance < 8) {
                        findViewById<ImageView>(R.id.img_locate_level).setImageLevel(2)
                    } else if (distance < 10) {
                        findViewById<ImageView>(R.id.img_locate_level).setImageLevel(1)
                    } else {
                        findViewById<ImageView>(R.id.img_locate_level).setImageLevel(0)
                    }
                    // The green indicator is hidden when the newest entry in the rssi list equals
                    // -100, and shown otherwise.
                    if(peripheral!!.rssi[peripheral!!.rssi.size -1] == -100){
                        findViewById<ImageView>(R.id.voyantVert).visibility = View.INVISIBLE
                    } else{
                        findViewById<ImageView>(R.id.voyantVert).visibility = View.VISIBLE
                    }
                    // Shows the distance, the tx power and the first (oldest-index) rssi entry,
                    // whereas the indicator test above uses the last entry.
                    findViewById<TextView>(R.id.debug_text).text = "$distance ${peripheral!!.txPower} ${peripheral!!.rssi[0]}"
                }
            }
        }, 5, 500)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            // The settings item is reported as handled, with no action taken.
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // No options menu is shown.
        return false
    }
}
