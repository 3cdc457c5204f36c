package com.example.movielab.data.repository

import com.example.movielab.data.local.datastore.AppDataMode
import com.example.movielab.data.local.datastore.SettingsDataStore
import com.example.movielab.data.model.MovieDetail
import com.example.movielab.data.source.SourceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class MovieRepository(
    private val sourceManager: SourceManager,
    private val settingsDataStore: SettingsDataStore?
) {
    suspend fun getMovieDetail(movieId: String, sourceId: String): Result<MovieDetail> = withContext(Dispatchers.IO) {
        // Catalog ids are rejected before any source lookup, so "catalog" is never taken as a
        // source id below.
        if (movieId.startsWith("catalog:")) {
            return@withContext Result.failure(IllegalArgumentException("影视资料 ID 不能用于播放，请先选择站源搜索结果"))
        }
        val mode = getCurrentDataMode()
        // Demo mode without an explicit source skips source resolution and uses the default
        // provider.
        if (mode == AppDataMode.DEMO && sourceId.isBlank()) {
            return@withContext sourceManager.getDefaultProvider().getDetail(movieId)
        }
        // Explicit source first, then the "sourceId:" prefix of the movie id, then the stored active source
        val resolvedSourceId = when {
            sourceId.isNotBlank() -> sourceId
            // For example, "src1:42" resolves to source "src1".
            movieId.contains(":") -> movieId.substringBefore(":")
            else -> settingsDataStore?.activeSourceIdFlow?.first().orEmpty()
        }
        // Blank when no source is stored, so the active source provider is used.
        val provider = if (resolvedSourceId.isBlank()) {
            getActiveSourceProvider()
        } else {
            sourceManager.getProviderById(resolvedSourceId)
        }
        provider.getDetail(movieId)
    }
}
