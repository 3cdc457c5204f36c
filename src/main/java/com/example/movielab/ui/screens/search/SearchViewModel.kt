package com.example.movielab.ui.screens.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.movielab.MovieLabApp
import com.example.movielab.data.repository.MovieRepository
import com.example.movielab.data.repository.UserHistoryRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 搜索 ViewModel：通过 MovieRepository 搜索启用站源，并记录搜索历史。
 */
class SearchViewModel(
    private val movieRepository: MovieRepository = MovieLabApp.instance.movieRepository,
    private val userHistoryRepository: UserHistoryRepository = MovieLabApp.instance.userHistoryRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    // 搜索历史关键词
    val searchKeywords: StateFlow<List<String>> = userHistoryRepository.getSearchKeywordsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun updateQuery(query: String) {
        _uiState.update { it.copy(query = query) }
    }

    fun search(keyword: String = _uiState.value.query) {
        if (keyword.isBlank()) return
        _uiState.update { it.copy(query = keyword, isSearching = true, hasSearched = true, errorMessage = null) }
        viewModelScope.launch {
            userHistoryRepository.addSearchKeyword(keyword)
            movieRepository.searchMovies(keyword).fold(
                onSuccess = { page ->
                    _uiState.update { it.copy(results = page.items, isSearching = false) }
                },
                onFailure = { e ->
                    _uiState.update { it.copy(results = emptyList(), isSearching = false, errorMessage = e.message ?: "搜索失败") }
                }
            )
        }
    }

    /**
     * 清空输入并回到搜索历史。
     */
    fun clearQuery() {
        _uiState.value = SearchUiState()
    }

    fun deleteKeyword(keyword: String) {
        viewModelScope.launch { userHistoryRepository.deleteSearchKeyword(keyword) }
    }

    fun clearHistory() {
        viewModelScope.launch { userHistoryRepository.clearSearchHistory() }
    }
}
