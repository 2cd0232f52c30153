// Stand-in for Google Play services' CameraUpdate (play-services-maps), for running under
// Robolectric: the camera move itself, a target point and a zoom level.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)
