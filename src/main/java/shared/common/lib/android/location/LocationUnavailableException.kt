package shared.common.lib.android.location

/** No location could be had: permission denied, location services off, or no fix in time. */
class LocationUnavailableException : Exception("Unable to get your location")
