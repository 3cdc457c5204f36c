/*
 * Declares playback history operations keyed by movie id: an insert that replaces on conflict, a
 * list ordered by most recent play that re-emits on change, a single-row lookup, a per-movie
 * delete and a full clear.
 */
package com.example.movielab.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.movielab.data.local.entity.PlaybackHistoryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaybackHistoryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(history: PlaybackHistoryEntity)

    @Query("SELECT * FROM playback_history ORDER BY lastPlayedTimestamp DESC")
    fun getAllHistory(): Flow<List<PlaybackHistoryEntity>>

    /**
     * Returns null when no row matches the id.
     */
    @Query("SELECT * FROM playback_history WHERE movieId = :movieId LIMIT 1")
    suspend fun getHistoryByMovieId(movieId: String): PlaybackHistoryEntity?

    @Query("DELETE FROM playback_history WHERE movieId = :movieId")
    suspend fun deleteHistoryByMovieId(movieId: String)

    @Query("DELETE FROM playback_history")
    suspend fun clearAll()
}
