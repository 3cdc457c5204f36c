package com.example.movielab.ui.screens.detail

import com.example.movielab.data.model.Movie

/** Movie card LazyRow: maps a position to the content type of the movie at that position. */
internal class MovieItemContentType(
    private val contentType: (Movie) -> Any?,
    private val items: List<Movie>,
) : Function1<Int, Any?> {
    /**
     * index must be below items.size, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
