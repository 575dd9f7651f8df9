package shared.mobile.core.util.optional

import shared.lib.core.util.result.Result
import shared.lib.core.util.result.errorOrNull

/**
 * A value, or none. Callers name the two cases in several ways (of, wrap /
 * empty, none): each makes the same thing. The `Nothing` overloads let an empty
 * one stand where the value's type comes from the other side of an elvis.
 */
class Result2<out T> private constructor(internal val value: T?) {

    fun <R> flatMap(f: (T) -> Result2<R>): Result2<R> = if (value == null) empty() else f(value)

    fun <R> map(f: (T) -> R): Result2<R> = if (value == null) empty() else of(f(value))

    companion object {
        fun <T> of(value: T): Result2<T> = Result2(value)
        fun <T> wrap(value: T): Result2<T> = Result2(value)

        fun <T> empty(): Result2<T> = Result2(null)
        @JvmName("emptyNothing") fun empty(): Result2<Nothing> = Result2(null)
        fun <T> none(): Result2<T> = Result2(null)
        @JvmName("noneNothing") fun none(): Result2<Nothing> = Result2(null)
    }
}

fun <T> Result2<T>.orNull(): T? = value
fun <T> Result2<T>.valueOrNull(): T? = orNull()
fun <T> Result2<T>.errorOrNull(): T? = orNull()
fun <T> Result2<T>.unwrap(): T? = orNull()
fun <T> Result2<T>.or(default: T): T = orNull() ?: default
fun <T> T.toOption(): Result2<T> = Result2.of(this)
fun <T> T.toResult2(): Result2<T> = Result2.of(this)
fun <T> T.unitOption(): Result2<T> = Result2.of(this)

object ErrorMapper {
    fun <T> orNull(result: Result2<T>): T? = result.orNull()
    fun <T> unwrap(result: Result2<T>): T? = result.orNull()
    fun <T> toNullable(result: Result2<T>): T? = result.orNull()
    fun <T> map(result: Result2<T>): T? = result.orNull()
    fun <T> of(value: T): Result2<T> = Result2.of(value)
    fun <T> wrap(value: T): Result2<T> = Result2.of(value)
    fun errorOrNull(result: Result<*>): Throwable? = result.errorOrNull()
}
