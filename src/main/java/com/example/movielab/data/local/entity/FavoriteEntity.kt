/*
 * Keeps a favorited movie as one row of the favorites table, keyed by movieId, and converts
 * between that row and the Movie model.
 */
package com.example.movielab.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.example.movielab.data.model.Movie

@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val movieId: String,
    val title: String,
    val poster: String,
    val rating: Double,
    val year: String,
    val region: String,
    val category: String,
    val sourceId: String,
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * The timestamp is not carried over into the Movie.
     */
    fun toMovie(): Movie = Movie(
        id = movieId, title = title, poster = poster, rating = rating, 
        year = year, region = region, category = category, sourceId = sourceId
    )
    companion object {
        // The timestamp is not copied from the Movie, so it defaults to the moment this conversion
        // runs.
        fun fromMovie(movie: Movie): FavoriteEntity = FavoriteEntity(
            movieId = movie.id, title = movie.title, poster = movie.poster, 
            rating = movie.rating, year = movie.year, region = movie.region, 
            category = movie.category, sourceId = movie.sourceId
        )
    }
}
