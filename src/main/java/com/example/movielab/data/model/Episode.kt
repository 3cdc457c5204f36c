/*
 * One playable episode: its id, name, playback URL and sort position (default 0).
 */
package com.example.movielab.data.model

data class Episode(
    val id: String,
    val name: String,
    val playUrl: String,
    val order: Int = 0
)
