/*
 * Contract for turning a raw playback address into a playable URL, or a failure.
 */
package com.example.movielab.data.source

interface PlayResolver {
    suspend fun resolve(rawUrl: String): Result<String>
}
