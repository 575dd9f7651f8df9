package shared.common.core.data.errors

/** An error with nothing known about it: what stands in for a missing throwable. */
class UnknownError : Throwable()
