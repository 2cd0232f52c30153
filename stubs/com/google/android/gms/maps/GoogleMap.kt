// Stand-in for Google Play services' GoogleMap (play-services-maps), for running under Robolectric:
// a map that draws nothing and records the markers added and the camera moves.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {
    val markers = mutableListOf<Marker>()
    val cameraMoves = mutableListOf<CameraUpdate>()

    fun addMarker(options: MarkerOptions): Marker =
        Marker(options.position, options.title, options.icon).also { markers.add(it) }

    fun animateCamera(update: CameraUpdate) {
        cameraMoves.add(update)
    }
}
