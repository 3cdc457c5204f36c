/*
 * Fetches ranking lists per category through the repository and publishes them as one RankUiState
 * StateFlow, with a separate state for each tab. Switching to a tab that loaded successfully only
 * changes the selection. Otherwise a fetch runs: the tab is marked as loading first, then gets its
 * movies or an error when the fetch finishes.
 */
package com.example.movielab.ui.screens.rank

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.movielab.MovieLabApp
import com.example.movielab.data.repository.MovieRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RankViewModel(
    private val movieRepository: MovieRepository = MovieLabApp.instance.movieRepository
) : ViewModel() {

    // 存储排行榜列表
    private val _uiState = MutableStateFlow(RankUiState())
    val uiState: StateFlow<RankUiState> = _uiState.asStateFlow()

    init {
        // 初始化时默认加载高分总榜
        loadRankList("高分总榜")
    }
    // 切换排行榜
    fun switchTab(category: String) {
        val currentTabState = _uiState.value.tabs[category]
        if (currentTabState?.hasLoaded == true) {
            _uiState.value = _uiState.value.copy(selectedCategory = category)
        } else {
            loadRankList(category)
        }
    }

    // 加载榜单
    fun loadRankList(category: String, forceRefresh: Boolean = false) {
        val currentTabs = _uiState.value.tabs.toMutableMap()
        val currentTabState = currentTabs[category] ?: RankTabState()
        currentTabs[category] = currentTabState.copy(isLoading = true, errorMessage = null)
        // The selection changes right away, so the screen shows this tab's loading state while the
        // fetch runs.
        _uiState.value = _uiState.value.copy(selectedCategory = category, tabs = currentTabs)
        viewModelScope.launch {
            runCatching {
                movieRepository.getTopRatedMovies(category)
            }.onSuccess { movies ->
                val updatedTabs = _uiState.value.tabs.toMutableMap()
                updatedTabs[category] = RankTabState(movies = movies, isLoading = false, hasLoaded = true)
                _uiState.value = _uiState.value.copy(tabs = updatedTabs)
            }.onFailure { throwable ->
                val updatedTabs = _uiState.value.tabs.toMutableMap()
                // Builds on the state from before the load, so movies from an earlier success stay
                // while the error shows; hasLoaded false makes the next switch retry.
                updatedTabs[category] = currentTabState.copy(
                    isLoading = false,
                    errorMessage = throwable.localizedMessage ?: "排行榜加载失败",
                    hasLoaded = false
                )
                _uiState.value = _uiState.value.copy(tabs = updatedTabs)
            }
        }
    }
}
