package shared.common.lib.android.location

/** Distances in the app's settings are in miles; location requests and fixes are in metres. */
private const val METERS_PER_MILE = 1609.344

/** This many miles in metres. */
fun Double.toMeters(): Double = this * METERS_PER_MILE

object RadiusHelper {
    /** A store's radius, in miles, in metres. */
    fun radiusMeters(miles: Double): Double = miles.toMeters()
}
