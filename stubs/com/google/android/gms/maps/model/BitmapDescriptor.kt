// Stand-in for Google Play services' BitmapDescriptor (play-services-maps), for running under
// Robolectric: names the drawable resource a marker is drawn with.
package com.google.android.gms.maps.model

class BitmapDescriptor internal constructor(val resourceId: Int)
