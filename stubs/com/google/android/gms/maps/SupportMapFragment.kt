// Stand-in for Google Play services' SupportMapFragment (play-services-maps), for running under
// Robolectric: the real one draws through the Play services host. This fragment shows an empty view
// and hands its callers a GoogleMap stand-in (stubs/) once that view exists.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

open class SupportMapFragment : Fragment() {
    private val map = GoogleMap()
    private val waiting = mutableListOf<OnMapReadyCallback>()
    private val main = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        main.post { deliver() }
    }

    /** The callback gets the map on the main thread, once the fragment's view is made. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        waiting.add(callback)
        main.post { deliver() }
    }

    private fun deliver() {
        if (view == null) return
        val ready = waiting.toList()
        waiting.clear()
        ready.forEach { it.onMapReady(map) }
    }
}
