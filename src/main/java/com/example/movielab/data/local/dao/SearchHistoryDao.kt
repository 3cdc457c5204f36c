/*
 * Declares search history operations: insert a keyword entry with replace on conflict, stream
 * entries newest first, delete every row whose keyword matches exactly, or clear the table.
 */
package com.example.movielab.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.movielab.data.local.entity.SearchHistoryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SearchHistoryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertKeyword(searchHistory: SearchHistoryEntity)

    @Query("SELECT * FROM search_history ORDER BY timestamp DESC")
    fun getRecentKeywords(): Flow<List<SearchHistoryEntity>>

    /**
     * A keyword with no matching row deletes nothing and raises no error.
     */
    @Query("DELETE FROM search_history WHERE keyword = :keyword")
    suspend fun deleteKeyword(keyword: String)

    @Query("DELETE FROM search_history")
    suspend fun clearAll()
}
