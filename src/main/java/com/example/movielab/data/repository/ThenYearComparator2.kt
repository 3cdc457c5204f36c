/*
 * Defers to the primary comparator; when it returns 0, the larger year value of the two Movie
 * elements comes first.
 */
package com.example.movielab.data.repository

import com.example.movielab.data.model.Movie

class ThenYearComparator2<T>(
    private val primary: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val cmp = primary.compare(a, b)
        if (cmp != 0) return cmp
        return compareValues((b as Movie).year, (a as Movie).year)
    }
}
