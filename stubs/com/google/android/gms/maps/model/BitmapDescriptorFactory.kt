// Stand-in for Google Play services' BitmapDescriptorFactory (play-services-maps), for running
// under Robolectric: the real one needs the Play services host to be initialized.
package com.google.android.gms.maps.model

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(resourceId)
}
