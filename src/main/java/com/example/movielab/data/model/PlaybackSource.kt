/*
 * Groups a source's episodes under its id and display name.
 */
package com.example.movielab.data.model

data class PlaybackSource(
    val id: String,
    val name: String,
    val episodes: List<Episode>
)
