/*
 * Exercises the home screen's rows of registered testers and the screens those rows open, using
 * simulated TesterDevice instances. Each test starts from setUpPhone and registers its testers
 * directly. Screens are built through open, which records their controllers so that leave can
 * pause, stop and destroy them after the test. homeRows waits until the list shows one row per
 * registered peripheral before any row is touched. The interface and test-command screens need
 * connect first, and the assertions read back what the tester received and its input values.
 */
package com.cyleto.kapsam

import android.app.AlertDialog
import android.app.ProgressDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.cyleto.tester.TesterDevice
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 5 (registered testers on the Kapsam tab), 11 (interface commands) and 12 (test commands). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "+h2000dp") // a tall phone: every row of the lists is laid out
class TesterScreensTest {
    /**
     * The singleton shared by the app and the helpers; setUpPhone empties it before each test.
     */
    private val manager = PeripheralCentralManager.instance
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so each test gets an empty manager, granted permissions and
     * Bluetooth on.
     */
    @Before
    fun phone() = setUpPhone()

    /** The screens opened, closed at the end as a user leaving them does (their timers stop). */
    private val opened = mutableListOf<ActivityController<*>>()
    /**
     * The controller is recorded before setup, so a screen whose setup fails is still torn down by
     * leave.
     */
    private fun <T : android.app.Activity> open(c: Class<T>): T = Robolectric.buildActivity(c).also { opened.add(it) }.setup().get()

    @After
    fun leave() {
        // Destroying each screen stops its timers, so they cannot post into the next test.
        opened.forEach { it.pause().stop().destroy() }
    }

    /**
     * Rows are read only once their count matches the manager's list, so index 0 and 1 refer to
     * registered testers.
     */
    private fun homeRows(): Pair<HomeActivity, RecyclerView> {
        val home = open(HomeActivity::class.java)
        val list = home.findViewById<RecyclerView>(R.id.registered_peripherals_list_view)
        waitUntil("the rows") { list.childCount == manager.registeredPeripherals.size }
        return home to list
    }

    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Compares the resource id the drawable was built from rather than its pixels.
     */
    private fun ImageView.resId() = shadowOf(drawable).createdFromResId

    @Test
    fun kapsamTabRenamesResetsRemovesAndShowsImageAndDebugButtons() {
        register(TesterDevice("KAPSAM-600T"))
        // The second tester's B name and its own address make its row differ in image and in
        // showing Connect.
        register(TesterDevice("KAPSAM-600B", "00:11:22:33:44:55"))
        val (_, list) = homeRows()
        val row = list.getChildAt(0)
        val other = list.getChildAt(1)
        assertEquals(R.drawable.imagekapsam600t, row.findViewById<ImageView>(R.id.imagekapsam).resId())
        assertEquals(R.drawable.imagekapsam600tb, other.findViewById<ImageView>(R.id.imagekapsam).resId())
        assertTrue(row.findViewById<View>(R.id.buttonConnect).isShown)
        // Only the 600T row shows a visible Connect button.
        assertFalse(other.findViewById<View>(R.id.buttonConnect).isShown)

        // A new name is stored under the tester's original name as the key.
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        row.click(R.id.changeNameButton)
        row.findViewById<EditText>(R.id.editTextName).setText("Atelier")
        row.click(R.id.validerNameButton)
        assertEquals("Atelier", row.text(R.id.textViewName))
        assertEquals("Atelier", prefs.getString("KAPSAM-600T", null))
        row.click(R.id.changeNameButton)
        // An empty name is ignored, so the earlier name stays both on screen and in the
        // preferences.
        row.findViewById<EditText>(R.id.editTextName).setText("")
        row.click(R.id.validerNameButton)
        assertEquals("Atelier", row.text(R.id.textViewName))
        assertEquals("Atelier", prefs.getString("KAPSAM-600T", null))
        // Reset shows the advertised name again and removes the key altogether.
        row.click(R.id.resetNameButton)
        assertEquals("KAPSAM-600T", row.text(R.id.textViewName))
        assertFalse(prefs.contains("KAPSAM-600T"))

        val debug = row.findViewById<View>(R.id.buttonTestCmds)
        // Nine taps on the name are not enough, and the tenth tap reveals the debug button.
        repeat(9) { row.click(R.id.textViewName) }
        assertFalse(debug.isShown)
        row.click(R.id.textViewName)
        assertTrue(debug.isShown)

        other.click(R.id.buttonRemove)
        // The negative button cancels the removal, so both testers stay registered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(2, manager.registeredPeripherals.size)
        other.click(R.id.buttonRemove)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The confirmation names the tester that is about to be removed.
        assertTrue(shadowOf(dialog).message.contains("KAPSAM-600B"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the row removed") { list.childCount == 1 }
        // The removal is also written back to PERIPHERALS.
        assertFalse(prefs.getString("PERIPHERALS", "")!!.contains("00:11:22:33:44:55"))
    }

    @Test
    fun rowButtonsOpenTheirScreensOnceConnectedAndAMuteTesterTimesOutWithoutStoppingSaves() {
        val first = register(TesterDevice())
        // connectable = false makes this tester never answer a connect, which drives the timeout
        // case below.
        register(TesterDevice("KAPSAM-600B", "34:81:F4:00:00:02").apply { connectable = false })
        val (home, list) = homeRows()
        val row = list.getChildAt(0)
        // Ten taps on the name reveal the debug buttons, so all three screen buttons can be
        // clicked.
        repeat(10) { row.click(R.id.textViewName) }
        for ((button, screen) in listOf(R.id.buttonInterface to InterfaceCommandsActivity::class.java,
                R.id.buttonTestCmds to TestCommandsActivity::class.java, R.id.buttonTestDiag to TestDiagnosticActivity::class.java)) {
            row.click(button)
            // nextStartedActivity removes each intent it returns, so each loop turn only sees the
            // start of its own screen.
            waitUntil(screen.simpleName) { shadowOf(home).nextStartedActivity?.component?.className == screen.name }
        }

        list.getChildAt(1).click(R.id.buttonConnect)
        // Connecting shows a progress dialog while the manager waits for the tester.
        val progress = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(progress.isShowing)
        // Gives the mute tester up to 20 s for the connexion_impossible toast.
        waitUntil("the timeout toast", 20000) { ShadowToast.getTextOfLatestToast() == home.getString(R.string.connexion_impossible) }
        waitUntil("the progress dialog closed") { !progress.isShowing }
        // After the failed connection, no screen is started.
        assertTrue(shadowOf(home).nextStartedActivity == null)

        // the timed-out tester stays registered; removing the other one is still saved
        list.getChildAt(0).click(R.id.buttonRemove)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the row removed") { list.childCount == 1 }
        // The first tester's address must no longer appear in the saved list.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getString("PERIPHERALS", "")!!.contains(first.address))
    }

    @Test
    fun interfaceShowsTheTesterLightsAndSendsItsButtons() {
        // The test expects bits 0, 5 and 8 to show red lit, orange blinking and booster checked.
        val tester = TesterDevice().apply { ledBits = 1L or (1L shl 5) or (1L shl 8) }
        register(tester)
        connect(tester)
        val screen = open(InterfaceCommandsActivity::class.java)
        val red = screen.findViewById<ImageView>(R.id.voyantRouge)
        val green = screen.findViewById<ImageView>(R.id.voyantVert)
        val orangeBlink = screen.findViewById<ImageView>(R.id.voyantOrangeBlink)
        val booster = screen.findViewById<AppCompatCheckBox>(R.id.voyantModeBooster)
        val polarity = screen.findViewById<AppCompatCheckBox>(R.id.voyantInversionPolarite)
        waitUntil("red lit, orange blinking") { red.resId() == R.drawable.checkbox_red && orangeBlink.visibility == View.VISIBLE }
        opened.last().pause().resume() // the screen turned off and on: the blink goes on
        // Each blink phase is given up to 5 s, once to go off and once to come back on.
        waitUntil("orange off", 5000) { orangeBlink.visibility == View.INVISIBLE }
        waitUntil("orange on", 5000) { orangeBlink.visibility == View.VISIBLE }
        // These are the first two commands the tester receives after the screen opens.
        assertEquals(listOf("@M;0000;", "@O;"), tester.received.take(2))
        assertEquals(0L, tester.mode)
        assertTrue(booster.isChecked)
        assertFalse(polarity.isChecked)
        // With this light state, On/Off sets input 2 to 0, while in the later state it sets 0x3C
        // (60).
        screen.findViewById<View>(R.id.btnOnOff).performClick()
        waitUntil("@I;0002;0000;") { tester.inputs[2] == 0L }
        // Test Power sets input 1 to 0x1E, which is 30.
        screen.findViewById<View>(R.id.btnTestPower).performClick()
        waitUntil("@I;0001;001E;") { tester.inputs[1] == 0x1EL }

        // The lights change while the screen is open, and the screen must follow them without any
        // user action.
        tester.ledBits = 4L or (1L shl 9)
        waitUntil("green lit, polarity") { green.resId() == R.drawable.checkbox_green && polarity.isChecked }
        assertEquals(R.drawable.circle_checkbox_notselected, red.resId())
        assertFalse(booster.isChecked)
        assertEquals(View.INVISIBLE, orangeBlink.visibility)
        screen.findViewById<View>(R.id.btnOnOff).performClick()
        waitUntil("@I;0002;003C;") { tester.inputs[2] == 0x3CL }

        screen.onBackPressed()
        // Back starts HomeActivity explicitly.
        assertEquals(HomeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Turned (recreated), the screen keeps its one fragment.
        assertEquals(1, (opened.last().recreate().get() as InterfaceCommandsActivity).supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun testCommandsListsTheCommandsAndShowsTheDecodedReply() {
        val tester = TesterDevice()
        register(tester)
        connect(tester)
        val screen = open(TestCommandsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.test_commands_list_view)
        val response = screen.findViewById<TextView>(R.id.textViewResponse)
        // All 21 commands are laid out only because the tall qualifier gives the list room for
        // every row.
        waitUntil("the 21 commands") { list.childCount == 21 }
        val rows = (0 until 21).map { list.getChildAt(it) }
        assertEquals("DEMANDE TENSION MAX BATTERIE", rows[0].text(R.id.textViewName))
        assertEquals("RAZ COMMUTATION", rows[20].text(R.id.textViewName))
        // Clicks the command's send button and waits until the response no longer starts with
        // "Commande", which the test treats as the reply.
        fun send(name: String): String {
            rows.first { it.text(R.id.textViewName) == name }.click(R.id.buttonSendCommand)
            waitUntil("the reply to $name") { !response.text.startsWith("Commande") }
            return response.text.toString()
        }

        val volts = send("DEMANDE TENSION BATTERIE")
        assertTrue(volts, volts.startsWith("@B; -> "))
        // The pondere value in the decoded reply must match the tester's resting voltage within
        // 0.01.
        assertEquals(tester.restVolts, Regex("pondere:([0-9.]+)").find(volts)!!.groupValues[1].toDouble(), 0.01)
        // A good reply gets a green background.
        assertEquals(Color.GREEN, (response.background as ColorDrawable).color)
        val inputs = send("FORCE ENTREE ON/OFF")
        // The reply to the inputs command carries 3 and 60 as decimal fields, with 60 last.
        assertTrue(inputs, inputs.contains("decimal:3 ") && inputs.endsWith("decimal:60"))

        // With badCrc set, the same command is reported as "Mauvais CRC" on a yellow background.
        tester.badCrc = true
        val bad = send("DEMANDE TENSION BATTERIE")
        assertTrue(bad, bad.contains("Mauvais CRC"))
        assertEquals(Color.YELLOW, (response.background as ColorDrawable).color)
    }
}
