/*
 * Scans for BLE peripherals only while the screen is in the foreground. onResume sets a new
 * FoundPeripheralRecyclerAdapter and starts the shared PeripheralCentralManager, and onPause stops
 * the manager. The layout manager is set once in onCreate, while the adapter is replaced on every
 * resume.
 */
package com.cyleto.kapsam

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talderia.wframework.bluetooth_low_energy.BLEPeripheralsActivity
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import com.talderia.wframework.bluetooth_low_energy.scan.FoundPeripheralRecyclerAdapter

/**
 * Scans while shown and lists the peripherals found; Add registers one.
 */
class ScanForPeripheralsActivity : BLEPeripheralsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_for_peripherals)
        findViewById<RecyclerView>(R.id.found_peripherals_list_view).layoutManager = LinearLayoutManager(this)
    }

    override fun onResume() {
        super.onResume()
        // The adapter installs the manager's discovery handlers, which onPause clears.
        findViewById<RecyclerView>(R.id.found_peripherals_list_view).adapter = FoundPeripheralRecyclerAdapter(
            R.layout.found_peripherals_list_view_item,
            R.id.textViewName,
            R.id.textViewMAC,
            R.id.buttonAdd
        )
        // Started after the adapter is set, so the discovery handlers are in place before any
        // result arrives.
        PeripheralCentralManager.instance.start(this, true)
    }

    override fun onPause() {
        super.onPause()
        // Stopped with the same arguments used to start it, which pairs each resume with a pause.
        PeripheralCentralManager.instance.stop(this, true)
    }
}
