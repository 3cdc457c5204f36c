/*
 * Keeps the movie detail screen's state as a StateFlow that starts at Loading and moves to Success
 * or Error after each load. loadMovieDetail records the requested id, reads the stored favorite
 * flag, fetches the detail and then checks that the id is still current before publishing.
 * selectSource, selectEpisode and toggleFavorite act only while the state is Success, and each
 * replaces it with a modified copy.
 */
package com.example.movielab.ui.screens.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.movielab.MovieLabApp
import com.example.movielab.data.repository.MovieRepository
import com.example.movielab.data.repository.UserHistoryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MovieDetailViewModel(
    private val movieRepository: MovieRepository = MovieLabApp.instance.movieRepository,
    private val userHistoryRepository: UserHistoryRepository = MovieLabApp.instance.userHistoryRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow<DetailUiState>(DetailUiState.Loading)
    val uiState: StateFlow<DetailUiState> = _uiState.asStateFlow()

    /**
     * Id of the latest requested load. A load whose id no longer matches when its fetch completes
     * publishes nothing, so a slow earlier request cannot overwrite a newer one.
     */
    private var currentMovieId: String = ""

    fun loadMovieDetail(movieId: String, sourceId: String = "") {
        currentMovieId = movieId
        // Switching to Loading drops any previous Success, so source and episode selections start
        // again at 0 for each load.
        _uiState.value = DetailUiState.Loading

        viewModelScope.launch {
            // Wait for the stored favorite flag instead of reading a placeholder value
            val isFavorite = userHistoryRepository.isFavoriteFlow(movieId)
                .firstOrNull() ?: false

            // getOrThrow turns a failed Result into an exception, so repository failures and
            // thrown errors both end in Error. A load for a movie that is no longer current is
            // dropped.
            runCatching {
                movieRepository.getMovieDetail(movieId, sourceId).getOrThrow()
            }.also { if (movieId != currentMovieId) return@launch }
                .onSuccess { detail ->
                    _uiState.value = DetailUiState.Success(
                        detail = detail,
                        isFavorite = isFavorite,
                        selectedSourceIndex = 0,
                        selectedEpisodeIndex = 0,
                    )
                }
                .onFailure { e ->
                    _uiState.value = DetailUiState.Error(
                        e.localizedMessage ?: "加载影片详情失败",
                    )
                }
        }
    }

    /**
     * Picking a source also resets the episode. For example, episode 3 under source 0 becomes
     * episode 0 under source 1. The index is stored without a range check.
     */
    fun selectSource(index: Int) {
        val current = _uiState.value
        if (current is DetailUiState.Success) {
            _uiState.value = current.copy(selectedSourceIndex = index, selectedEpisodeIndex = 0)
        }
    }

    /**
     * Keeps the current source and changes only the episode index, without a range check.
     */
    fun selectEpisode(index: Int) {
        val current = _uiState.value
        if (current is DetailUiState.Success) {
            _uiState.value = current.copy(selectedEpisodeIndex = index)
        }
    }

    /**
     * Uses the movie from the state at call time. The repository returns the new favorite flag,
     * and that flag is then written into whatever Success state is current.
     */
    fun toggleFavorite() {
        val current = _uiState.value
        if (current is DetailUiState.Success) {
            viewModelScope.launch {
                val movie = current.detail.movie
                val newState = userHistoryRepository.toggleFavorite(movie)
                // The latest state is copied, so a selection made meanwhile is kept.
                _uiState.update { if (it is DetailUiState.Success) it.copy(isFavorite = newState) else it }
            }
        }
    }
}
