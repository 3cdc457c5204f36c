/*
 * Exposes a CatalogPager's paging state to the library screen and forwards each user action to the
 * pager unchanged.
 */
package com.example.movielab.ui.screens.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.movielab.MovieLabApp
import com.example.movielab.data.catalog.CatalogPageState
import com.example.movielab.data.catalog.CatalogPager
import com.example.movielab.data.catalog.CatalogRepository
import com.example.movielab.data.model.FilterOptions
import kotlinx.coroutines.flow.StateFlow

class LibraryViewModel(
    repository: CatalogRepository = MovieLabApp.instance.catalogRepository,
) : ViewModel() {
    /**
     * The pager runs in viewModelScope, so its loads are cancelled when this ViewModel is cleared.
     */
    private val pager = CatalogPager(repository, viewModelScope)
    val uiState: StateFlow<CatalogPageState> = pager.uiState

    fun loadNextPage() {
        pager.next()
    }

    fun refresh() {
        pager.refresh()
    }

    fun retry() {
        pager.retry()
    }

    fun continueSearch() {
        // Same call as loadNextPage, but with the flag set to true.
        pager.next(true)
    }

    fun updateFilter(filter: FilterOptions) {
        pager.updateFilter(filter)
    }
}
