// Stand-in for Google Play services' GoogleApiAvailability (play-services-base), for running under
// Robolectric: the Play services host program is not on these machines, and the stand-ins of stubs/
// take its place, so the host the app asks about is present.
package com.google.android.gms.common

import android.content.Context

class GoogleApiAvailability private constructor() {
    /** The stand-ins answer in place of the host program, so it is there: SUCCESS. */
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    companion object {
        private val shared = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = shared
    }
}
