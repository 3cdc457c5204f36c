/*
 * Describes a video source: identity, health checks, and suspend calls for categories, paged
 * listings, details, play lines and search, each returning a Result. The two health checks default
 * to each other, so a source supplies one and the other is derived from it.
 */
package com.example.movielab.data.source

import com.example.movielab.data.model.FilterOptions
import com.example.movielab.data.model.Movie
import com.example.movielab.data.model.MovieCategory
import com.example.movielab.data.model.MovieDetail
import com.example.movielab.data.model.PageResult
import com.example.movielab.data.model.PlaybackSource
import com.example.movielab.data.model.SourceStatus

interface SourceProvider {
    val sourceId: String
    val sourceName: String

    // Implementations override at least one of testConnection / testSourceDetailed;
    // the defaults are defined in terms of each other.
    suspend fun testConnection(): Result<Long> {
        // Only OK counts as success; any other status becomes a failure carrying the message, or
        // the status display name when the message is null.
        val res = testSourceDetailed()
        return if (res.status == SourceStatus.OK) {
            Result.success(res.responseTimeMs)
        } else {
            Result.failure(Exception(res.message ?: res.status.displayName))
        }
    }

    suspend fun testSourceDetailed(): SourceTestResult {
        // Measured wall-clock time is only reported on failure; on success the Long that
        // testConnection returned is used, e.g. it returns 120 while 130 ms elapsed gives
        // responseTimeMs 120.
        val startTime = System.currentTimeMillis()
        val res = testConnection()
        val timeMs = System.currentTimeMillis() - startTime
        return if (res.isSuccess) {
            SourceTestResult(
                status = SourceStatus.OK,
                responseTimeMs = res.getOrDefault(timeMs),
                format = "JSON",
                message = "响应正常"
            )
        } else {
            // Every failure maps to SERVER_ERROR, whatever its cause.
            SourceTestResult(
                status = SourceStatus.SERVER_ERROR,
                responseTimeMs = timeMs,
                format = "UNKNOWN",
                message = res.exceptionOrNull()?.message ?: "检测失败"
            )
        }
    }

    suspend fun getCategories(): Result<List<MovieCategory>>

    suspend fun getMovieList(
        categoryId: String? = null,
        page: Int = 1,
        filter: FilterOptions? = null
    ): Result<PageResult<Movie>>

    suspend fun getDetail(movieId: String): Result<MovieDetail>

    suspend fun getPlaySources(movieId: String): Result<List<PlaybackSource>>

    suspend fun search(keyword: String, page: Int = 1): Result<PageResult<Movie>>
}
