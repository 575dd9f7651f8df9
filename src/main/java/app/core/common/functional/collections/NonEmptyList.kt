package app.core.common.functional.collections

/** A list with at least one element. */
class NonEmptyList<out T> private constructor(elements: List<T>) : List<T> by elements {
    companion object {
        fun <T> of(first: T, vararg rest: T): NonEmptyList<T> = NonEmptyList(listOf(first) + rest)
    }
}
