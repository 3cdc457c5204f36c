/*
 * Home screen states: loading, a loaded CatalogHomeFeed, or an error message.
 */
package com.example.movielab.ui.screens.home

sealed interface HomeUiState {
    data object Loading : HomeUiState
    data class Success(val feed: CatalogHomeFeed) : HomeUiState
    data class Error(val message: String) : HomeUiState
}
