/*
 * Persists a user's favorites, playback progress and search keywords through three DAOs. Read
 * streams for favorites, playback history and keywords are built once in the constructor and
 * shared by every caller. Favorites are mapped to Movie and keywords to plain strings. Every
 * suspend write or lookup switches to Dispatchers.IO before calling its DAO, so callers may invoke
 * them from the main thread.
 */
package com.example.movielab.data.repository

import com.example.movielab.data.local.dao.FavoriteDao
import com.example.movielab.data.local.dao.PlaybackHistoryDao
import com.example.movielab.data.local.dao.SearchHistoryDao
import com.example.movielab.data.local.entity.FavoriteEntity
import com.example.movielab.data.local.entity.PlaybackHistoryEntity
import com.example.movielab.data.local.entity.SearchHistoryEntity
import com.example.movielab.data.model.Movie
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * 用户历史与收藏持久化仓库。
 *
 * 派生的 Flow 在构造时创建一次并缓存。
 */
class UserHistoryRepository(
    private val favoriteDao: FavoriteDao,
    private val playbackHistoryDao: PlaybackHistoryDao,
    private val searchHistoryDao: SearchHistoryDao
) {
    // 缓存的 Flow 派生
    private val favoritesFlow: Flow<List<Movie>> =
        favoriteDao.getAllFavorites().map { list -> list.map { it.toMovie() } }

    /**
     * Unlike the other two cached streams, history entities are passed through unmapped, so
     * callers get positions, durations and source fields as stored.
     */
    private val playbackHistoryFlow: Flow<List<PlaybackHistoryEntity>> =
        playbackHistoryDao.getAllHistory()

    private val searchKeywordsFlow: Flow<List<String>> =
        searchHistoryDao.getRecentKeywords().map { list -> list.map { it.keyword } }

    // ── 收藏 ──

    fun getFavoritesFlow(): Flow<List<Movie>> = favoritesFlow

    /**
     * Built fresh on each call because it depends on movieId, unlike the cached streams above.
     */
    fun isFavoriteFlow(movieId: String): Flow<Boolean> =
        favoriteDao.isFavoriteFlow(movieId)

    /**
     * Reads the current state and flips it: deletes the favorite if present, otherwise inserts one
     * built from the movie. Returns the new state, so true means the movie is now a favorite.
     */
    suspend fun toggleFavorite(movie: Movie): Boolean = withContext(Dispatchers.IO) {
        val isFav = favoriteDao.isFavorite(movie.id)
        if (isFav) {
            favoriteDao.deleteFavoriteById(movie.id)
            false
        } else {
            favoriteDao.insertFavorite(FavoriteEntity.fromMovie(movie))
            true
        }
    }

    // ── 播放历史 ──

    fun getPlaybackHistoryFlow(): Flow<List<PlaybackHistoryEntity>> = playbackHistoryFlow

    /**
     * Returns whatever the DAO finds for this movie id, which is null when the movie has no saved
     * progress.
     */
    suspend fun getPlaybackProgress(movieId: String): PlaybackHistoryEntity? = withContext(Dispatchers.IO) {
        playbackHistoryDao.getHistoryByMovieId(movieId)
    }

    suspend fun savePlaybackProgress(
        movieId: String,
        title: String,
        poster: String,
        episodeId: String,
        episodeName: String,
        playUrl: String,
        currentPositionMs: Long,
        totalDurationMs: Long,
        sourceId: String = "",
        sourceName: String = ""
    ): Unit = withContext(Dispatchers.IO) {
        // lastPlayedTimestamp is stamped here from the wall clock, so callers cannot supply it.
        playbackHistoryDao.insertHistory(
            PlaybackHistoryEntity(
                movieId = movieId,
                title = title,
                poster = poster,
                episodeId = episodeId,
                episodeName = episodeName,
                playUrl = playUrl,
                currentPositionMs = currentPositionMs,
                totalDurationMs = totalDurationMs,
                lastPlayedTimestamp = System.currentTimeMillis(),
                sourceId = sourceId,
                sourceName = sourceName
            )
        )
    }

    suspend fun deleteHistory(movieId: String): Unit = withContext(Dispatchers.IO) {
        playbackHistoryDao.deleteHistoryByMovieId(movieId)
    }

    suspend fun clearAllHistory(): Unit = withContext(Dispatchers.IO) {
        playbackHistoryDao.clearAll()
    }

    // ── 搜索历史 ──

    fun getSearchKeywordsFlow(): Flow<List<String>> = searchKeywordsFlow

    /**
     * Blank input such as "   " is ignored. Other keywords are trimmed before storage, so " cat "
     * is saved as "cat".
     */
    suspend fun addSearchKeyword(keyword: String): Unit = withContext(Dispatchers.IO) {
        if (keyword.isNotBlank()) {
            searchHistoryDao.insertKeyword(SearchHistoryEntity(keyword = keyword.trim()))
        }
    }

    /**
     * The keyword is passed through untrimmed, so it must match the stored trimmed form to delete
     * anything.
     */
    suspend fun deleteSearchKeyword(keyword: String): Unit = withContext(Dispatchers.IO) {
        searchHistoryDao.deleteKeyword(keyword)
    }

    suspend fun clearSearchHistory(): Unit = withContext(Dispatchers.IO) {
        searchHistoryDao.clearAll()
    }
}
