package com.cyleto.kapsam

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyleto.kapsam.test.TestCommandsRecyclerAdapter
import com.talderia.wframework.bluetooth_low_energy.BLEPeripheralsActivity

/**
 * Lists the tester's commands; each one is sent to the connected peripheral and its decoded
 * reply is shown in the response line.
 */
class TestCommandsActivity : BLEPeripheralsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_commands)
        findViewById<RecyclerView>(R.id.test_commands_list_view).layoutManager = LinearLayoutManager(this)
    }

    override fun onResume() {
        super.onResume()
        val list = findViewById<RecyclerView>(R.id.test_commands_list_view)
        // The adapter installs the data handler, which onPause clears, so it is built on resume.
        list.adapter = TestCommandsRecyclerAdapter(
            R.layout.test_commands_list_view_item,
            R.id.textViewName,
            findViewById<TextView>(R.id.textViewResponse),
            R.id.buttonSendCommand
        )
    }
}
