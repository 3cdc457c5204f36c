/*
 * Implements FavoriteDao against a RoomDatabase by preparing SQLite statements on the connections
 * Room supplies to each call. Writes go through performSuspending as write transactions, and the
 * one-shot check runs read-only outside a transaction. The list and boolean streams are wrapped in
 * createFlow, so they re-run whenever a write invalidates the favorites table. Inserts reuse one
 * adapter built in the constructor, whose column list and bind positions must stay in step with
 * FavoriteEntity's fields and the table schema.
 */
package com.example.movielab.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.movielab.data.local.entity.FavoriteEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FavoriteDao_Impl(
  __db: RoomDatabase,
) : FavoriteDao {
  private val __db: RoomDatabase

  /**
   * Holds the INSERT OR REPLACE text and the field-to-parameter binding used by insertFavorite; it
   * is built once in init.
   */
  private val __insertAdapterOfFavoriteEntity: EntityInsertAdapter<FavoriteEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFavoriteEntity = object : EntityInsertAdapter<FavoriteEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `favorites` (`movieId`,`title`,`poster`,`rating`,`year`,`region`,`category`,`sourceId`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Parameter positions are 1-based and follow the column order in createQuery, so reordering
      // one side without the other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: FavoriteEntity) {
        statement.bindText(1, entity.movieId)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.poster)
        statement.bindDouble(4, entity.rating)
        statement.bindText(5, entity.year)
        statement.bindText(6, entity.region)
        statement.bindText(7, entity.category)
        statement.bindText(8, entity.sourceId)
        statement.bindLong(9, entity.timestamp)
      }
    }
  }

  /**
   * Runs as a writable transaction; because of OR REPLACE, an existing row that collides on a
   * unique or primary key is deleted before the new row is inserted.
   */
  public override suspend fun insertFavorite(favorite: FavoriteEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFavoriteEntity.insert(_connection, favorite)
  }

  public override fun getAllFavorites(): Flow<List<FavoriteEntity>> {
    val _sql: String = "SELECT * FROM favorites ORDER BY timestamp DESC"
    // The false flag keeps the query outside a transaction; observing favorites makes the flow
    // re-query after writes such as insertFavorite or deleteFavoriteById.
    return createFlow(__db, false, arrayOf("favorites")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name once before stepping, so a missing column throws instead
        // of reading the wrong field.
        val _columnIndexOfMovieId: Int = getColumnIndexOrThrow(_stmt, "movieId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPoster: Int = getColumnIndexOrThrow(_stmt, "poster")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<FavoriteEntity> = mutableListOf()
        // Each step advances one row; an empty table ends the loop at once and emits an empty
        // list.
        while (_stmt.step()) {
          val _item: FavoriteEntity
          val _tmpMovieId: String
          _tmpMovieId = _stmt.getText(_columnIndexOfMovieId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPoster: String
          _tmpPoster = _stmt.getText(_columnIndexOfPoster)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpYear: String
          _tmpYear = _stmt.getText(_columnIndexOfYear)
          val _tmpRegion: String
          _tmpRegion = _stmt.getText(_columnIndexOfRegion)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = FavoriteEntity(_tmpMovieId,_tmpTitle,_tmpPoster,_tmpRating,_tmpYear,_tmpRegion,_tmpCategory,_tmpSourceId,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun isFavoriteFlow(movieId: String): Flow<Boolean> {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM favorites WHERE movieId = ?)"
    return createFlow(__db, false, arrayOf("favorites")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, movieId)
        val _result: Boolean
        // EXISTS yields a single 0 or 1; a stored id gives 1, which maps to true, and if no row is
        // returned the result falls back to false.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun isFavorite(movieId: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM favorites WHERE movieId = ?)"
    // Read-only and without a transaction, giving a single snapshot answer instead of a stream.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, movieId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteFavoriteById(movieId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM favorites WHERE movieId = ?"
    // The use block closes the statement after stepping; an id with no row deletes nothing and
    // raises no error.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, movieId)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No type converters are needed because every bound field is text, a double or a long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
