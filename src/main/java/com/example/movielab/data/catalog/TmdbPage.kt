/*
 * Holds one Gson-parsed page of TMDB results, where the results list may be absent.
 */
package com.example.movielab.data.catalog

import com.google.gson.annotations.SerializedName

data class TmdbPage(
    val page: Int,
    val results: List<TmdbRecord>?,
    @SerializedName("total_pages") val totalPages: Int,
    @SerializedName("total_results") val totalResults: Int,
)
