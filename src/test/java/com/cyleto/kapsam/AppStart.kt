package com.cyleto.kapsam

import android.app.Activity
import android.content.Intent
import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric (README): launches the manifest's launcher activity as the
 * phone's launcher would, answers the first-run choice with Ignorer, and prints each screen.
 * Kept out of the normal test run (surefire excludes AppStart*).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        visibleTexts(activity.window.decorView).forEach { println("   $it") }
    }

    @Test
    fun start() {
        setUpPhone()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val splash = Robolectric.buildActivity(activityClass, launch).setup().get()
        show(splash)
        val ignorer = splash.findViewById<Button>(R.id.ignorerButton)
        waitUntil("the first-run choice") { ignorer.isShown }
        show(splash)
        ignorer.performClick()
        val next: Intent = shadowOf(splash).nextStartedActivity
        val home = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        waitUntil("the home screen") { home.findViewById<android.view.View>(R.id.fragment_container).isShown }
        show(home)
    }
}
