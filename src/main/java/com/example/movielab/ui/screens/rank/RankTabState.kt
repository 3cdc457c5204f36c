/*
 * Holds one ranking tab's movies, loading flag, error text and whether it loaded successfully.
 */
package com.example.movielab.ui.screens.rank

import com.example.movielab.data.model.Movie

data class RankTabState(
    val movies: List<Movie> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val hasLoaded: Boolean = false
)
