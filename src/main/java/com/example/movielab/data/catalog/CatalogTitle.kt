/*
 * Immutable record for one catalog title, with an optional rating and source identifiers.
 */
package com.example.movielab.data.catalog

data class CatalogTitle(
    val id: CatalogId,
    val title: String,
    val poster: String,
    val year: String,
    val category: String,
    val countries: List<String>,
    val genres: List<String>,
    val overview: String,
    val rating: Double?,
    val ratingSource: String = "TMDB",
    val sourceId: String = "",
    val vodId: String = ""
) {
    /**
     * Blank parts are skipped: year "2020", a blank category and countries [US] give "2020 / US".
     */
    val subtitle: String
        get() = listOf(year, category).plus(countries)
            .filter { it.isNotBlank() }
            .joinToString(" / ")
}
