/*
 * Sets up process-wide state: onCreate publishes the application as a static instance and builds
 * the database, settings store, source manager and repositories in dependency order, then seeds
 * built-in sources on a background coroutine. The operations client is created lazily on first
 * read, in an IO-dispatched async job whose result is null if setup throws. Image loading for the
 * whole app is configured through Coil's ImageLoaderFactory and shares the network module's OkHttp
 * client.
 */
package com.example.movielab

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.nornevio.sdk.AppOpsClient
import com.nornevio.sdk.AppOpsOptions
import com.example.movielab.data.catalog.CatalogRepository
import com.example.movielab.data.local.MovieLabDatabase
import com.example.movielab.data.local.datastore.SettingsDataStore
import com.example.movielab.data.network.NetworkModule
import com.example.movielab.data.repository.MovieRepository
import com.example.movielab.data.repository.UserHistoryRepository
import com.example.movielab.data.source.SourceManager
import com.example.movielab.ops.OperationPositions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class MovieLabApp : Application(), ImageLoaderFactory {

    companion object {
        lateinit var instance: MovieLabApp
            private set
    }

    /**
     * Because of the lazy delegate, the async job starts only when this property is first read;
     * runCatching with getOrNull turns any exception during setup into a null client rather than
     * an exception for callers that await it.
     */
    internal val operationsClient: Deferred<AppOpsClient?> by lazy {
        CoroutineScope(Dispatchers.IO).async {
            runCatching {
                val builder = AppOpsOptions.Builder(
                    BuildConfig.APPOPS_APP_KEY,
                    BuildConfig.APPOPS_ORIGIN
                )
                    .allowLocalDebugHttp(false)
                // Each entry of OperationPositions.routes is passed to allowRoute before build()
                // is called.
                for (route in OperationPositions.routes) {
                    builder.allowRoute(route)
                }
                AppOpsClient.initializeForStartup(
                    this@MovieLabApp,
                    builder.build(),
                )
            }.getOrNull()
        }
    }

    lateinit var database: MovieLabDatabase
        private set

    lateinit var sourceManager: SourceManager
        private set

    lateinit var movieRepository: MovieRepository
        private set

    lateinit var userHistoryRepository: UserHistoryRepository
        private set

    lateinit var settingsDataStore: SettingsDataStore
        private set

    val catalogRepository: CatalogRepository by lazy {
        CatalogRepository()
    }

    override fun onCreate() {
        super.onCreate()
        // Set before anything else; reading instance earlier throws, since the field is
        // lateinit.
        instance = this

        database = MovieLabDatabase.getInstance(this)
        settingsDataStore = SettingsDataStore(this)
        // The source manager needs the DAO and settings store created above, and the movie
        // repository in turn needs the source manager.
        sourceManager = SourceManager(database.sourceDao(), settingsDataStore)
        movieRepository = MovieRepository(sourceManager, settingsDataStore)
        userHistoryRepository = UserHistoryRepository(
            database.favoriteDao(),
            database.playbackHistoryDao(),
            database.searchHistoryDao()
        )

        // 初始化内置订阅源
        CoroutineScope(Dispatchers.IO).launch {
            // This coroutine is not awaited, so onCreate returns before seeding finishes.
            sourceManager.initBuiltinSourcesIfNeeded()
        }
    }

    /**
     * Coil全局异步图片加载配置
     * - 异步网络加载（OkHttp）
     * - 内存缓存（最大占25%可用内存）
     * - 磁盘缓存（最大占5%可用磁盘）
     */
    override fun newImageLoader(): ImageLoader {
        // respectCacheHeaders(false) makes Coil ignore HTTP cache-control headers, so images are
        // served from cache regardless of server directives.
        return ImageLoader.Builder(this)
            .okHttpClient { NetworkModule.okHttpClient }
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizePercent(0.05)
                    .build()
            }
            .respectCacheHeaders(false)
            .crossfade(true)
            .build()
    }
}
