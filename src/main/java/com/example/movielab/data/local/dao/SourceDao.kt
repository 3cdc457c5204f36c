/*
 * Declares the Room queries for the source_table of configured sources. Suspend methods run once
 * and return a snapshot. Methods that return Flow emit again whenever source_table changes.
 */
package com.example.movielab.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.example.movielab.data.local.entity.SourceEntity

import kotlinx.coroutines.flow.Flow

/**
 * 资源站持久化数据访问对象 (DAO)
 * 提供资源站配置的持久化存储支持
 */
@Dao
interface SourceDao {
    @Query("SELECT * FROM source_table WHERE id = :id")
    suspend fun getSourceById(id: String): SourceEntity?

    @Query("SELECT * FROM source_table")
    fun getAllSources(): Flow<List<SourceEntity>>

    /**
     * Same query as getAllSources, but returns one snapshot instead of a stream.
     */
    @Query("SELECT * FROM source_table")
    suspend fun getAllSourcesSync(): List<SourceEntity>

    /**
     * isEnabled is compared with 1 because SQLite stores booleans as integers.
     */
    @Query("SELECT * FROM source_table WHERE isEnabled = 1")
    suspend fun getEnabledSources(): List<SourceEntity>

    /**
     * An existing row with the same key is overwritten by the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSource(source: SourceEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSources(sources: List<SourceEntity>)

    /**
     * Rows that clash on a key are skipped, so existing rows keep their current values.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSourcesIgnoreConflict(sources: List<SourceEntity>)

    /**
     * Matches rows by primary key. If no row matches, the table is left unchanged.
     */
    @Update
    suspend fun updateSource(source: SourceEntity)

    @Delete
    suspend fun deleteSource(source: SourceEntity)

    @Query("DELETE FROM source_table WHERE id = :id")
    suspend fun deleteSourceById(id: String)

    @Query("SELECT id FROM source_table")
    suspend fun getAllSourceIds(): List<String>

    /**
     * Emits the enabled count again on every table change, for example 3 then 2 after one source
     * is disabled.
     */
    @Query("SELECT COUNT(*) FROM source_table WHERE isEnabled = 1")
    fun countEnabledSourcesFlow(): Flow<Int>

    @Query("SELECT COUNT(*) FROM source_table")
    fun countTotalSourcesFlow(): Flow<Int>
}
