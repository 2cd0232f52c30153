/*
 * Drives the app against a simulated TesterDevice under Robolectric. The first test scans, adds
 * the tester, and checks that its address is saved under PERIPHERALS and reloaded on the home
 * screen after the manager's list is cleared. The second test connects a registered tester and
 * checks that DiagnosticActivity reads its calibration. Both tests start with setUpPhone, and
 * waitUntil pumps the main looper while the app's threads answer.
 */
package com.cyleto.kapsam

import android.preference.PreferenceManager
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyleto.tester.TesterDevice
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PeripheralsTest {
    /**
     * childCount counts only the rows laid out at the moment, so this returns the visible rows,
     * not the adapter's items.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    @Test
    fun scanListsTheTesterAndAddRegistersItForTheKapsamTab() {
        // The manager is a singleton that outlives earlier tests, so it is reset before any screen
        // is built.
        setUpPhone()
        val tester = TesterDevice()
        val scan = Robolectric.buildActivity(ScanForPeripheralsActivity::class.java).setup().get()
        tester.advertise()
        val found = scan.findViewById<RecyclerView>(R.id.found_peripherals_list_view)
        // The scan answers asynchronously, so the row only appears after some turns of the looper.
        waitUntil("the tester in the scan list") { found.childCount == 1 }
        assertEquals(tester.name, rows(found)[0].findViewById<TextView>(R.id.textViewName).text)
        assertEquals(tester.address, rows(found)[0].findViewById<TextView>(R.id.textViewMAC).text)

        rows(found)[0].findViewById<Button>(R.id.buttonAdd).performClick()
        // Add takes the tester out of the found list, so the list empties once it is registered.
        waitUntil("the found list emptied") { found.childCount == 0 }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .getString("PERIPHERALS", "")!!.contains(tester.address))

        // A restart: the registered list comes back from PERIPHERALS.
        PeripheralCentralManager.instance.registeredPeripherals.clear()
        // The home screen reloads registered testers from PERIPHERALS, because the in-memory list
        // is empty at this point.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val registered = home.findViewById<RecyclerView>(R.id.registered_peripherals_list_view)
        waitUntil("the tester on the Kapsam tab") { registered.childCount == 1 }
        assertEquals(tester.address, rows(registered)[0].findViewById<TextView>(R.id.textViewMAC).text)
    }

    @Test
    fun connectOpensTheDiagnosticWhichAsksTheCalibration() {
        setUpPhone()
        val tester = TesterDevice().apply { calibration = 660 }
        register(tester)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val registered = home.findViewById<RecyclerView>(R.id.registered_peripherals_list_view)
        waitUntil("the tester on the Kapsam tab") { registered.childCount == 1 }
        rows(registered)[0].findViewById<android.view.View>(R.id.buttonConnect).performClick()
        // The peek leaves the intent queued, so the next line can take it and start
        // DiagnosticActivity with it.
        waitUntil("DiagnosticActivity") { org.robolectric.Shadows.shadowOf(home).peekNextStartedActivity()?.component?.className == DiagnosticActivity::class.java.name }
        val diag = Robolectric.buildActivity(DiagnosticActivity::class.java, org.robolectric.Shadows.shadowOf(home).nextStartedActivity).setup().get()
        // 16.129 is the coefficient before any calibration reply, so any change shows the reply
        // was handled.
        waitUntil("the calibration read") { diag.diagnostic.voltCoef != 16.129f }
        // 10241.915 / 660 ≈ 15.518 lies inside the clamp range, so the value is used without being
        // bounded.
        assertEquals(10241.915f / 660, diag.diagnostic.voltCoef, 0.001f)
    }
}
