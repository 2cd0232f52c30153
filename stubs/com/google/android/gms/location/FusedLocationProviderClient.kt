// Stand-in for Google Play services' FusedLocationProviderClient (play-services-location), for
// running under Robolectric: without the Play services host there is no fused provider, so the
// request is handed on to Android's LocationManager (Robolectric's ShadowLocationManager can
// simulate fixes) and each fix reaches the caller's LocationCallback as a LocationResult.
package com.google.android.gms.location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FusedLocationProviderClient(private val context: Context) {
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /**
     * The provider follows the request's priority: high accuracy takes the GPS, no power only
     * listens (passive), the others take the network. Fixes come no faster than the request's
     * fastest interval and smallest displacement, on the given looper (the caller's when null).
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void?> {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = when (request.priority) {
            LocationRequest.PRIORITY_HIGH_ACCURACY -> LocationManager.GPS_PROVIDER
            LocationRequest.PRIORITY_NO_POWER -> LocationManager.PASSIVE_PROVIDER
            else -> LocationManager.NETWORK_PROVIDER
        }
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult.create(listOf(location))) }
        listeners[callback] = listener
        val done = TaskCompletionSource<Void?>()
        try {
            manager.requestLocationUpdates(provider, request.fastestInterval, request.smallestDisplacement,
                listener, looper ?: Looper.myLooper() ?: throw IllegalStateException("no looper on this thread"))
            done.setResult(null)
        } catch (e: RuntimeException) {
            done.setException(e)
        }
        return done.task
    }

    /** Stops the fixes requested for this callback. */
    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(it) }
        return TaskCompletionSource<Void?>().apply { setResult(null) }.task
    }
}
