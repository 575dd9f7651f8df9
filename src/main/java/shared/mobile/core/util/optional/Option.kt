package shared.mobile.core.util.optional

import shared.lib.core.util.result.Result
import shared.lib.core.util.result.errorOrNull

/**
 * A value, or none. Callers name the two cases in several ways (of, wrap /
 * empty, none): each makes the same thing. The `Nothing` overloads let an empty
 * one stand where the value's type comes from the other side of an elvis.
 */
class Option<out T> private constructor(internal val value: T?) {

    fun <R> flatMap(f: (T) -> Option<R>): Option<R> = if (value == null) empty() else f(value)

    fun <R> map(f: (T) -> R): Option<R> = if (value == null) empty() else of(f(value))

    companion object {
        fun <T> of(value: T): Option<T> = Option(value)
        fun <T> wrap(value: T): Option<T> = Option(value)

        fun <T> empty(): Option<T> = Option(null)
        @JvmName("emptyNothing") fun empty(): Option<Nothing> = Option(null)
        fun <T> none(): Option<T> = Option(null)
        @JvmName("noneNothing") fun none(): Option<Nothing> = Option(null)
    }
}

fun <T> Option<T>.orNull(): T? = value
fun <T> Option<T>.valueOrNull(): T? = orNull()
fun <T> Option<T>.errorOrNull(): T? = orNull()
fun <T> Option<T>.unwrap(): T? = orNull()
fun <T> Option<T>.or(default: T): T = orNull() ?: default
fun <T> T.toOption(): Option<T> = Option.of(this)

object ErrorMapper {
    fun <T> orNull(result: Option<T>): T? = result.orNull()
    fun <T> unwrap(result: Option<T>): T? = result.orNull()
    fun <T> toNullable(result: Option<T>): T? = result.orNull()
    fun <T> map(result: Option<T>): T? = result.orNull()
    fun <T> of(value: T): Option<T> = Option.of(value)
    fun <T> wrap(value: T): Option<T> = Option.of(value)
    fun errorOrNull(result: Result<*>): Throwable? = result.errorOrNull()
}
