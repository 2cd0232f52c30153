/*
 * Checks HomeActivity's news banner against a local NewsServer, and its bottom navigation. A
 * served PNG is shown scaled in the banner and its link opens on click. Undecodable image bytes or
 * an unreachable server leave the default banner and its default link. Each tab shows its
 * fragment, with the banner visible only on the Kapsam tab, and back asks for confirmation before
 * quitting. openTab, shared with other tests, clicks a tab and waits until its fragment is in the
 * container.
 */
package com.cyleto.kapsam

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Base64
import android.view.View
import android.widget.ImageView
import com.cyleto.servers.NewsServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File

/** Clicks a tab of HomeActivity's bottom navigation and waits until its fragment shows. */
fun HomeActivity.openTab(tab: Int, fragment: Class<*>) {
    findViewById<View>(tab)!!.performClick()
    waitUntil("the ${fragment.simpleName} tab") { fragment.isInstance(supportFragmentManager.findFragmentById(R.id.fragment_container)) }
}

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    /**
     * A getter, so the preferences are looked up again after setUpPhone.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun bannerOf(home: HomeActivity) = (home.findViewById<ImageView>(R.id.news)!!.drawable as BitmapDrawable).bitmap

    @Test
    fun newsBannerShowsTheServedImageAndOpensItsLinkAndKeepsTheDefaultWhenTheServerIsDown() {
        setUpPhone()
        // A 30 by 10 all-blue PNG, served as a base64 data URI next to the link.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val news = File.createTempFile("news", ".json").apply { deleteOnExit() }
        news.writeText(JSONObject().put("link", "https://example.org/promo")
            .put("imageBase64", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)).toString())

        NewsServer("USER", "PASSWORD", news).use { server ->
            prefs.edit().putString("NEWS_SERVER", server.url).commit()
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            // The 30 by 10 image is shown as 1500 by 500, the same 3 to 1 ratio, and a pixel
            // inside it must still be blue.
            waitUntil("the served banner") { bannerOf(home).width == 1500 }
            assertEquals(500, bannerOf(home).height)
            assertEquals(Color.BLUE, bannerOf(home).getPixel(700, 250))
            home.findViewById<View>(R.id.news)!!.performClick()
            val link = shadowOf(home).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, link.action)
            assertEquals("https://example.org/promo", link.dataString)

            // Bytes that are no image (a phone's decoder gives null for them) leave the default banner.
            ShadowBitmapFactory.setAllowInvalidImageData(false)
            news.writeText(JSONObject().put("link", "https://example.org/promo")
                .put("imageBase64", "data:image/png;base64," + Base64.encodeToString("no image".toByteArray(), Base64.NO_WRAP)).toString())
            val unreadable = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            // The second request shows that this activity asked too. The looper then runs for a
            // second, so the bad image would have been applied by now if it were going to be.
            waitUntil("the news asked again") { server.served["/Api/LastNews"] == 2 }
            runMainLooperFor(1000)
            assertNotEquals(1500, bannerOf(unreadable).width)
        }

        // The stand-in is stopped: its port now refuses the connection.
        val down = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // With the server gone, the banner keeps its default size and a click opens the default
        // link.
        runMainLooperFor(1000)
        assertNotEquals(1500, bannerOf(down).width)
        down.findViewById<View>(R.id.news)!!.performClick()
        assertEquals("https://news-portal.example", shadowOf(down).nextStartedActivity.dataString)
    }

    @Test
    fun eachTabShowsItsFragmentTheBannerOnlyWithKapsamAndBackAsksToQuit() {
        setUpPhone()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val banner = home.findViewById<View>(R.id.news)!!
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeFragment)
        for ((tab, fragment) in listOf(R.id.navigation_history to HistoryFragment::class.java,
                R.id.navigation_documentation to DocumentationFragment::class.java,
                R.id.navigation_settings to SettingsFragment::class.java,
                R.id.navigation_kapsam to HomeFragment::class.java)) {
            home.openTab(tab, fragment)
            // The banner is visible exactly when the shown fragment is HomeFragment.
            assertEquals(fragment == HomeFragment::class.java, banner.visibility == View.VISIBLE)
        }

        home.onBackPressed()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(home.getString(R.string.etes_vous_certain_de_vouloir_quitter_lapplication),
            shadowOf(ask).message.toString())
        // Choosing the negative button must close the dialog and leave the activity running on the
        // same tab.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idles the main looper so the dismissal queued by the click has run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ask.isShowing)
        assertFalse(home.isFinishing)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fragment_container) is HomeFragment)
    }
}
