/*
 * Searches one page of a provider and returns its items, turning a failed result, a thrown
 * exception or a missing page into an empty list.
 */
package com.example.movielab.data.repository

import com.example.movielab.data.model.Movie
import com.example.movielab.data.source.SourceProvider

internal suspend fun fetchSearchItems(
    provider: SourceProvider,
    keyword: String,
    page: Int
): List<Movie> = runCatching { provider.search(keyword, page).getOrNull()?.items.orEmpty() }.getOrDefault(emptyList())
