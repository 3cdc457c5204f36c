package com.example.movielab.ui.screens.crosssearch

import com.example.movielab.data.model.Movie
import com.example.movielab.data.model.SourceItem

internal class PlayMovie(private val onSelectMovieForPlay: (String, String, String) -> Unit, private val movie: Movie, private val currentSelectedSource: SourceItem?) : () -> Unit {
    override fun invoke() {
        // Falls back to the selected source when the movie carries no source id
        val sourceId = movie.sourceId.ifBlank { currentSelectedSource?.id ?: "" }
        // Arguments go as source id, movie id, title; the callback runs even when neither a movie
        // nor a selected source supplies an id.
        onSelectMovieForPlay(sourceId, movie.id, movie.title)
    }
}
