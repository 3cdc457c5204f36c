/*
 * An immutable snapshot of the search screen; its defaults describe the state before any query,
 * with no results and no error.
 */
package com.example.movielab.ui.screens.search

import com.example.movielab.data.model.Movie

data class SearchUiState(
    val query: String = "",
    val results: List<Movie> = emptyList(),
    val isSearching: Boolean = false,
    val hasSearched: Boolean = false,
    val errorMessage: String? = null,
)
