// Stand-in for Google Play services' CameraUpdateFactory (play-services-maps), for running under
// Robolectric: the real one needs the Play services host to be initialized.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate(latLng, zoom)
}
