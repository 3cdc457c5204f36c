/*
 * Stores and reads search keywords in the search_history table of a Room database. The three
 * writes (insert, delete one keyword, clear all) each run in performSuspending on a writable
 * connection inside a transaction. The read goes through createFlow, which watches search_history
 * and runs the query again after those writes commit, so collectors get a fresh list each time.
 */
package com.example.movielab.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.movielab.data.local.entity.SearchHistoryEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

public class SearchHistoryDao_Impl(
  __db: RoomDatabase,
) : SearchHistoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSearchHistoryEntity: EntityInsertAdapter<SearchHistoryEntity>
  init {
    this.__db = __db
    // Built once per instance and reused for every insert. INSERT OR REPLACE swaps out a row that
    // clashes on a key instead of throwing.
    this.__insertAdapterOfSearchHistoryEntity = object : EntityInsertAdapter<SearchHistoryEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `search_history` (`keyword`,`timestamp`) VALUES (?,?)"

      // Index 1 binds keyword and index 2 binds timestamp, matching the column order in the INSERT
      // text.
      protected override fun bind(statement: SQLiteStatement, entity: SearchHistoryEntity) {
        statement.bindText(1, entity.keyword)
        statement.bindLong(2, entity.timestamp)
      }
    }
  }

  public override suspend fun insertKeyword(searchHistory: SearchHistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSearchHistoryEntity.insert(_connection, searchHistory)
  }

  public override fun getRecentKeywords(): Flow<List<SearchHistoryEntity>> {
    // Newest first.
    val _sql: String = "SELECT * FROM search_history ORDER BY timestamp DESC"
    // The false flag runs the query outside a transaction. The table array lists which tables,
    // when changed, make the flow query again.
    return createFlow(__db, false, arrayOf("search_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or row read throws.
      try {
        // Indexes are found by name once per run, because SELECT * gives no fixed column order. A
        // missing column throws here.
        val _columnIndexOfKeyword: Int = getColumnIndexOrThrow(_stmt, "keyword")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<SearchHistoryEntity> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: SearchHistoryEntity
          val _tmpKeyword: String
          _tmpKeyword = _stmt.getText(_columnIndexOfKeyword)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = SearchHistoryEntity(_tmpKeyword,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row whose keyword exactly equals the argument. If no row matches, nothing
   * changes.
   */
  public override suspend fun deleteKeyword(keyword: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM search_history WHERE keyword = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, keyword)
      // A single step runs the DELETE.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the table, so the recent-keywords flow then emits an empty list.
   */
  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM search_history"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Both columns map straight to SQLite text and integer, so no type converters are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
