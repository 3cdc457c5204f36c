/*
 * Each test gets its own Room database, opened with both migrations, together with a
 * SettingsDataStore and a SourceManager built on them. setUp clears the preferences store before
 * opening anything, so flags such as the active source id and the built-in initialisation flag
 * start unset. The tests cover built-in seeding and provider lookup, testing every enabled source,
 * merged search when some sources never answer, detail loading, favourites, playback progress and
 * search keywords, and migration from a version 1 file. tearDown closes the database so that the
 * migration test can reopen the same file.
 */
package com.example.movielab.data.local

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.datastore.preferences.core.edit
import androidx.room.Room
import com.example.movielab.data.local.datastore.SettingsDataStore
import com.example.movielab.data.local.datastore.dataStore
import com.example.movielab.data.model.SourceItem
import com.example.movielab.data.model.SourceProtocol
import com.example.movielab.data.model.SourceStatus
import com.example.movielab.data.model.SourceType
import com.example.movielab.data.repository.MovieRepository
import com.example.movielab.data.repository.UserHistoryRepository
import com.example.movielab.data.source.SourceManager
import com.example.movielab.data.source.maccms.MacCmsSourceProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MovieLabDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var db: MovieLabDatabase
    private lateinit var settings: SettingsDataStore
    private lateinit var manager: SourceManager
    /**
     * The .invalid top-level name is reserved and never resolves, so every request to this source
     * fails with a network error.
     */
    private val offline = SourceItem("user_offline", "失效站", SourceType.CUSTOM_API, SourceProtocol.MACCMS_JSON, "https://offline.invalid/api.php/provide/vod/at/json")

    // Built the way MovieLabDatabase.getInstance builds it, on a fresh file per test.
    private fun open() = Room.databaseBuilder(context, MovieLabDatabase::class.java, "movielab.db")
        .addMigrations(MovieLabDatabase.MIGRATION_1_2, MovieLabDatabase.MIGRATION_2_3).build()

    @Before
    fun setUp() = runBlocking {
        // Clearing the store first stops settings written by an earlier test from changing
        // seeding.
        context.dataStore.edit { it.clear() }
        db = open()
        settings = SettingsDataStore(context)
        // The manager shares the database's source DAO and the settings, so what it writes is
        // visible to the test through both.
        manager = SourceManager(db.sourceDao(), settings)
    }

    @After
    fun tearDown() = db.close()

    @Test
    fun builtinSeedingProviderChoiceAndSourceTests() = runBlocking {
        settings.updateActiveSourceId("builtin_01_bfzy") // retired built-in
        manager.initBuiltinSourcesIfNeeded()
        // Twelve built-in sources are seeded.
        assertEquals(12, manager.totalSourcesCountFlow.first())
        // Seeding replaces a retired active id with builtin_03_lzi.
        assertEquals("builtin_03_lzi", settings.activeSourceIdFlow.first())
        assertTrue(settings.isBuiltinInitializedFlow.first())

        // hhzyapi.com serves only 1001-1021 on the stand-in.
        val hhzy = manager.getProviderById("builtin_06_hhzy")
        assertTrue(hhzy is MacCmsSourceProvider && hhzy.sourceId == "builtin_06_hhzy")
        // search returns a Result; getOrThrow fails the test on an error instead of comparing an
        // empty list.
        assertEquals(listOf("铁幕追击"), hhzy.search("铁幕").getOrThrow().items.map { it.title })
        assertTrue(hhzy.search("长街").getOrThrow().items.isEmpty())

        manager.toggleSourceEnabled("builtin_02_jszy", false)
        // An unknown id falls back to the active source, builtin_03_lzi.
        assertEquals("builtin_03_lzi", manager.getProviderById("no_such_source").sourceId)
        manager.deleteSource("builtin_13_wolong")
        // Only the deleted built-in is missing, so restoring brings back exactly one source.
        assertEquals(1, manager.restoreBuiltinSources())

        manager.saveSource(offline)
        val results = manager.testAllEnabledSources()
        // Of the twelve built-ins one is disabled, which leaves eleven enabled built-ins that
        // pass; the offline source, added last, comes last in the results with a network error.
        assertEquals(List(11) { SourceStatus.OK } + SourceStatus.NETWORK_ERROR, results.map { it.status })
        val stored = manager.allSourcesFlow.first().single { it.id == "user_offline" }
        // The test writes its status and message back into the stored row.
        assertEquals(SourceStatus.NETWORK_ERROR to results.last().message, stored.status to stored.statusMessage)
    }

    @Test
    fun movieRepositorySearchesEverySourceAndLoadsDetail() = runBlocking {
        manager.initBuiltinSourcesIfNeeded()
        // The offline source is enabled, so it takes part in the search and has to be left out of
        // the results.
        manager.saveSource(offline) // a failing source drops out of the merged search
        val repository = MovieRepository(manager, settings)
        // Eleven sources that take the connection and never answer queue past the 10-second search
        // cap; the other sources' results still come back.
        val found = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            (1..11).forEach { manager.saveSource(offline.copy(id = "user_silent_$it", baseUrl = "http://127.0.0.1:${silent.localPort}/api.php/provide/vod/")) }
            // The socket binds a free loopback port with a backlog of 50 and never accepts, so
            // those requests hang; use closes the socket once the search has returned.
            repository.searchMovies("灯火").getOrThrow()
        }
        // The merged result holds exactly one item, id 1022.
        assertEquals(listOf("1022" to "长街灯火"), found.items.map { it.id to it.title })

        // The detail id is the source id and the vod id joined by a colon, which selects the
        // provider to ask.
        val detail = repository.getMovieDetail("builtin_12_xinlang:1022").getOrThrow()
        assertEquals("builtin_12_xinlang", detail.movie.sourceId)
        // The first play source lists six episodes, named with two-digit numbers.
        assertEquals((1..6).map { "第%02d集".format(it) }, detail.playSources[0].episodes.map { it.name })
    }

    @Test
    fun favoritesPlaybackProgressAndKeywordsPersist() = runBlocking {
        // The repository is built directly on the three DAOs.
        val history = UserHistoryRepository(db.favoriteDao(), db.playbackHistoryDao(), db.searchHistoryDao())
        // The provider is built without the manager, so this test needs no seeding.
        val detail = MacCmsSourceProvider("builtin_02_jszy", "极速资源", "https://jszyapi.com/api.php/provide/vod/at/json")
            .getDetail("1022").getOrThrow()
        val movie = detail.movie

        // toggleFavorite returns true when it adds the favourite and false when it removes it.
        assertTrue(history.toggleFavorite(movie))
        val favorite = history.getFavoritesFlow().first().single()
        assertEquals(listOf("1022", "长街灯火", "国产剧", "builtin_02_jszy"), listOf(favorite.id, favorite.title, favorite.category, favorite.sourceId))
        assertTrue(history.isFavoriteFlow("1022").first())
        assertFalse(history.toggleFavorite(movie))
        assertTrue(history.getFavoritesFlow().first().isEmpty())

        // Destructuring takes the first two episodes of the first play source.
        val (first, second) = detail.playSources[0].episodes
        history.savePlaybackProgress("1022", movie.title, movie.poster, first.id, first.name, first.playUrl, 60_000, 2_700_000, "builtin_02_jszy", "极速资源")
        history.savePlaybackProgress("1022", movie.title, movie.poster, second.id, second.name, second.playUrl, 30_000, 2_700_000, "builtin_02_jszy", "极速资源")
        val progress = history.getPlaybackProgress("1022")!!
        // Both saves use movie id 1022, so the second replaces the first: the stored progress is
        // episode 2 at 30,000 ms.
        assertEquals("第02集" to 30_000L, progress.episodeName to progress.currentPositionMs)
        // The history keeps one row per movie.
        assertEquals(1, history.getPlaybackHistoryFlow().first().size)

        // The keyword is trimmed, the blank one is ignored, and the repeat is folded into the
        // existing entry.
        history.addSearchKeyword(" 长街灯火 ")
        history.addSearchKeyword("   ")
        history.addSearchKeyword("长街灯火")
        assertEquals(listOf("长街灯火"), history.getSearchKeywordsFlow().first())
        (1..21).forEach { history.addSearchKeyword("关键词$it") }
        // After 21 more keywords the list holds 22, so these saves trim nothing.
        assertEquals(22, history.getSearchKeywordsFlow().first().size)
    }

    @Test
    fun versionOneFileMigratesToTheCurrentSchema() = runBlocking {
        // The first query makes Room create the file at version 3.
        db.sourceDao().getAllSourceIds() // creates the version 3 file
        db.close()
        // Rebuild the sources table as version 1 had it: no isBuiltin, format or statusMessage.
        SQLiteDatabase.openDatabase(context.getDatabasePath("movielab.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("DROP TABLE source_table")
            it.execSQL("CREATE TABLE source_table (id TEXT NOT NULL, name TEXT NOT NULL, type TEXT NOT NULL, protocol TEXT NOT NULL, baseUrl TEXT NOT NULL, isEnabled INTEGER NOT NULL, status TEXT NOT NULL, responseTimeMs INTEGER NOT NULL, priority INTEGER NOT NULL, PRIMARY KEY(id))")
            it.execSQL("INSERT INTO source_table VALUES ('builtin_01_bfzy', 'BF', 'RESOURCE', 'MACCMS_JSON', 'https://bfzy.example/', 1, 'OK', 0, 1), " +
                "('user_demo', 'Demo', 'RESOURCE', 'MACCMS_JSON', 'https://api.example.com/vod', 1, 'OK', 0, 2), " +
                "('user_xml', 'XML', 'RESOURCE', 'MACCMS_JSON', 'http://127.0.0.1/api.php/provide/vod/at/xml', 1, 'OK', 35, 3)")
            // Setting user_version to 1 makes Room run MIGRATION_1_2 and then MIGRATION_2_3 when
            // the file is reopened.
            it.version = 1
        }
        db = open()
        // After migration only one row is left in the table, as single() requires.
        val kept = db.sourceDao().getAllSourcesSync().single()
        // user_xml keeps its priority of 3, is not built-in, gets format JSON and has no status
        // message.
        assertEquals(listOf("user_xml", false, "JSON", null, 3), listOf(kept.id, kept.isBuiltin, kept.format, kept.statusMessage, kept.priority))
    }
}
