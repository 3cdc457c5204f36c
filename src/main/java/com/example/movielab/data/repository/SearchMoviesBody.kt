/*
 * Searches movies by keyword, either through the default provider in demo mode or by querying
 * every active provider and merging the results. Outside demo mode, first-page results are read
 * from and written to searchMemoryCache, keyed by the trimmed keyword. Merged results are
 * de-duplicated, ranked by how well the title matches, and returned as a single page with no
 * further pages.
 */
package com.example.movielab.data.repository

import com.example.movielab.data.local.datastore.AppDataMode
import com.example.movielab.data.model.Movie
import com.example.movielab.data.model.PageResult
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun MovieRepository.searchMoviesBody(keyword: String, page: Int): Result<PageResult<Movie>> {
    val normalizedKeyword = keyword.trim()
    if (normalizedKeyword.isBlank()) {
        // A blank or whitespace-only keyword returns an empty successful page rather than a
        // failure.
        return Result.success(PageResult(emptyList(), page, 0, 0, false))
    }
    // 演示模式：直接使用默认站源搜索
    if (getCurrentDataMode() == AppDataMode.DEMO) {
        return sourceManager.defaultProvider.search(normalizedKeyword, page)
    }
    // Only page 1 reads the cache; an entry younger than SEARCH_CACHE_DURATION_MS is returned as
    // one page whose total equals its size.
    if (page == 1) {
        val cached = searchMemoryCache[normalizedKeyword]
        val now = System.currentTimeMillis()
        if (cached != null && now - cached.timestamp < SEARCH_CACHE_DURATION_MS) {
            return Result.success(
                PageResult(
                    items = cached.results,
                    page = 1,
                    pageCount = 1,
                    total = cached.results.size,
                    hasMore = false
                )
            )
        }
    }
    val activeProviders = sourceManager.getActiveProviders()
    if (activeProviders.isEmpty()) {
        // 没有启用的站源时直接返回失败
        return Result.failure(IllegalStateException("没有启用的站源，请先在站源管理中开启站源"))
    }
    val requestSemaphore = Semaphore(5)
    // The 10-second cap counts from the start for every provider, including the wait for a permit
    // (permits queue after five). A provider still running then adds an empty list, and the
    // results already returned are kept.
    val mergedResults = coroutineScope {
        activeProviders.map { provider ->
            async {
                withTimeoutOrNull(10_000L) {
                    requestSemaphore.withPermit {
                        // A fetch running past 4.5 seconds yields null, which becomes an empty
                        // list, so one slow provider cannot fail the whole search.
                        withTimeoutOrNull(4_500L) {
                            fetchSearchItems(
                                provider = provider,
                                keyword = normalizedKeyword,
                                page = page
                            )
                        }.orEmpty()
                    }
                }.orEmpty()
            }
        }.awaitAll().flatten()
    }
    // distinctBy keeps the first item for each id in provider order, and the stable sort puts
    // exact title matches first, then titles containing the keyword, with ties keeping that order.
    val finalResults = mergedResults
        .distinctBy { it.id }
        .sortedWith(
            compareByDescending<Movie> { it.title.trim().equals(normalizedKeyword, ignoreCase = true) }
                .thenByDescending { it.title.contains(normalizedKeyword, ignoreCase = true) }
        )
    // Empty results are not cached, so the next search queries the providers again.
    if (page == 1 && finalResults.isNotEmpty()) {
        searchMemoryCache[normalizedKeyword] = MovieRepository.SearchCacheEntry(
            timestamp = System.currentTimeMillis(),
            results = finalResults
        )
    }
    return Result.success(
        PageResult(
            items = finalResults,
            page = page,
            pageCount = if (finalResults.isNotEmpty()) 1 else 0,
            total = finalResults.size,
            hasMore = false
        )
    )
}
