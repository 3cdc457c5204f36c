package com.example.movielab.ui.screens.detail

import com.example.movielab.data.model.Movie

/** Movie card LazyRow: maps a position to the key of the movie at that position. */
internal class MovieItemKey(
    private val key: (Movie) -> Any,
    private val items: List<Movie>,
) : Function1<Int, Any> {
    /**
     * The key comes from the movie, not its position in items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
