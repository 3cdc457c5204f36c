/*
 * Loads catalog pages from a CatalogRepository into a StateFlow, beginning with page 1 on
 * construction. next appends the following page, refresh and updateFilter reload from page 1, and
 * retry repeats the last failed request. Each request bumps a generation counter and cancels the
 * previous job, so only the newest request writes results or errors.
 */
package com.example.movielab.data.catalog

import com.example.movielab.data.model.FilterOptions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CatalogPager(private val repository: CatalogRepository, private val scope: CoroutineScope) {
    private val state = MutableStateFlow(CatalogPageState())
    val uiState = state.asStateFlow()
    private var job: Job? = null
    private var generation = 0
    /**
     * These hold the page and mode of the latest failed request, which retry reuses.
     */
    private var failedPage = 1
    private var failedReplace = true
    init { request(1, true) }

    fun next(manual: Boolean = false) {
        val current = state.value
        // The trace can pause automatic loading; a manual call ignores that pause.
        val paused = !manual && current.trace?.pauseAutoLoad == true
        if (!current.isLoading && current.hasMore && current.errorMessage == null && !paused) request(current.currentPage + 1, false)
    }
    fun refresh() { request(1, true, refreshCache = true) }
    fun retry() { if (!state.value.isLoading) request(failedPage, failedReplace, refreshCache = true) }

    fun updateFilter(filter: FilterOptions) {
        if (filter == state.value.filterOptions) return
        generation++
        job?.cancel()
        // The reset must come first, because request reads the filter from the current state.
        state.value = CatalogPageState(filterOptions = filter)
        request(1, true)
    }

    private fun request(page: Int, replace: Boolean, refreshCache: Boolean = false) {
        val id = ++generation
        job?.cancel()
        val current = state.value
        state.value = current.copy(isLoading = true, isRefreshing = replace, errorMessage = null)
        job = scope.launch {
            try {
                val result = repository.page(current.filterOptions, page, refreshCache)
                // Drop results of a request that a newer one has replaced
                if (id != generation) return@launch
                // Replace keeps only the new items; otherwise they append, and distinctBy keeps
                // the first copy of each key.
                val combined = if (replace) result.items else current.movies + result.items
                state.value = current.copy(movies = combined.distinctBy { it.id.key }, currentPage = result.page, pageCount = result.pageCount, total = result.total, isLoading = false, isRefreshing = false, hasMore = result.hasMore, errorMessage = null, trace = result.trace)
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                if (id == generation) { failedPage = page; failedReplace = replace; state.value = current.copy(isLoading = false, isRefreshing = false, errorMessage = error.message ?: "影视资料加载失败") }
            }
        }
    }
}
