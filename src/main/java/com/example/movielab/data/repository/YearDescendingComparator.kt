/*
 * Orders Movie elements by descending year value; elements must be Movie.
 */
package com.example.movielab.data.repository

import com.example.movielab.data.model.Movie

class YearDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Movie).year, (a as Movie).year)
}
