package com.example.movielab.ui.screens.crosssearch

/**
 * Results keyed by String, stamped with when they were stored.
 */
internal data class CrossSearchCacheEntry(
    val timestamp: Long,
    val results: Map<String, SourceSearchResult>
)
