package com.example.movielab.ui.screens.crosssearch

/**
 * Results keyed by String, stamped with when they were stored; private, so usable only in this
 * file.
 */
private data class CrossSearchCacheEntry(
    val timestamp: Long,
    val results: Map<String, SourceSearchResult>
)
