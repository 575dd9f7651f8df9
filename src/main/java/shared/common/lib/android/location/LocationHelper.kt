package shared.common.lib.android.location

import android.content.Context
import android.content.Intent
import android.location.Location
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import shared.lib.core.util.result.Result
import shared.mobile.core.util.optional.Option

/**
 * The location as screens ask for it. "Optional" forms always emit, an empty Option/Result when
 * there is no location; "required" forms fail with [LocationUnavailableException] (Single,
 * Observable) or complete empty (Maybe).
 */
object LocationHelper {

    fun onActivityResult(host: LocationAware, requestCode: Int, resultCode: Int, data: Intent?) =
        host.locationMixin.onActivityResult(requestCode, resultCode, data)

    fun onRequestPermissionsResult(host: LocationAware, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        host.locationMixin.onRequestPermissionsResult(requestCode, permissions, grantResults)

    /** Emits `true` once if a location provider is on now, else completes empty. */
    fun locationServicesEnabledStream(context: Context): Observable<Boolean> =
        Observable.fromCallable { context.locationEnabled() }.filter { it }

    /** The location; fails with [LocationUnavailableException] without one. */
    fun currentLocation(host: LocationAware): Observable<Location> =
        host.locationMixin.location().orUnavailable().toObservable()

    /** The location, or an empty Option. */
    fun currentLocationOption(host: LocationAware): Observable<Option<Location>> = optionalLocation(host).toObservable()

    /** The location, or an empty Option. */
    fun optionalLocation(host: LocationAware): Maybe<Option<Location>> =
        host.locationMixin.location().map { Option.of(it) }.defaultIfEmpty(Option.empty<Location>())

    /** The location; completes empty without one. */
    fun requireLocation(host: LocationAware): Maybe<Location> = host.locationMixin.location()

    /** A new fix at least as accurate as [accuracyMeters], within [timeoutSeconds]; empty otherwise. */
    fun requestLocation(host: LocationAware, accuracyMeters: Float, timeoutSeconds: Long): Maybe<Location> =
        host.locationMixin.freshLocation(accuracyMeters, timeoutSeconds)
}

private fun Maybe<Location>.orUnavailable(): Single<Location> = switchIfEmpty(Single.error(LocationUnavailableException()))

/** The location, or an empty Result. */
fun LocationAware.askLocationMaybe(): Maybe<Result<Location?>> =
    locationMixin.location().map { Result.success<Location?>(it) }.defaultIfEmpty(Result.empty<Location?>())

/** The location, or an empty Option. */
fun LocationAware.requestLocation(): Maybe<Option<Location>> = LocationHelper.optionalLocation(this)

/** Emits once the permission is held and location services are on (opening their settings if off); empty if not. */
fun LocationAware.ensureLocationEnabled(): Maybe<Unit> = locationMixin.enabled()

/** The location; fails with [LocationUnavailableException] without one. */
fun LocationAware.fetchCurrentLocation(): Single<Location> = locationMixin.location().orUnavailable()

/** A new fix; fails with [LocationUnavailableException] without one. */
fun LocationAware.fetchLocation(): Observable<Location> = locationMixin.freshLocation().orUnavailable().toObservable()

/** The location without asking for the permission; fails with [LocationUnavailableException] without one. */
fun Context.observeLocation(): Single<Location> = locationFix().orUnavailable()
