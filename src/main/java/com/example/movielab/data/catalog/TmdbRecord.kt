/*
 * Holds one Gson-parsed TMDB result item, with both title/name and release/first-air date fields
 * because queries cover movies and TV.
 */
package com.example.movielab.data.catalog

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-argument constructor exists and missing JSON numbers stay
 * at 0.
 */
data class TmdbRecord(
    val id: Int = 0,
    val title: String? = null,
    val name: String? = null,
    @SerializedName("poster_path") val posterPath: String? = null,
    @SerializedName("release_date") val releaseDate: String? = null,
    @SerializedName("first_air_date") val firstAirDate: String? = null,
    @SerializedName("genre_ids") val genreIds: List<Int>? = null,
    @SerializedName("origin_country") val originCountry: List<String>? = null,
    val overview: String? = null,
    @SerializedName("vote_average") val voteAverage: Double = 0.0,
    @SerializedName("vote_count") val voteCount: Int = 0,
)
