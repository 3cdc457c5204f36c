package com.example.movielab.ui.screens.detail

import com.example.movielab.data.model.Movie

/** Movie card LazyRow: default content type, always null. */
internal object MovieItemNullContentType : Function1<Movie, Any?> {
    /**
     * Ignores the movie, so every card shares one content type.
     */
    override fun invoke(item: Movie): Any? = null
}
