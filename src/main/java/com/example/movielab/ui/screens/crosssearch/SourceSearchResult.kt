/*
 * Holds one source's search state and its movie list; count is derived from that list, so it
 * always matches results.
 */
package com.example.movielab.ui.screens.crosssearch

import com.example.movielab.data.model.Movie
import com.example.movielab.data.model.SourceItem

data class SourceSearchResult(
    val source: SourceItem,
    val isSearching: Boolean = false,
    val isError: Boolean = false,
    val isTimeout: Boolean = false,
    val errorMessage: String? = null,
    val results: List<Movie> = emptyList()
) {
    val count: Int get() = results.size
}
