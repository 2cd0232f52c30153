// Stand-in for Google Play services' LocationServices (play-services-location), for running under
// Robolectric: hands out the fused location client stand-in of stubs/.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context)
}
