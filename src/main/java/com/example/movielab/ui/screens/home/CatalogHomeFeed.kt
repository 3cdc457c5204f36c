/*
 * Holds three catalog section lists plus per-section loading, error and cache state, and derives
 * banners, recommendations and a combined error message.
 */
package com.example.movielab.ui.screens.home

import com.example.movielab.data.catalog.CatalogTitle

data class CatalogHomeFeed(
    val movies: List<CatalogTitle> = emptyList(),
    val tvShows: List<CatalogTitle> = emptyList(),
    val animes: List<CatalogTitle> = emptyList(),
    val pending: Set<String> = setOf("电影", "电视剧", "动漫"),
    val errors: Map<String, String> = emptyMap(),
    val cachedSections: Set<String> = emptySet()
) {
    val banners: List<CatalogTitle>
        get() = movies.take(5)

    /**
     * With 20 movies, banners take indices 0–4 and recommendations take 5–12. With 6 movies, only
     * the sixth is recommended.
     */
    val recommendations: List<CatalogTitle>
        get() = movies.drop(5).take(8)

    /**
     * Null when errors is empty; otherwise there is one line per section.
     */
    val errorMessage: String?
        get() = errors.entries
            .joinToString(separator = "\n") { (section, message) -> "$section：$message" }
            .takeIf { it.isNotBlank() }
}
