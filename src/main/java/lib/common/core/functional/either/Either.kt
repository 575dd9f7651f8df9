package lib.common.core.functional.either

/** One of two values: a Left or a Right. */
sealed class Either<out L, out R> {
    data class Left<out L>(val value: L) : Either<L, Nothing>()
    data class Right<out R>(val value: R) : Either<Nothing, R>()

    fun <C> fold(fnL: (L) -> C, fnR: (R) -> C): C = when (this) {
        is Left -> fnL(value)
        is Right -> fnR(value)
    }

    /** Goes on with [f] from a Right; a Left stays as it is. */
    fun <L2, R2> flatMap(f: (R) -> Either<L2, R2>): Either<L2, R2> = when (this) {
        is Left -> @Suppress("UNCHECKED_CAST") (this as Either<L2, R2>)
        is Right -> f(value)
    }

    companion object {
        fun <L> left(value: L): Either<L, Nothing> = Left(value)
        fun <R> right(value: R): Either<Nothing, R> = Right(value)
    }
}

fun unitRight(): Either<Nothing, Unit> = Either.Right(Unit)
