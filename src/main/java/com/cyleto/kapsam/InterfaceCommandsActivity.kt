/*
 * Hosts InterfaceCommandsFragment in a BLEPeripheralsActivity subclass. It hides the options menu
 * and sends back to HomeActivity.
 */
package com.cyleto.kapsam

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.talderia.wframework.bluetooth_low_energy.BLEPeripheralsActivity

class InterfaceCommandsActivity : BLEPeripheralsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interface);

        // A recreated activity keeps the fragment its fragment manager restored.
        if (savedInstanceState == null) replaceFragment();
    }

    override fun onResume() {
        super.onResume();

    }

    /**
     * Returning false means no options menu is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The settings action is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Always returns a new instance, whatever the state.
     */
    private fun getFragmentForStep() : Fragment{
        return InterfaceCommandsFragment();
    }

    fun replaceFragment() {
        val fragment = getFragmentForStep();
        val transaction = supportFragmentManager.beginTransaction()

        transaction.replace(R.id.fragment_container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Neither super nor finish is called, so this activity stays on the stack under the new
     * HomeActivity.
     */
    override fun onBackPressed() {
        val intent = Intent(this@InterfaceCommandsActivity, HomeActivity::class.java)
        startActivity(intent)
    }
}
