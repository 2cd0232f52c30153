/*
 * Hosts the main screen, which has a bottom navigation bar, a fragment container and a news banner
 * above it. onCreate wires the banner to newsUrl. It then starts a background thread that fetches
 * the latest news as JSON and replaces the banner's link and image. Finally it picks the first
 * fragment from the "PARAMETRES" extra. replaceFragment is the one path for changing fragments,
 * and it shows the banner only with HomeFragment. onResume and onPause keep inBackground up to
 * date and set up Bluetooth LE. Back asks for confirmation, then quits through
 * QuitApplicationActivity.
 */
package com.cyleto.kapsam

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.talderia.wframework.bluetooth_low_energy.BLEBackgroundService
import com.talderia.wframework.bluetooth_low_energy.IPauseResumeActivity
import com.talderia.wframework.bluetooth_low_energy.PeripheralCentralManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONObject

class HomeActivity : AppCompatActivity(), IPauseResumeActivity {
    /**
     * Required by IPauseResumeActivity. It is true from onPause until the next onResume.
     */
    override var inBackground: Boolean = false
    var news : ImageView? = null
    /**
     * The fetch thread replaces this with the server's "link" field. A click opens it only when it
     * is not empty.
     */
    var newsUrl : String = "https://news-portal.example";

    /**
     * Returning true marks the tapped item as selected. An unknown id returns false and leaves the
     * selection unchanged.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener
    {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when(item.itemId)
            {
                R.id.navigation_kapsam -> {
                    replaceFragment(HomeFragment());
                    return true
                }
                R.id.navigation_history -> {
                    replaceFragment(HistoryFragment());
                    return true
                }
                R.id.navigation_documentation -> {

                    replaceFragment(DocumentationFragment());
                    return true
                }
                R.id.navigation_settings -> {
                    replaceFragment(SettingsFragment());
                    return true
                }
            }
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home);
        news = findViewById<ImageView>(R.id.news)
        // findViewById returns null when the layout has no view with this id.
        if(news != null)
        {
            news!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if(newsUrl != "") {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setData(Uri.parse(newsUrl))
                        startActivity(intent)
                    }
                }
            })
        }
        // Network calls are not allowed on the main thread, so the fetch runs on its own thread.
        // Any failure only prints a stack trace and keeps the default banner and link.
        Thread {
            try
            {
                // The base address comes from the "NEWS_SERVER" preference, or the built-in
                // default, with "/Api/LastNews" appended to it.
                val url = URL(android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString("NEWS_SERVER", "https://news-server.example") + "/Api/LastNews")
                val connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "GET"
                connection.doInput = true
                // NO_WRAP keeps the encoded credentials on one line, because a line break would
                // corrupt the header value.
                val encodedString = Base64
                    .encode("USER:PASSWORD".toByteArray(), Base64.NO_WRAP)
                val encodedAuth = encodedString.toString(Charsets.UTF_8)
                connection.addRequestProperty("Authorization", "Basic $encodedAuth")

                connection.connect();
                // For an error status, HttpURLConnection throws here, and the outer catch handles
                // it.
                val response = connection.inputStream;

                try {
                    val rd = BufferedReader(
                        InputStreamReader(response, Charset.forName("UTF-8"))
                    )
                    val sb = StringBuilder()
                    var cp: Int
                    // Reads one char at a time until read returns -1 at the end of the stream.
                    while (rd.read().also { cp = it } != -1) {
                        sb.append(cp.toChar())
                    }
                    // Expects an object with "link" and "imageBase64". A missing key throws, and
                    // the inner catch handles it. newsUrl is already changed if only the image
                    // field fails.
                    val json = JSONObject(sb.toString())
                    newsUrl = json.getString("link")
                    val image = json.getString("imageBase64")
                    // Only the png and jpg data-URI prefixes are stripped. Any other prefix
                    // reaches the decoder unchanged.
                    val bytes = Base64.decode(image
                        .replace("data:image/png;base64,", "")
                        .replace("data:image/jpg;base64,", ""),Base64.DEFAULT
                    )
                    // Decoding and display happen on the UI thread. The image is stretched to
                    // 1500x500 whatever its aspect ratio. Bytes the decoder cannot read leave the default banner.
                    runOnUiThread({
                        val b = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runOnUiThread
                        val scaled = Bitmap.createScaledBitmap(b, 1500, 500, true);
                        news?.setImageBitmap(scaled);
                    });
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Runs whether or not parsing succeeded, so the response stream is always
                    // closed.
                    response.close()
                }
            }
            catch (ex: Exception)
            {
                ex.printStackTrace();
            }

        }.start();

        // The listener is registered before the loop below, so performClick on the settings item
        // goes through it.
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        val gotoFragment = this.intent.getStringExtra("PARAMETRES")
        // Relies on the menu view being the first child of BottomNavigationView.
        val menuView = findViewById<BottomNavigationView>(R.id.navigation).getChildAt(0) as BottomNavigationMenuView;
        for (i in 0 until menuView.childCount)
        {
            val itemView = menuView.getChildAt(i) as BottomNavigationItemView

            // setShifting(false) keeps every item's label visible. Items start unchecked until a
            // click selects one.
            itemView.setShifting(false)
            itemView.setChecked(false)

            // The click highlights the settings item and makes the listener replace the fragment
            // with SettingsFragment.
            if (itemView.id == R.id.navigation_settings && gotoFragment == "PARAMETRES") {
                itemView.performClick()
            }
        }
        // With the extra, SettingsFragment is placed again after the click above. Without it,
        // HomeFragment is shown.
        if(gotoFragment == "PARAMETRES")
        {
            this.replaceFragment(SettingsFragment());
        }
        else
        {
            this.replaceFragment(HomeFragment());
        }
    }

    override fun onResume() {
        super.onResume();
        inBackground = false;

        // Runs on every resume, before the background service is started.
        PeripheralCentralManager.instance.init(this);
        PeripheralCentralManager.instance.disconnect(true);

        // The service starts only when Google Play services are available. Disabled location only
        // adds a warning, and the service still starts.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            if(BLEBackgroundService.isLocationEnabled(this)) {
                startService(Intent(this, BLEBackgroundService::class.java));
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.vous_devez_avoir_la_localisation_activee),
                    Toast.LENGTH_LONG
                ).show();

                startService(Intent(this, BLEBackgroundService::class.java));
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.vous_devez_avoir_les_google_services),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    override fun onPause() {
        // The flag is set before super.onPause.
        inBackground = true;
        super.onPause();
    }

    /**
     * Each change is added to the back stack, but onBackPressed is overridden, so the back key
     * never pops these entries.
     */
    fun replaceFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()

        transaction.replace(R.id.fragment_container, fragment)

        transaction.addToBackStack(null)
        transaction.commit()

        if(fragment is HomeFragment)
        {
            news?.visibility = View.VISIBLE;
        }
        else
        {
            news?.visibility = View.GONE;
        }
    }

    /**
     * Back always asks before quitting, and "Non" just closes the dialog.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.etes_vous_certain_de_vouloir_quitter_lapplication))
            .setCancelable(false)
            .setPositiveButton("Oui",
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface,
                                         i: Int) {
                        // code pour fermer/quitter l'application
                        val intent = Intent(
                            this@HomeActivity,
                            QuitApplicationActivity::class.java
                        )
                        // Clears the existing task so that QuitApplicationActivity, which finishes
                        // at once, is its only activity. System.exit then ends the process.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        finish()
                        System.exit(0)
                    }
                })
            .setNegativeButton("Non", null)
            .show()
    }
}
