/*
 * Pairs one media type with the request parameters built for it.
 */
package com.example.movielab.data.catalog

data class TmdbQuery(
    val mediaType: CatalogMediaType,
    val params: Map<String, String>,
)
