/*
 * Implements the source DAO over source_table. Four adapters hold the SQL for replace-insert,
 * ignore-insert, delete and update of whole entities, while the queries prepare their own
 * statements. Writes run through performSuspending as transactions on the shared database, and
 * one-shot reads run there as read-only work. Flow queries use createFlow on source_table, so they
 * run again after each change to that table. bindSource and readSources fix the column order and
 * mapping for every path, so a new column has to go into both, into the four adapter queries and
 * into the table schema.
 */
package com.example.movielab.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.movielab.data.local.entity.SourceEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SourceDao_Impl(
  __db: RoomDatabase,
) : SourceDao {
  /**
   * Database whose connections every method here borrows through performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  /**
   * With INSERT OR REPLACE, SQLite deletes any row holding the same id and inserts the new one, so
   * every stored field is overwritten.
   */
  private val __insertAdapterOfSourceEntity: EntityInsertAdapter<SourceEntity>

  private val __insertOrIgnoreAdapterOfSourceEntity: EntityInsertAdapter<SourceEntity>

  /**
   * Deletes by id alone; the entity's other fields are not compared, so a stale copy still removes
   * the row.
   */
  private val __deleteAdapterOfSourceEntity: EntityDeleteOrUpdateAdapter<SourceEntity>

  /**
   * Writes every column of the row with the entity's id; an entity whose id is not stored updates
   * zero rows and raises no error.
   */
  private val __updateAdapterOfSourceEntity: EntityDeleteOrUpdateAdapter<SourceEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSourceEntity = object : EntityInsertAdapter<SourceEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `source_table` (`id`,`name`,`type`,`protocol`,`baseUrl`,`isEnabled`,`isBuiltin`,`format`,`status`,`responseTimeMs`,`statusMessage`,`priority`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SourceEntity) {
        bindSource(statement, entity)
      }
    }
    // Same columns as above; a row whose id already exists is skipped and keeps its stored values.
    this.__insertOrIgnoreAdapterOfSourceEntity = object : EntityInsertAdapter<SourceEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `source_table` (`id`,`name`,`type`,`protocol`,`baseUrl`,`isEnabled`,`isBuiltin`,`format`,`status`,`responseTimeMs`,`statusMessage`,`priority`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SourceEntity) {
        bindSource(statement, entity)
      }
    }
    this.__deleteAdapterOfSourceEntity = object : EntityDeleteOrUpdateAdapter<SourceEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `source_table` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SourceEntity) {
        statement.bindText(1, entity.id)
      }
    }
    // Every column is set from the entity, then the 13th placeholder matches the row by id.
    this.__updateAdapterOfSourceEntity = object : EntityDeleteOrUpdateAdapter<SourceEntity>() {
      // UPDATE OR ABORT makes a constraint failure, such as a null in a NOT NULL column, abort
      // this statement with an error instead of replacing or skipping rows.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `source_table` SET `id` = ?,`name` = ?,`type` = ?,`protocol` = ?,`baseUrl` = ?,`isEnabled` = ?,`isBuiltin` = ?,`format` = ?,`status` = ?,`responseTimeMs` = ?,`statusMessage` = ?,`priority` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SourceEntity) {
        bindSource(statement, entity)
        statement.bindText(13, entity.id)
      }
    }
  }

  /**
   * The flags mark this as a write (not read-only) run inside a transaction; the later writers use
   * the same flags.
   */
  public override suspend fun insertSource(source: SourceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSourceEntity.insert(_connection, source)
  }

  /**
   * The whole list is written in one transaction, so an exception part-way leaves none of the rows
   * in place.
   */
  public override suspend fun insertSources(sources: List<SourceEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSourceEntity.insert(_connection, sources)
  }

  /**
   * Only ids not yet stored get inserted; the call returns Unit, so the caller cannot tell how
   * many rows were skipped.
   */
  public override suspend fun insertSourcesIgnoreConflict(sources: List<SourceEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertOrIgnoreAdapterOfSourceEntity.insert(_connection, sources)
  }

  /**
   * The row is found by the entity's id, which is also written back to itself, so the primary key
   * does not change.
   */
  public override suspend fun updateSource(source: SourceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSourceEntity.handle(_connection, source)
  }

  public override suspend fun deleteSource(source: SourceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfSourceEntity.handle(_connection, source)
  }

  /**
   * Runs read-only and without a transaction, like the other one-shot reads here.
   */
  public override suspend fun getSourceById(id: String): SourceEntity? {
    val _sql: String = "SELECT * FROM source_table WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite placeholders are numbered from 1.
        _stmt.bindText(_argIndex, id)
        // No row for this id gives null, not an exception.
        readSources(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The first query runs when the Flow is collected, and each later change to source_table runs it
   * again and emits a fresh list.
   */
  public override fun getAllSources(): Flow<List<SourceEntity>> {
    val _sql: String = "SELECT * FROM source_table"
    return createFlow(__db, false, arrayOf("source_table")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readSources(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query as getAllSources, but it reads once and returns a snapshot instead of watching the
   * table.
   */
  public override suspend fun getAllSourcesSync(): List<SourceEntity> {
    val _sql: String = "SELECT * FROM source_table"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readSources(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches only rows stored as exactly 1, which is what bindSource writes for true.
   */
  public override suspend fun getEnabledSources(): List<SourceEntity> {
    val _sql: String = "SELECT * FROM source_table WHERE isEnabled = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readSources(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An unknown id deletes nothing and raises no error; the result of step() is not read.
   */
  public override suspend fun deleteSourceById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM source_table WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Only id is selected, so it is column 0; id is NOT NULL, so getText is never given a null.
   */
  public override suspend fun getAllSourceIds(): List<String> {
    val _sql: String = "SELECT id FROM source_table"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          // Each step() moves to the next row; when it returns false the rows are used up and the
          // loop ends.
          _result.add(_stmt.getText(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The long count is narrowed to Int; the flow emits again whenever source_table changes, even if
   * the count stays the same.
   */
  public override fun countEnabledSourcesFlow(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM source_table WHERE isEnabled = 1"
    return createFlow(__db, false, arrayOf("source_table")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT(*) always yields one row.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row, enabled or not, and is fed by the same change signal from source_table.
   */
  public override fun countTotalSourcesFlow(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM source_table"
    return createFlow(__db, false, arrayOf("source_table")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds placeholders 1 to 12 in the column order of the insert and update queries.
   */
  private fun bindSource(statement: SQLiteStatement, entity: SourceEntity) {
    // Placeholder numbers must follow the column list in the insert and update queries; putting
    // two columns in the wrong order would store fields in the wrong columns.
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.type)
    statement.bindText(4, entity.protocol)
    statement.bindText(5, entity.baseUrl)
    // Booleans are stored as INTEGER 1 or 0, which the isEnabled = 1 queries rely on.
    statement.bindLong(6, if (entity.isEnabled) 1L else 0L)
    statement.bindLong(7, if (entity.isBuiltin) 1L else 0L)
    statement.bindText(8, entity.format)
    statement.bindText(9, entity.status)
    // responseTimeMs is already a Long and is bound as it is.
    statement.bindLong(10, entity.responseTimeMs)
    val _tmpStatusMessage: String? = entity.statusMessage
    // statusMessage is the only nullable field, so it is the only one that may be bound as SQL
    // NULL.
    if (_tmpStatusMessage == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpStatusMessage)
    }
    // priority is an Int, widened to Long for binding.
    statement.bindLong(12, entity.priority.toLong())
  }

  /**
   * Reads every remaining row of a SELECT * on source_table; columns are found by name.
   */
  private fun readSources(_stmt: SQLiteStatement): MutableList<SourceEntity> {
    // Each lookup throws if the column is missing, so passing a statement that selects fewer
    // columns fails before any row is read.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
    val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
    val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
    val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
    val _columnIndexOfIsBuiltin: Int = getColumnIndexOrThrow(_stmt, "isBuiltin")
    val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfResponseTimeMs: Int = getColumnIndexOrThrow(_stmt, "responseTimeMs")
    val _columnIndexOfStatusMessage: Int = getColumnIndexOrThrow(_stmt, "statusMessage")
    val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
    val _result: MutableList<SourceEntity> = mutableListOf()
    // An empty result gives an empty list rather than null.
    while (_stmt.step()) {
      val _tmpStatusMessage: String?
      if (_stmt.isNull(_columnIndexOfStatusMessage)) {
        _tmpStatusMessage = null
      } else {
        _tmpStatusMessage = _stmt.getText(_columnIndexOfStatusMessage)
      }
      // Any non-zero integer reads back as true; the arguments are positional, so their order must
      // match the SourceEntity constructor.
      _result.add(
          SourceEntity(_stmt.getText(_columnIndexOfId),_stmt.getText(_columnIndexOfName),_stmt.getText(_columnIndexOfType),_stmt.getText(_columnIndexOfProtocol),_stmt.getText(_columnIndexOfBaseUrl),_stmt.getLong(_columnIndexOfIsEnabled).toInt() != 0,_stmt.getLong(_columnIndexOfIsBuiltin).toInt() != 0,_stmt.getText(_columnIndexOfFormat),_stmt.getText(_columnIndexOfStatus),_stmt.getLong(_columnIndexOfResponseTimeMs),_tmpStatusMessage,_stmt.getLong(_columnIndexOfPriority).toInt()))
    }
    return _result
  }

  public companion object {
    /**
     * Every field maps to TEXT, INTEGER or a Boolean stored as INTEGER, so the DAO needs no type
     * converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
