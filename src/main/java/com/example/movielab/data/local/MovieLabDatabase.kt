/*
 * Defines the app's Room database over four tables (sources, playback history, favorites, search
 * history) and hands out one shared instance per process through getInstance. Builds that instance
 * lazily under a lock, then reuses it. Upgrades older database files step by step through two
 * migrations, from version 1 to 2 and from 2 to 3. On a fresh install, seeds the source table with
 * the fixed builtinSources list from a background coroutine.
 */
package com.example.movielab.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.movielab.data.local.dao.FavoriteDao
import com.example.movielab.data.local.dao.PlaybackHistoryDao
import com.example.movielab.data.local.dao.SearchHistoryDao
import com.example.movielab.data.local.dao.SourceDao
import com.example.movielab.data.local.entity.FavoriteEntity
import com.example.movielab.data.local.entity.PlaybackHistoryEntity
import com.example.movielab.data.local.entity.SearchHistoryEntity
import com.example.movielab.data.local.entity.SourceEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Version 3 must match the migration chain below: a file at version 1 passes through MIGRATION_1_2
 * and then MIGRATION_2_3. Under Room's default behaviour, a stored version with no registered path
 * makes opening the database throw.
 */
@Database(
    entities = [
        SourceEntity::class,
        PlaybackHistoryEntity::class,
        FavoriteEntity::class,
        SearchHistoryEntity::class
    ],
    version = 3,
    exportSchema = false
)
/**
 * Room generates the concrete subclass. Callers get it only through getInstance, never by
 * constructing it.
 */
abstract class MovieLabDatabase : RoomDatabase() {

    /**
     * Each abstract accessor is implemented by Room's generated code and returns the DAO for one
     * of the declared entities.
     */
    abstract fun sourceDao(): SourceDao
    abstract fun playbackHistoryDao(): PlaybackHistoryDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun searchHistoryDao(): SearchHistoryDao

    companion object {
        @Volatile
        private var INSTANCE: MovieLabDatabase? = null

        /**
         * Adds three columns to existing source rows. isBuiltin and format are NOT NULL, so they
         * need defaults for rows already present: old rows become isBuiltin 0 with format JSON.
         * statusMessage starts as NULL.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE source_table ADD COLUMN isBuiltin INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE source_table ADD COLUMN format TEXT NOT NULL DEFAULT 'JSON'")
                db.execSQL("ALTER TABLE source_table ADD COLUMN statusMessage TEXT DEFAULT NULL")
            }
        }

        /**
         * Removes a single built-in row by its fixed id, plus any source whose baseUrl contains
         * the matched fragment, whether or not it is built in. Any other rows are kept.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("DELETE FROM source_table WHERE id = 'builtin_01_bfzy' OR baseUrl LIKE '%api.example.com%'")
            }
        }

        /**
         * Every entry is enabled, built in, typed RESOURCE over MACCMS_JSON with format JSON, and
         * starts UNTESTED. Priority runs 1 through 12 in list order. The ids are fixed strings, so
         * inserting the list again reuses the same primary keys.
         */
        val builtinSources = listOf(
            SourceEntity(
                id = "builtin_02_jszy",
                name = "极速资源 (JSZY)",
                type = "RESOURCE",
                protocol = "MACCMS_JSON",
                baseUrl = "https://jszyapi.com/api.php/provide/vod/at/json",
                isEnabled = true,
                isBuiltin = true,
                format = "JSON",
                status = "UNTESTED",
                priority = 1
            ),
            SourceEntity(
                id = "builtin_03_lzi",
                name = "量子资源 (LZI)",
                type = "RESOURCE",
                protocol = "MACCMS_JSON",
                baseUrl = "https://cj.lziapi.com/api.php/provide/vod/at/json",
                isEnabled = true,
                isBuiltin = true,
                format = "JSON",
                status = "UNTESTED",
                priority = 2
            ),
            SourceEntity(
                id = "builtin_04_ffzy",
                name = "非凡资源 (FFZY)",
                type = "RESOURCE",
                protocol = "MACCMS_JSON",
                baseUrl = "http://cj.ffzyapi.com/api.php/provide/vod/at/json",
                isEnabled = true,
                isBuiltin = true,
                format = "JSON",
                status = "UNTESTED",
                priority = 3
            ),
            SourceEntity(
                id = "builtin_05_kuaiche",
                name = "快车资源 (Kuaiche)",
                type = "RESOURCE",
                protocol = "MACCMS_JSON",
                baseUrl = "https://caiji.kuaichezy.net/api.php/provide/vod/at/json",
                isEnabled = true,
                isBuiltin = true,
                format = "JSON",
                status = "UNTESTED",
                priority = 4
            ),
            SourceEntity(
                id = "builtin_06_hhzy",
                name = "豪华资源 (HHZY)",
                type = "RESOURCE",
                protocol = "MACCMS_JSON",
                baseUrl = "https://hhzyapi.com/api.php/provide/vod/",
                isEnabled = true,
                isBuiltin = true,
                format = "JSON",
                status = "UNTESTED",
                priority = 5
            ),
            SourceEntity(
                id = "builtin_07_wujin",
                name = "无尽资源 (Wujin)",
                type = "RESOURCE",
                protocol = "MACCMS_JSON",
                baseUrl = "https://api.wujinapi.com/api.php/provide/vod/",
                isEnabled = true,
                isBuiltin = true,
                format = "JSON",
                status = "UNTESTED",
                priority = 6
            ),
            SourceEntity(
                id = "builtin_08_apibdzy",
                name = "百度资源 (APIBDZY)",
                type = "RESOURCE",
                protocol = "MACCMS_JSON",
                baseUrl = "https://api.apibdzy.com/api.php/provide/vod/",
                isEnabled = true,
                isBuiltin = true,
                format = "JSON",
                status = "UNTESTED",
                priority = 7
            ),
            SourceEntity(
                id = "builtin_09_dytt",
                name = "电影天堂 (DYTT)",
                type = "RESOURCE",
                protocol = "MACCMS_JSON",
                baseUrl = "http://caiji.dyttzyapi.com/api.php/provide/vod/",
                isEnabled = true,
                isBuiltin = true,
                format = "JSON",
                status = "UNTESTED",
                priority = 8
            ),
            SourceEntity(
                id = "builtin_10_suoni",
                name = "索尼资源 (Suoni)",
                type = "RESOURCE",
                protocol = "MACCMS_JSON",
                baseUrl = "https://suoniapi.com/api.php/provide/vod/",
                isEnabled = true,
                isBuiltin = true,
                format = "JSON",
                status = "UNTESTED",
                priority = 9
            ),
            SourceEntity(
                id = "builtin_11_yhzy",
                name = "樱花资源 (YHZY)",
                type = "RESOURCE",
                protocol = "MACCMS_JSON",
                baseUrl = "https://m3u8.apiyhzy.com/api.php/provide/vod/",
                isEnabled = true,
                isBuiltin = true,
                format = "JSON",
                status = "UNTESTED",
                priority = 10
            ),
            SourceEntity(
                id = "builtin_12_xinlang",
                name = "新浪资源 (Xinlang)",
                type = "RESOURCE",
                protocol = "MACCMS_JSON",
                baseUrl = "http://api.xinlangapi.com/xinlangapi.php/provide/vod/",
                isEnabled = true,
                isBuiltin = true,
                format = "JSON",
                status = "UNTESTED",
                priority = 11
            ),
            SourceEntity(
                id = "builtin_13_wolong",
                name = "卧龙资源 (Wolong)",
                type = "RESOURCE",
                protocol = "MACCMS_JSON",
                baseUrl = "https://collect.wolongzyw.com/api.php/provide/vod/",
                isEnabled = true,
                isBuiltin = true,
                format = "JSON",
                status = "UNTESTED",
                priority = 12
            )
        )

        /**
         * Returns the process-wide database, creating it on the first call. The Context parameter
         * is used only on that first call.
         */
        fun getInstance(context: Context): MovieLabDatabase {
            // The fast path returns the existing instance without locking. Only a null INSTANCE
            // enters the lock on the companion object, where it is checked again, since another
            // thread may have built it meanwhile.
            return INSTANCE ?: synchronized(this) {
                // This return exits getInstance itself, not just the synchronized block, so a
                // thread that lost the race skips building a second instance.
                INSTANCE?.let { return it }
                // applicationContext keeps the long-lived singleton from holding a shorter-lived
                // Context. Every instance opens the same file, movielab.db.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    MovieLabDatabase::class.java,
                    "movielab.db"
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .addCallback(object : RoomDatabase.Callback() {
                        // Room calls this only when it creates the database file, not when an
                        // existing file is migrated. An upgraded install therefore gets no
                        // builtinSources from this path.
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            super.onCreate(db)
                            // 首次安装时预装内置源
                            CoroutineScope(Dispatchers.IO).launch {
                                // The insert goes through the DAO on an IO coroutine instead of
                                // the raw db handle. getInstance here returns the singleton
                                // already stored in INSTANCE rather than building a new one.
                                getInstance(context).sourceDao().insertSources(builtinSources)
                            }
                        }
                    })
                    .build()
                // INSTANCE is assigned only after build() succeeds. If building throws, INSTANCE
                // stays null and the next call tries again.
                INSTANCE = instance
                instance
            }
        }
    }
}
