/*
 * Builds a Room database over four tables. Each DAO accessor creates its implementation on first
 * use, passing this database, and returns that same object afterwards. The open delegate creates
 * and drops the tables, starts the invalidation tracker when a connection opens, and checks the
 * live tables against the expected schema after migrations. The table names listed in the
 * delegate, the tracker and clearAllTables must stay in step with the entity tables whenever a
 * table is added or renamed.
 */
package com.example.movielab.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.example.movielab.data.local.dao.FavoriteDao
import com.example.movielab.data.local.dao.FavoriteDao_Impl
import com.example.movielab.data.local.dao.PlaybackHistoryDao
import com.example.movielab.data.local.dao.PlaybackHistoryDao_Impl
import com.example.movielab.data.local.dao.SearchHistoryDao
import com.example.movielab.data.local.dao.SearchHistoryDao_Impl
import com.example.movielab.data.local.dao.SourceDao
import com.example.movielab.data.local.dao.SourceDao_Impl
import kotlin.reflect.KClass

/**
 * Room.databaseBuilder loads this class by name (MovieLabDatabase + "_Impl"). The schema below is
 * version 3: the tables SourceEntity, PlaybackHistoryEntity, FavoriteEntity and SearchHistoryEntity
 * declare, which is also what MIGRATION_1_2 and MIGRATION_2_3 leave behind.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MovieLabDatabase_Impl : MovieLabDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so two threads that first ask for a DAO at the same
   * time still get one shared implementation.
   */
  private val _sourceDao: Lazy<SourceDao> = lazy {
    SourceDao_Impl(this)
  }

  private val _playbackHistoryDao: Lazy<PlaybackHistoryDao> = lazy {
    PlaybackHistoryDao_Impl(this)
  }

  private val _favoriteDao: Lazy<FavoriteDao> = lazy {
    FavoriteDao_Impl(this)
  }

  private val _searchHistoryDao: Lazy<SearchHistoryDao> = lazy {
    SearchHistoryDao_Impl(this)
  }

  /**
   * The 3 passed to the delegate is the schema version; a database file at a lower version must be
   * brought up by migrations before onValidateSchema accepts it.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The identity hash is stored in room_master_table; a file whose hash differs at the same
    // version is refused on open.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "8efef95fb27467b03f8a3c21cc6ec462", "8efef95fb27467b03f8a3c21cc6ec462") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // statusMessage is the only nullable column in the schema; booleans such as isEnabled are
        // INTEGER columns, and every table has a single-column TEXT primary key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `source_table` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `protocol` TEXT NOT NULL, `baseUrl` TEXT NOT NULL, `isEnabled` INTEGER NOT NULL, `isBuiltin` INTEGER NOT NULL, `format` TEXT NOT NULL, `status` TEXT NOT NULL, `responseTimeMs` INTEGER NOT NULL, `statusMessage` TEXT, `priority` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `playback_history` (`movieId` TEXT NOT NULL, `title` TEXT NOT NULL, `poster` TEXT NOT NULL, `episodeId` TEXT NOT NULL, `episodeName` TEXT NOT NULL, `playUrl` TEXT NOT NULL, `currentPositionMs` INTEGER NOT NULL, `totalDurationMs` INTEGER NOT NULL, `sourceId` TEXT NOT NULL, `sourceName` TEXT NOT NULL, `lastPlayedTimestamp` INTEGER NOT NULL, PRIMARY KEY(`movieId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`movieId` TEXT NOT NULL, `title` TEXT NOT NULL, `poster` TEXT NOT NULL, `rating` REAL NOT NULL, `year` TEXT NOT NULL, `region` TEXT NOT NULL, `category` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`movieId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `search_history` (`keyword` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`keyword`))")
        // room_master_table holds one row with a fixed id; INSERT OR REPLACE overwrites that row
        // instead of adding a second one when this runs again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8efef95fb27467b03f8a3c21cc6ec462')")
      }

      // Only the four entity tables are dropped; room_master_table stays.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `source_table`")
        connection.execSQL("DROP TABLE IF EXISTS `playback_history`")
        connection.execSQL("DROP TABLE IF EXISTS `favorites`")
        connection.execSQL("DROP TABLE IF EXISTS `search_history`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starting the tracker on each opened connection is what lets the Flow queries in the DAOs
      // re-run after writes to their tables.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Clears Room's FTS sync triggers before any migration runs; none of these four tables is an
      // FTS table, since the shadow-table map in createInvalidationTracker is empty.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      /**
       * Runs after migrations: each table must match its entity in column names, affinity,
       * nullability and primary key. Defaults added by ALTER TABLE are not compared, since no
       * entity declares one.
       */
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // The entity name on the left is used only in the mismatch message; the TableInfo on the
        // right is what gets compared.
        val _tables: List<Pair<String, TableInfo>> = listOf(
          "SourceEntity" to table("source_table", "id", "id" to "TEXT", "name" to "TEXT", "type" to "TEXT", "protocol" to "TEXT", "baseUrl" to "TEXT", "isEnabled" to "INTEGER", "isBuiltin" to "INTEGER", "format" to "TEXT", "status" to "TEXT", "responseTimeMs" to "INTEGER", "statusMessage" to "TEXT?", "priority" to "INTEGER"),
          "PlaybackHistoryEntity" to table("playback_history", "movieId", "movieId" to "TEXT", "title" to "TEXT", "poster" to "TEXT", "episodeId" to "TEXT", "episodeName" to "TEXT", "playUrl" to "TEXT", "currentPositionMs" to "INTEGER", "totalDurationMs" to "INTEGER", "sourceId" to "TEXT", "sourceName" to "TEXT", "lastPlayedTimestamp" to "INTEGER"),
          "FavoriteEntity" to table("favorites", "movieId", "movieId" to "TEXT", "title" to "TEXT", "poster" to "TEXT", "rating" to "REAL", "year" to "TEXT", "region" to "TEXT", "category" to "TEXT", "sourceId" to "TEXT", "timestamp" to "INTEGER"),
          "SearchHistoryEntity" to table("search_history", "keyword", "keyword" to "TEXT", "timestamp" to "INTEGER"),
        )
        // Tables are checked in list order, and the first mismatch returns at once, so a later
        // broken table is reported only after the earlier ones match.
        for ((_entity, _info) in _tables) {
          // Reads the columns, keys and indices the open file really has for this table name; a
          // missing table reads as one with no columns and fails the comparison.
          val _existing: TableInfo = read(connection, _info.name)
          if (_info != _existing) {
            // The failure text names the table and entity, then prints the expected and found
            // TableInfo so the differing column can be spotted.
            return RoomOpenDelegate.ValidationResult(false, """${_info.name}(com.example.movielab.data.local.entity.$_entity).
                | Expected:
                |""".trimMargin() + _info + """
                |
                | Found:
                |""".trimMargin() + _existing)
          }
        }
        // Reached only when all four tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * A type ending in "?" is a nullable column; every other column is NOT NULL.
   */
  private fun table(name: String, primaryKey: String, vararg columns: Pair<String, String>): TableInfo {
    // Example: "statusMessage" to "TEXT?" becomes a TEXT column with notNull false; "id" to "TEXT"
    // in source_table becomes TEXT, notNull true and primary-key position 1, because it equals
    // primaryKey.
    val _columns: MutableMap<String, TableInfo.Column> = mutableMapOf()
    for ((_name, _type) in columns) {
      // Position 1 or 0 only describes single-column primary keys, which is all these four tables
      // use; the default value is null for every column.
      _columns.put(_name, TableInfo.Column(_name, _type.removeSuffix("?"), !_type.endsWith("?"), if (_name == primaryKey) 1 else 0, null, TableInfo.CREATED_FROM_ENTITY))
    }
    // Foreign-key and index sets are empty, so the expected tables declare neither.
    return TableInfo(name, _columns, mutableSetOf(), mutableSetOf())
  }

  /**
   * No FTS shadow tables and no views, so the tracker watches just the four named tables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "source_table", "playback_history", "favorites", "search_history")
  }

  /**
   * Deletes the rows of the four entity tables; the tables themselves and room_master_table stay.
   */
  public override fun clearAllTables() {
    super.performClear(false, "source_table", "playback_history", "favorites", "search_history")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports; SourceDao_Impl
   * reports an empty list.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SourceDao::class, SourceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlaybackHistoryDao::class, PlaybackHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FavoriteDao::class, FavoriteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SearchHistoryDao::class, SearchHistoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so Room has none to instantiate.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no auto-migrations, so this class adds nothing to the migrations the builder already
   * has.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor hands out the lazily built DAO, so every caller of one database object shares
   * it.
   */
  public override fun sourceDao(): SourceDao = _sourceDao.value

  public override fun playbackHistoryDao(): PlaybackHistoryDao = _playbackHistoryDao.value

  public override fun favoriteDao(): FavoriteDao = _favoriteDao.value

  public override fun searchHistoryDao(): SearchHistoryDao = _searchHistoryDao.value
}
