/*
 * Runs the settings tab end to end. It saves the garage name, city and English, checks the
 * INFOS_GARAGE JSON and LANGUE, then sends a generated 8×8 green PNG through the logo picker and
 * reads it back from LOGO_GARAGE as Base64. Finally it relaunches through the splash screen,
 * expecting English labels and the saved fields. Each step uses the preferences written by the
 * step before it, so the order matters.
 */
package com.cyleto.kapsam

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Base64
import android.view.View
import android.widget.EditText
import com.cyleto.kapsam.diagnostic.Garage
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    @Test
    fun savesGarageLogoAndLanguageAndEnglishShowsAfterRelaunch() {
        setUpPhone()
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putBoolean("PREMIER_LANCEMENT", true).commit()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.openTab(R.id.navigation_settings, SettingsFragment::class.java)
        // Before the language is changed, the tab labels are French.
        assertTrue(visibleTexts(home.window.decorView).containsAll(listOf("Historique", "Paramètres")))

        home.findViewById<EditText>(R.id.nomGarage)!!.setText("Garage du Centre")
        home.findViewById<EditText>(R.id.villeGarage)!!.setText("Lyon")
        home.findViewById<View>(R.id.langue_en)!!.performClick()
        home.findViewById<View>(R.id.enregistrerButton)!!.performClick()
        // INFOS_GARAGE holds a JSON array of Garage, and only its first entry is checked.
        val garage = Gson().fromJson(prefs.getString("INFOS_GARAGE", null), Array<Garage>::class.java).first()
        assertEquals("Garage du Centre", garage.nomGarage)
        assertEquals("Lyon", garage.villeGarage)
        assertEquals("en", prefs.getString("LANGUE", null))

        // A real PNG is encoded so that the saved logo can be checked by its size and pixel colour
        // after the app decodes it.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val picked = Uri.parse("content://media/external/images/media/42")
        // The bytes are registered behind the content URI, so the fragment can open them through
        // the content resolver as a picked image.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(png))
        home.findViewById<View>(R.id.choisirLogoButton)!!.performClick()
        // The click starts a picker for a result, and its intent is taken off the queue to be
        // answered below.
        val pick = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Returns RESULT_OK with the picked URI, as the system would after a pick. The logo is
        // expected in LOGO_GARAGE right after this call.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        val logo = Base64.decode(prefs.getString("LOGO_GARAGE", null), Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(logo, 0, logo.size)
        assertEquals(8, bitmap.width)
        // Width 8 and a green centre pixel show the stored image has the same size and colour as
        // the one picked.
        assertEquals(Color.GREEN, bitmap.getPixel(4, 4))

        val splash = Robolectric.buildActivity(FlashScreenActivity::class.java).setup().get()
        assertTrue(visibleTexts(splash.window.decorView).contains("Welcome"))
        // The splash screen starts HomeActivity after a delay, so the looper is pumped until that
        // intent is queued.
        waitUntil("HomeActivity after 2 s") { shadowOf(splash).peekNextStartedActivity() != null }
        // Building HomeActivity from the splash intent stands for the relaunch, and its labels
        // must now be English.
        val again = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        assertTrue(visibleTexts(again.window.decorView).containsAll(listOf("History", "Settings")))
        again.openTab(R.id.navigation_settings, SettingsFragment::class.java)
        assertTrue(visibleTexts(again.window.decorView).containsAll(listOf("Garage du Centre", "Lyon", "Save")))
    }
}
