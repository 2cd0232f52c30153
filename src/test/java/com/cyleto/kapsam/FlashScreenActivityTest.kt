/*
 * Follows FlashScreenActivity across two launches. On the first, it shows the continue and ignore
 * buttons; continue records the first launch in preferences, finishes the splash and opens
 * HomeActivity on its settings tab. On a later launch no choice is shown, and HomeActivity opens
 * on its own without the PARAMETRES extra.
 */
package com.cyleto.kapsam

import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlashScreenActivityTest {
    @Test
    fun firstLaunchAsksThenContinuerOpensSettingsAndLaterLaunchesGoHome() {
        setUpPhone()
        val splash = Robolectric.buildActivity(FlashScreenActivity::class.java).setup().get()
        val continuer = splash.findViewById<Button>(R.id.continuerButton)
        waitUntil("the first-run choice") { continuer.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, splash.findViewById<Button>(R.id.ignorerButton).visibility)

        continuer.performClick()
        val home = shadowOf(splash).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(splash.isFinishing)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            .getBoolean("PREMIER_LANCEMENT", false))
        // Building HomeActivity from the intent the splash started checks that this intent leads
        // to the settings fragment.
        val homeActivity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
        assertTrue(homeActivity.supportFragmentManager.findFragmentById(R.id.fragment_container) is SettingsFragment)

        // Cleared so that the next started activity seen belongs to the second launch.
        shadowOf(splash).clearNextStartedActivities()
        val again = Robolectric.buildActivity(FlashScreenActivity::class.java).setup().get()
        // The second launch starts HomeActivity by itself after a delay, without any click.
        waitUntil("HomeActivity after 2 s") { shadowOf(again).peekNextStartedActivity() != null }
        val next = shadowOf(again).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assertNull(next.getStringExtra("PARAMETRES"))
        assertTrue(again.isFinishing)
        assertTrue(again.findViewById<Button>(R.id.continuerButton).visibility != View.VISIBLE)
    }
}
