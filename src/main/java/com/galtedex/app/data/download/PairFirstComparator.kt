/*
 * Orders pairs by their Long first element alone, ignoring the second element.
 */
package com.galtedex.app.data.download

internal class PairFirstComparator<T> : Comparator<Pair<Long, T>> {
    override fun compare(a: Pair<Long, T>, b: Pair<Long, T>): Int = compareValues(a.first, b.first)
}
