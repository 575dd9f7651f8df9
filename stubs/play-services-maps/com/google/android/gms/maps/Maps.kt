// Stand-in for Google Play services' maps (play-services-maps), whose map needs the Google Play
// services app that these machines lack. Compiled with the tests, ahead of the real classes, so that
// under the tests and the start command a map fragment calls back with a map that keeps what the
// app sets on it (markers, camera, settings, listeners) and draws nothing. The app itself compiles
// against the real library. Only what the app uses is here, with the real classes' signatures.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

/** A map fragment whose map is ready at once: [getMapAsync] calls back on the main thread. */
class SupportMapFragment : Fragment() {

    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

/** A map that keeps its markers, camera, settings and listeners; the taps a user makes are [tapMap] and [tapInfoWindow]. */
class GoogleMap internal constructor() {

    private val markerList = mutableListOf<Marker>()
    val markers: List<Marker> get() = markerList
    var cameraPosition = CameraPosition.Builder().build()
        private set
    val uiSettings = UiSettings()
    var mapType = MAP_TYPE_NORMAL
    var isBuildingsEnabled = false
    private var indoorEnabled = true
    var isTrafficEnabled = false
    private var onMapClickListener: OnMapClickListener? = null
    private var onInfoWindowClickListener: OnInfoWindowClickListener? = null

    fun isIndoorEnabled() = indoorEnabled

    fun setIndoorEnabled(enabled: Boolean): Boolean {
        indoorEnabled = enabled
        return true
    }

    fun addMarker(options: MarkerOptions): Marker = Marker(options) { markerList.remove(it) }.also { markerList += it }

    fun clear() = markerList.clear()

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.moveFrom(cameraPosition)
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        onMapClickListener = listener
    }

    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) {
        onInfoWindowClickListener = listener
    }

    /** Nothing is drawn, so the map has loaded by the time it is ready. */
    fun setOnMapLoadedCallback(callback: OnMapLoadedCallback?) {
        callback?.onMapLoaded()
    }

    fun tapMap(point: LatLng) {
        onMapClickListener?.onMapClick(point)
    }

    fun tapInfoWindow(marker: Marker) {
        onInfoWindowClickListener?.onInfoWindowClick(marker)
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    fun interface OnInfoWindowClickListener {
        fun onInfoWindowClick(marker: Marker)
    }

    fun interface OnMapLoadedCallback {
        fun onMapLoaded()
    }

    companion object {
        const val MAP_TYPE_NONE = 0
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_TERRAIN = 3
        const val MAP_TYPE_HYBRID = 4
    }
}

class UiSettings internal constructor() {
    var isZoomControlsEnabled = true
    var isMyLocationButtonEnabled = true
    var isCompassEnabled = true
    var isMapToolbarEnabled = true
    var isRotateGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isZoomGesturesEnabled = true

    fun setAllGesturesEnabled(enabled: Boolean) {
        isRotateGesturesEnabled = enabled
        isScrollGesturesEnabled = enabled
        isTiltGesturesEnabled = enabled
        isZoomGesturesEnabled = enabled
    }
}

/** A move of the camera, from where it is to where it goes. */
class CameraUpdate internal constructor(internal val moveFrom: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) =
        CameraUpdate { CameraPosition(latLng, zoom, it.tilt, it.bearing) }
}
