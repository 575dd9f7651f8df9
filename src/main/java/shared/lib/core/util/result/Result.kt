/*
 * Result holds a value, an error or neither. The companion's factories build it, and the extension
 * functions below read it. error and failure make the same error-only Result, while success() and
 * empty() make one with neither, so both unwrap and errorOrNull give null for it.
 */
package shared.lib.core.util.result

/** The outcome of a piece of work: a value, an error, or neither. */
class Result<out T> private constructor(internal val value: T?, internal val error: Throwable?) {

    companion object {
        fun <T> error(error: Throwable): Result<T> = Result(null, error)
        @JvmName("errorNothing") fun error(error: Throwable): Result<Nothing> = Result(null, error)
        fun <T> failure(error: Throwable): Result<T> = Result(null, error)
        @JvmName("failureNothing") fun failure(error: Throwable): Result<Nothing> = Result(null, error)
        fun <T> success(value: T): Result<T> = Result(value, null)
        fun <T> success(): Result<T> = Result(null, null)
        @JvmName("successNothing") fun success(): Result<Nothing> = Result(null, null)
        fun <T> empty(): Result<T> = Result(null, null)
        @JvmName("emptyNothing") fun empty(): Result<Nothing> = Result(null, null)
    }
}

fun <T> Result<T>.unwrap(): T? = value

fun Result<*>.errorOrNull(): Throwable? = error

/** Hands the error to [handler], if there is one. */
fun <R> Result<*>.use(handler: (Throwable) -> R): R? = error?.let(handler)

/**
 * Works like use but drops the handler's result and returns Unit.
 */
fun Result<*>.onFailure(handler: (Throwable) -> Any?) {
    error?.let(handler)
}
