/*
 * Models the detail screen as exactly one of three states: loading, an error carrying a message,
 * or loaded content.
 */
package com.example.movielab.ui.screens.detail

import com.example.movielab.data.model.MovieDetail

sealed interface DetailUiState {
    object Loading : DetailUiState
    data class Error(val message: String) : DetailUiState
    /**
     * Both selection indexes default to zero when not given.
     */
    data class Success(
        val detail: MovieDetail,
        val isFavorite: Boolean,
        val selectedSourceIndex: Int = 0,
        val selectedEpisodeIndex: Int = 0
    ) : DetailUiState
}
