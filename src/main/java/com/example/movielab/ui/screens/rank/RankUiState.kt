/*
 * Tracks the selected category with a state per category; the getters expose the selected tab's
 * fields.
 */
package com.example.movielab.ui.screens.rank

import com.example.movielab.data.model.Movie

data class RankUiState(
    val selectedCategory: String = "高分总榜",
    val tabs: Map<String, RankTabState> = emptyMap()
) {
    val currentTabState: RankTabState
        get() = tabs[selectedCategory] ?: RankTabState()

    val currentMovies: List<Movie>
        get() = currentTabState.movies

    val isLoading: Boolean
        get() = currentTabState.isLoading

    val errorMessage: String?
        get() = currentTabState.errorMessage
}
