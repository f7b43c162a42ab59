/*
 * Adds an index-aware all check that stops at the first failing element and returns true for empty
 * input.
 */
package app.calrinix.rest

public fun <T> Iterable<T>.allIndexed(predicate: (index: Int, T) -> Boolean): Boolean {
    if (this is Collection && isEmpty()) return true
    forEachIndexed { index, element -> if (!predicate(index, element)) return false }
    return true
}
