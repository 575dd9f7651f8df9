package shared.common.lib.android.location

/**
 * A screen that gets the device location through its [locationMixin]. Fragments cast their
 * activity to it, so there is this one interface.
 */
interface LocationAware {
    val locationMixin: LocationMixin
}
