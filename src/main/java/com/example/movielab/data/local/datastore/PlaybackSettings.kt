/*
 * Immutable playback preferences. Any field not supplied takes the default shown.
 */
package com.example.movielab.data.local.datastore

data class PlaybackSettings(
    val hardwareAcceleration: Boolean = true,
    val defaultQuality: String = "1080P",
    val autoSkipIntroOutro: Boolean = false,
    val backgroundPlay: Boolean = false
)
