/*
 * Backs the filter screen. Paging, refreshing, retrying and filter changes go to a CatalogPager
 * bound to viewModelScope, and its uiState is exposed unchanged. The view model loads the category
 * list into its own StateFlow when it is created. Retrying also reloads the categories.
 */
package com.example.movielab.ui.screens.filter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.movielab.MovieLabApp
import com.example.movielab.data.catalog.CatalogPageState
import com.example.movielab.data.catalog.CatalogPager
import com.example.movielab.data.catalog.CatalogRepository
import com.example.movielab.data.model.FilterOptions

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * By default the repository is read from MovieLabApp.instance.
 */
class FilterViewModel(private val repository: CatalogRepository = MovieLabApp.instance.catalogRepository) : ViewModel() {
    private val pager = CatalogPager(repository, viewModelScope)

    val uiState: StateFlow<CatalogPageState> = pager.uiState
    /**
     * The list holds one entry until the repository returns the categories.
     */
    private val _categories = MutableStateFlow(listOf("全部"))
    val categories: StateFlow<List<String>> = _categories.asStateFlow()

    init {
        loadCategories()
    }

    private fun loadCategories() {
        viewModelScope.launch {
            try {
                // Any failure other than cancellation is ignored, so the current list stays.
                _categories.value = repository.categories()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
    }

    fun loadMovies(isRefresh: Boolean = false) {
        // When isRefresh is true the pager refreshes; otherwise it loads the next page.
        if (isRefresh) pager.refresh() else pager.next()
    }

    fun retry() {
        pager.retry()
        loadCategories()
    }

    fun continueSearch() {
        // Unlike loadMovies, this passes true to pager.next.
        pager.next(true)
    }

    fun updateFilter(newFilter: FilterOptions) {
        // The new filter goes only to the pager; this view model keeps no copy.
        pager.updateFilter(newFilter)
    }
}
