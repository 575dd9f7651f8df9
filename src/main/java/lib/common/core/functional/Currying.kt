/*
 * Turns a two-argument function into a chain of one-argument functions.
 */
package lib.common.core.functional

object Currying {
    /**
     * Example: curried(f)(1)(2) calls f(1, 2).
     */
    fun <A, B, C> curried(f: (A, B) -> C): (A) -> (B) -> C = { a -> { b -> f(a, b) } }
}
