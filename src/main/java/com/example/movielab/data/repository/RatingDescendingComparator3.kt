/*
 * Puts the higher-rated Movie first by swapping operands in compareValues.
 */
package com.example.movielab.data.repository

import com.example.movielab.data.model.Movie

class RatingDescendingComparator3<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Movie).rating, (a as Movie).rating)
}
