/*
 * Implements PlaybackHistoryDao over a RoomDatabase, turning each call into a prepared SQLite
 * statement on a connection Room supplies. insertHistory, deleteHistoryByMovieId and clearAll run
 * through performSuspending as write transactions, and getHistoryByMovieId is a read-only one-shot
 * query. getAllHistory is a createFlow that re-runs whenever playback_history changes, so any of
 * those writes pushes a fresh list to collectors. Both readers map rows to PlaybackHistoryEntity
 * by column name, while the insert adapter binds by position, so both must follow the entity's
 * eleven fields.
 */
package com.example.movielab.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.movielab.data.local.entity.PlaybackHistoryEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PlaybackHistoryDao_Impl(
  __db: RoomDatabase,
) : PlaybackHistoryDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertHistory call; it holds the statement text and how
   * an entity's fields fill its eleven placeholders.
   */
  private val __insertAdapterOfPlaybackHistoryEntity: EntityInsertAdapter<PlaybackHistoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPlaybackHistoryEntity = object :
        EntityInsertAdapter<PlaybackHistoryEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `playback_history` (`movieId`,`title`,`poster`,`episodeId`,`episodeName`,`playUrl`,`currentPositionMs`,`totalDurationMs`,`sourceId`,`sourceName`,`lastPlayedTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 11 follow the column list in createQuery; for example, position 7 is
      // currentPositionMs and 8 is totalDurationMs, so swapping them would store the duration as
      // the resume point.
      protected override fun bind(statement: SQLiteStatement, entity: PlaybackHistoryEntity) {
        statement.bindText(1, entity.movieId)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.poster)
        statement.bindText(4, entity.episodeId)
        statement.bindText(5, entity.episodeName)
        statement.bindText(6, entity.playUrl)
        statement.bindLong(7, entity.currentPositionMs)
        statement.bindLong(8, entity.totalDurationMs)
        statement.bindText(9, entity.sourceId)
        statement.bindText(10, entity.sourceName)
        statement.bindLong(11, entity.lastPlayedTimestamp)
      }
    }
  }

  /**
   * Because of OR REPLACE, saving progress for a row that collides on a unique or primary key
   * deletes the old row and inserts this one within a single write transaction.
   */
  public override suspend fun insertHistory(history: PlaybackHistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlaybackHistoryEntity.insert(_connection, history)
  }

  public override fun getAllHistory(): Flow<List<PlaybackHistoryEntity>> {
    val _sql: String = "SELECT * FROM playback_history ORDER BY lastPlayedTimestamp DESC"
    // Observes only playback_history, so writes to other tables do not re-run this query.
    return createFlow(__db, false, arrayOf("playback_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved by name once per run, before the row loop; a schema
        // lacking any of these columns throws here.
        val _columnIndexOfMovieId: Int = getColumnIndexOrThrow(_stmt, "movieId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfEpisodeId: Int = getColumnIndexOrThrow(_stmt, "episodeId")
        val _columnIndexOfEpisodeName: Int = getColumnIndexOrThrow(_stmt, "episodeName")
        val _columnIndexOfPlayUrl: Int = getColumnIndexOrThrow(_stmt, "playUrl")
        val _columnIndexOfCurrentPositionMs: Int = getColumnIndexOrThrow(_stmt, "currentPositionMs")
        val _columnIndexOfTotalDurationMs: Int = getColumnIndexOrThrow(_stmt, "totalDurationMs")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfLastPlayedTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "lastPlayedTimestamp")
        val _result: MutableList<PlaybackHistoryEntity> = mutableListOf()
        // Rows arrive with the largest lastPlayedTimestamp first, for example 500 before 200, so
        // the list runs from most recently played; no rows yields an empty list.
        while (_stmt.step()) {
          val _item: PlaybackHistoryEntity
          val _tmpMovieId: String
          _tmpMovieId = _stmt.getText(_columnIndexOfMovieId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpEpisodeId: String
          _tmpEpisodeId = _stmt.getText(_columnIndexOfEpisodeId)
          val _tmpEpisodeName: String
          _tmpEpisodeName = _stmt.getText(_columnIndexOfEpisodeName)
          val _tmpPlayUrl: String
          _tmpPlayUrl = _stmt.getText(_columnIndexOfPlayUrl)
          val _tmpCurrentPositionMs: Long
          _tmpCurrentPositionMs = _stmt.getLong(_columnIndexOfCurrentPositionMs)
          val _tmpTotalDurationMs: Long
          _tmpTotalDurationMs = _stmt.getLong(_columnIndexOfTotalDurationMs)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpSourceName: String
          _tmpSourceName = _stmt.getText(_columnIndexOfSourceName)
          val _tmpLastPlayedTimestamp: Long
          _tmpLastPlayedTimestamp = _stmt.getLong(_columnIndexOfLastPlayedTimestamp)
          _item =
              PlaybackHistoryEntity(_tmpMovieId,_tmpTitle,_tmpPoster,_tmpEpisodeId,_tmpEpisodeName,_tmpPlayUrl,_tmpCurrentPositionMs,_tmpTotalDurationMs,_tmpSourceId,_tmpSourceName,_tmpLastPlayedTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so a failed read does not leave it open on the
        // connection.
        _stmt.close()
      }
    }
  }

  public override suspend fun getHistoryByMovieId(movieId: String): PlaybackHistoryEntity? {
    val _sql: String = "SELECT * FROM playback_history WHERE movieId = ? LIMIT 1"
    // The true flag marks the work read-only and the false flag skips a transaction, so this
    // single SELECT runs on its own.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding before the column lookups works because column names come from the prepared
        // statement, not from the bound value.
        _stmt.bindText(_argIndex, movieId)
        val _columnIndexOfMovieId: Int = getColumnIndexOrThrow(_stmt, "movieId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfEpisodeId: Int = getColumnIndexOrThrow(_stmt, "episodeId")
        val _columnIndexOfEpisodeName: Int = getColumnIndexOrThrow(_stmt, "episodeName")
        val _columnIndexOfPlayUrl: Int = getColumnIndexOrThrow(_stmt, "playUrl")
        val _columnIndexOfCurrentPositionMs: Int = getColumnIndexOrThrow(_stmt, "currentPositionMs")
        val _columnIndexOfTotalDurationMs: Int = getColumnIndexOrThrow(_stmt, "totalDurationMs")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfLastPlayedTimestamp: Int = getColumnIndexOrThrow(_stmt,
            "lastPlayedTimestamp")
        val _result: PlaybackHistoryEntity?
        if (_stmt.step()) {
          val _tmpMovieId: String
          _tmpMovieId = _stmt.getText(_columnIndexOfMovieId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpEpisodeId: String
          _tmpEpisodeId = _stmt.getText(_columnIndexOfEpisodeId)
          val _tmpEpisodeName: String
          _tmpEpisodeName = _stmt.getText(_columnIndexOfEpisodeName)
          val _tmpPlayUrl: String
          _tmpPlayUrl = _stmt.getText(_columnIndexOfPlayUrl)
          val _tmpCurrentPositionMs: Long
          _tmpCurrentPositionMs = _stmt.getLong(_columnIndexOfCurrentPositionMs)
          val _tmpTotalDurationMs: Long
          _tmpTotalDurationMs = _stmt.getLong(_columnIndexOfTotalDurationMs)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpSourceName: String
          _tmpSourceName = _stmt.getText(_columnIndexOfSourceName)
          val _tmpLastPlayedTimestamp: Long
          _tmpLastPlayedTimestamp = _stmt.getLong(_columnIndexOfLastPlayedTimestamp)
          _result =
              PlaybackHistoryEntity(_tmpMovieId,_tmpTitle,_tmpPoster,_tmpEpisodeId,_tmpEpisodeName,_tmpPlayUrl,_tmpCurrentPositionMs,_tmpTotalDurationMs,_tmpSourceId,_tmpSourceName,_tmpLastPlayedTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row for this movie id; with no match, zero rows change and no error is raised.
   */
  public override suspend fun deleteHistoryByMovieId(movieId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM playback_history WHERE movieId = ?"
    // The use block closes the statement whether step returns or throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, movieId)
      _stmt.step()
    }
  }

  /**
   * Empties the table with one unfiltered DELETE inside a write transaction, which also makes
   * getAllHistory collectors receive an empty list.
   */
  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM playback_history"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Empty because every field binds directly as text or a long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
