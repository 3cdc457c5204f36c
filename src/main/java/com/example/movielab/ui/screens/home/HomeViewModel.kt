/*
 * Loads the home screen's three category sections in parallel and exposes their combined progress
 * as a single StateFlow. loadHomeFeed runs once from init and can be called again to reload. Each
 * call resets the feed and starts one child coroutine per category under a single parent job. Each
 * child merges its items, its cache flag or its error message into the shared Success state as
 * soon as it finishes.
 */
package com.example.movielab.ui.screens.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.movielab.MovieLabApp
import com.example.movielab.data.catalog.CatalogRepository
import com.example.movielab.data.model.FilterOptions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    internal val repository: CatalogRepository = MovieLabApp.instance.catalogRepository,
) : ViewModel() {
    private val state = MutableStateFlow<HomeUiState>(HomeUiState.Loading)
    val uiState: StateFlow<HomeUiState> = state.asStateFlow()
    /**
     * Parent of the per-category loaders, kept so that a reload can cancel every child from the
     * previous call at once.
     */
    private var job: Job? = null

    init { loadHomeFeed() }

    fun loadHomeFeed() {
        job?.cancel()
        // Resetting to Success before launching lets the children cast the current state to
        // Success in their updates; a Loading state at that point would make the cast throw
        // ClassCastException.
        state.value = HomeUiState.Success(CatalogHomeFeed())
        job = viewModelScope.launch {
            // Each section loads in its own coroutine and merges its result into the shared feed.
            listOf("电影", "电视剧", "动漫").forEach { category ->
                launch {
                    try {
                        val result = repository.page(FilterOptions(category = category))
                        // update retries its lambda on contention, so children that finish at the
                        // same moment cannot overwrite each other's sections.
                        state.update { current ->
                            val feed = (current as HomeUiState.Success).feed
                            // A category stays in cachedSections only while its latest result came
                            // from cache; a fresh result removes it again.
                            val updated = feed.copy(
                                cachedSections = if (result.trace?.fromCache == true) feed.cachedSections + category else feed.cachedSections - category,
                            )
                            HomeUiState.Success(
                                when (category) {
                                    "电影" -> updated.copy(pending = updated.pending - category, movies = result.items)
                                    "电视剧" -> updated.copy(pending = updated.pending - category, tvShows = result.items)
                                    else -> updated.copy(pending = updated.pending - category, animes = result.items)
                                },
                            )
                        }
                    } catch (error: CancellationException) {
                        // Rethrown so that a cancelled reload ends quietly instead of being
                        // recorded as a section error.
                        throw error
                    } catch (error: Exception) {
                        // A failed section still leaves pending and records its message, with a
                        // fallback text when the exception has none.
                        state.update { current ->
                            val feed = (current as HomeUiState.Success).feed
                            HomeUiState.Success(
                                feed.copy(
                                    pending = feed.pending - category,
                                    errors = feed.errors + (category to (error.message ?: "资料加载失败")),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}
