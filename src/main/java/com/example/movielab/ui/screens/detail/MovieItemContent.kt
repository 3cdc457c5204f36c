package com.example.movielab.ui.screens.detail

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.movielab.data.model.Movie
import com.example.movielab.ui.components.MoviePosterCard

/** Movie card LazyRow: renders one movie card for the given position. */
internal class MovieItemContent(
    private val movies: List<Movie>,
    private val onNavigateToDetail: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, itemIndex: Int) {
        // itemIndex indexes movies directly and must be below its size, or this throws.
        val movie = movies[itemIndex]
        MoviePosterCard(
            movie = movie,
            modifier = Modifier
                .width(110.dp)
                .height(160.dp),
            onClick = { onNavigateToDetail(movie.id) },
        )
    }
}
