/*
 * Home screen of registered BLE peripherals, which wires the shared PeripheralCentralManager's
 * connection events to dialogs, toasts and new activities. Each onResume reinstalls the manager
 * callbacks and builds a fresh list adapter. Connecting shows a cancellable progress dialog, a
 * timeout dismisses it, and a successful connection dismisses it and opens an activity. The
 * interface and test buttons replace the connected callback before calling connectTo, so the
 * button pressed decides which activity opens. The inBackground flag, cleared in onResume and set
 * in onPause, silences the timeout toast while the fragment is paused.
 */
package com.cyleto.kapsam

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyleto.kapsam.adapter.NewsRecyclerAdapter
import com.talderia.wframework.bluetooth_low_energy.BLEPeripheralsFragment
import com.talderia.wframework.bluetooth_low_energy.Peripheral
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import com.talderia.wframework.bluetooth_low_energy.register.RegisteredPeripheralRecyclerAdapter

class HomeFragment : BLEPeripheralsFragment() {

    /**
     * Replaced by a new instance on every onResume, so anything set on it must be set again there.
     */
    var registeredPeripheralAdapter: RegisteredPeripheralRecyclerAdapter? = null
    /**
     * Created by the connecting callback and dismissed by the connected and timeout callbacks;
     * null until the first connection attempt.
     */
    var progressDialog: ProgressDialog? = null
    var newsAdapter : NewsRecyclerAdapter? = null
    /**
     * Read by the timeout callback, so a timeout that arrives while paused shows no toast.
     */
    var inBackground: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun requestLocation() {
        // Permissions are requested only after the user taps the neutral button, so dismissing the
        // dialog another way requests nothing.
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(getString(R.string.loca_auth))
        builder.setNeutralButton(getString(R.string.next),
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    ActivityCompat.requestPermissions(
                        activity!!, arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ), 4
                    )
                }
            })

        builder.show()
    }

    override fun onResume() {
        super.onResume()
        inBackground = false
        // This local shadows the fragment's activity property, so every callback below uses the
        // activity captured at this resume, and their null checks test that captured value.
        val activity = this.activity
        // The dialog is built inside runOnUiThread because it is a UI object; cancelling it calls
        // disconnect(true).
        PeripheralCentralManager.instance.onPeripheralConnecting = { peripheral ->
            activity!!.runOnUiThread {
                progressDialog = ProgressDialog.show(
                    activity,
                    getString(R.string.connecting),
                    getString(R.string.connecting_message, peripheral.name),
                    true,
                    true
                ) { PeripheralCentralManager.instance.disconnect(true) }
            }
        }

        // Default connected handler: it opens DiagnosticActivity, and it is what connections use
        // until a list button replaces it.
        PeripheralCentralManager.instance.onPeripheralConnected = {
            progressDialog?.dismiss()
            if (activity != null) {
                val intent = Intent(activity, DiagnosticActivity::class.java)
                startActivity(intent)
            }
        }

        // Only the toast is posted to the UI thread; dismiss is called directly on whatever thread
        // invokes this callback.
        PeripheralCentralManager.instance.onPeripheralConnectionTimeout = {
            activity!!.runOnUiThread {
                if(!inBackground) {
                    Toast.makeText(context, getString(R.string.connexion_impossible), Toast.LENGTH_SHORT)
                        .show()
                }
            }
            progressDialog?.dismiss()
        }

        // view is non-null here because onCreateView returned the inflated layout before onResume
        // runs.
        val lRegisteredPeripheralsListView: RecyclerView = view!!.findViewById(
            R.id.registered_peripherals_list_view
        )
        val lLinearLayoutManager = LinearLayoutManager(activity)
        lLinearLayoutManager.orientation = RecyclerView.VERTICAL
        lRegisteredPeripheralsListView.layoutManager = lLinearLayoutManager
        // These ids tie the adapter to the widgets of each item in the
        // registered_peripherals_list_view_item layout.
        registeredPeripheralAdapter =
            RegisteredPeripheralRecyclerAdapter(
                R.layout.registered_peripherals_list_view_item,
                R.id.textViewName,
                R.id.textViewMAC,
                R.id.buttonConnect,
                R.id.buttonRemove,
                R.id.buttonLocate,
                R.id.buttonInterface,
                R.id.buttonTestCmds,
                R.id.buttonTestDiag,
                R.id.changeNameButton,
                R.id.editTextName,
                R.id.validerNameButton,
                R.id.resetNameButton
            )
        // Opens LocatePeripheralActivity without connecting, passing the peripheral's address
        // under "EXTRA_DEVICE_KEY".
        registeredPeripheralAdapter?.onLocateClicked = {
            val lIntent = Intent(activity, LocatePeripheralActivity::class.java)
            lIntent.putExtra(
                "EXTRA_DEVICE_KEY",
                it.address
            )
            startActivity(lIntent)
        }

        // The handler set here stays in place after this connection, so later connections also
        // open InterfaceCommandsActivity until another button replaces it or the next onResume
        // restores the default.
        registeredPeripheralAdapter?.onInterfaceClicked = {
            PeripheralCentralManager.instance.onPeripheralConnected = {
                progressDialog?.dismiss()
                if (activity != null) {
                    val intent = Intent(activity, InterfaceCommandsActivity::class.java)
                    startActivity(intent)
                }
            }
            PeripheralCentralManager.instance.connectTo(context!!, it)
        }

        registeredPeripheralAdapter?.onTestClicked = {
            PeripheralCentralManager.instance.onPeripheralConnected = {
                progressDialog?.dismiss()
                if (activity != null) {
                    val intent = Intent(activity, TestCommandsActivity::class.java)
                    startActivity(intent)
                }
            }
            activity!!.runOnUiThread {
                PeripheralCentralManager.instance.connectTo(context!!, it)
            }
        }

        registeredPeripheralAdapter?.onTest2Clicked = {
            PeripheralCentralManager.instance.onPeripheralConnected = {
                progressDialog?.dismiss()
                if (activity != null) {
                    val intent = Intent(activity, TestDiagnosticActivity::class.java)
                    startActivity(intent)
                }
            }
            PeripheralCentralManager.instance.connectTo(context!!, it)
        }

        // Branches are checked in order, so "BPUCK" followed by "B" takes the first image; a name
        // such as "XYZ" matches neither branch and leaves the ImageView unchanged.
        registeredPeripheralAdapter?.onBindItem = {
            peripheral: Peripheral, itemView: View ->
            when {
                (peripheral.name.endsWith("T") || peripheral.name.startsWith("BPUCK")) -> {
                    val imagekapsam = itemView.findViewById<ImageView>(R.id.imagekapsam)
                    imagekapsam.setImageDrawable(context!!.getDrawable(R.drawable.imagekapsam600t))
                }
                peripheral.name.endsWith("B") || peripheral.name.startsWith("Dual-SPP") -> {
                    val imagekapsam = itemView.findViewById<ImageView>(R.id.imagekapsam)
                    imagekapsam.setImageDrawable(context!!.getDrawable(R.drawable.imagekapsam600tb))
                }
            }

        }

        lRegisteredPeripheralsListView.adapter = registeredPeripheralAdapter


        // The scan button only opens ScanForPeripheralsActivity; scanning is left to that
        // activity.
        view!!.findViewById<ImageButton>(R.id.scan_for_peripherals_button).setOnClickListener(
            object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    //Switch activity
                    if (activity != null) {
                        val lIntent = Intent(activity, ScanForPeripheralsActivity::class.java)
                        startActivity(lIntent)
                    }
                }
            })
        newsAdapter?.notifyDataSetChanged()
        registeredPeripheralAdapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        // Set after super.onPause so a timeout arriving from now until the next onResume shows no
        // toast.
        inBackground = true
    }
}
