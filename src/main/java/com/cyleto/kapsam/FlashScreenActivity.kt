/*
 * Shows a splash screen that either forwards straight to HomeActivity or, on first launch, asks
 * whether to open the settings. onCreate applies the saved language before the layout is inflated.
 * onResume looks up the views, slides the logo and branches on the stored "PREMIER_LANCEMENT"
 * flag. If the flag is stored and true, the welcome text shows and home opens after 2000 ms.
 * Otherwise the choice controls appear after 500 ms. Either button stores the flag as true and
 * opens home, and "continuer" also adds the extra that makes HomeActivity start on its settings
 * fragment.
 */
package com.cyleto.kapsam

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import java.util.Timer
import java.util.TimerTask

class FlashScreenActivity : AppCompatActivity() {
    val gson = Gson()
    var continuer: Button? = null
    var ignorer: Button? = null
    var logo: ImageView? = null
    var parametrage: TextView? = null
    var bvn: TextView? = null

    /**
     * Only the two button handlers set this, always to true, just before it is saved.
     */
    var registeredPremierLancement: Boolean = false
    /**
     * Assigned in onResume, so saveRegisteredPremierLancement must not run before the first
     * resume.
     */
    var sharedPref: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so the inflated layout already uses the chosen language.
        LocalizationHelper().loadLocale(this)

        setContentView(R.layout.activity_flash_screen)
    }

    override fun onResume() {
        super.onResume()

        ignorer = findViewById<Button>(R.id.ignorerButton)
        continuer = findViewById<Button>(R.id.continuerButton)
        logo = findViewById<ImageView>(R.id.logoKapSam)
        bvn = findViewById<TextView>(R.id.bienvenue)
        parametrage = findViewById<TextView>(R.id.choixParametrage)

        val homeIntent = Intent(this, HomeActivity::class.java)

        sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // Moves the logo 300 px up over 600 ms.
        logo!!.animate().setDuration(600).translationY(-300f).withLayer()

        // A missing key and a stored false both fall through to the choice screen below.
        if (sharedPref!!.contains("PREMIER_LANCEMENT")) {
            if (sharedPref!!.getBoolean("PREMIER_LANCEMENT", false)){
                bvn!!.visibility = View.VISIBLE
                val t = Timer()
                t.schedule(object: TimerTask() {
                    override fun run() {
                        // Cancelling inside the task ends the Timer thread after this single run. The splash
                        // finishes, so back from home does not come back to it.
                        t.cancel()
                        startActivity(homeIntent)
                        finish()
                    }
                }, 2000)


                // Returning here skips the button listeners, so on a later launch the hidden
                // buttons are never wired.
                return;
            }
        }

        val t = Timer();
        t.schedule(object: TimerTask() {
            override fun run() {
                t.cancel();
                // TimerTask.run executes on the Timer's own thread, and view changes must be
                // posted to the UI thread.
                runOnUiThread {
                    bvn!!.visibility = View.VISIBLE
                    parametrage!!.visibility = View.VISIBLE
                    continuer!!.visibility = View.VISIBLE
                    ignorer!!.visibility = View.VISIBLE
                }
            }
        }, 500);


        continuer!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                registeredPremierLancement = true
                saveRegisteredPremierLancement(this@FlashScreenActivity)
                // HomeActivity compares this extra with "PARAMETRES" to pick SettingsFragment as
                // its first screen.
                homeIntent.putExtra("PARAMETRES", "PARAMETRES")
                startActivity(homeIntent)
                finish()
            }
        })

        ignorer!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                registeredPremierLancement = true
                saveRegisteredPremierLancement(this@FlashScreenActivity)
                startActivity(homeIntent)
                finish()
            }
        })
    }

    /**
     * commit writes synchronously, so the flag is stored before HomeActivity starts.
     */
    fun saveRegisteredPremierLancement(context: Context) {
        val editor = sharedPref!!.edit()
        editor.putBoolean("PREMIER_LANCEMENT", registeredPremierLancement)
        editor.commit()
    }
}
