// Stand-in for the model classes of Google Play services' maps (play-services-maps): positions,
// camera positions and markers as plain values. See ../Maps.kt.
package com.google.android.gms.maps.model

/**
 * Kept as given; real LatLng clamps latitude to -90..90 and wraps longitude into -180..180.
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

/**
 * Takes any tilt; real CameraPosition throws outside 0..90.
 */
class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float, @JvmField val tilt: Float, @JvmField val bearing: Float) {

    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f
        private var tilt = 0f
        private var bearing = 0f

        fun target(location: LatLng) = apply { target = location }
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun tilt(tilt: Float) = apply { this.tilt = tilt }
        fun bearing(bearing: Float) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }
}

class MarkerOptions {
    private var position: LatLng? = null
    private var title: String? = null
    private var snippet: String? = null

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun getPosition() = position
    fun getTitle() = title
    fun getSnippet() = snippet
}

/** A marker on a map; [remove] takes it off. */
class Marker internal constructor(options: MarkerOptions, private val onRemove: (Marker) -> Unit) {
    var position: LatLng = options.getPosition()!!
    var title: String? = options.getTitle()
    var snippet: String? = options.getSnippet()
    var tag: Any? = null

    fun remove() = onRemove(this)
}
