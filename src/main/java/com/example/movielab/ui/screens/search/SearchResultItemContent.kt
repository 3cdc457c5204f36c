/*
 * Draws one lazy-grid cell from a movie list as a full-width poster card, 160dp tall.
 */
package com.example.movielab.ui.screens.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.movielab.data.model.Movie
import com.example.movielab.ui.components.MoviePosterCard

// Renders one search result as a poster card that opens the movie's detail by title.
internal class SearchResultItemContent(val items: List<Movie>, val onNavigateToDetail: (String) -> Unit) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must fall within items, and items must be the same list the grid was built
        // from, otherwise this lookup throws.
        val movie = items[index]
        // The click lambda captures this cell's own movie, so a tap reports that card's title.
        MoviePosterCard(
            movie = movie,
            modifier = Modifier.fillMaxWidth().height(160.dp),
            onClick = { onNavigateToDetail(movie.title) },
        )
    }
}
