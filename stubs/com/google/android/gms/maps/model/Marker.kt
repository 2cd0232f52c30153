// Stand-in for Google Play services' Marker (play-services-maps), for running under Robolectric:
// a marker added to the GoogleMap stand-in, with its position, title and icon.
package com.google.android.gms.maps.model

class Marker internal constructor(val position: LatLng, val title: String?, val icon: BitmapDescriptor?)
