/*
 * Listing filter choices; category, region and year share one default string, and sorting defaults
 * to LATEST.
 */
package com.example.movielab.data.model

data class FilterOptions(
    val category: String = "全部",
    val region: String = "全部",
    val year: String = "全部",
    val sortBy: SortOption = SortOption.LATEST
)
