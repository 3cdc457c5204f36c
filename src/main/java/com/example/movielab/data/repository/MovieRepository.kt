/*
 * Picks which SourceProvider serves each request and shapes its results for the UI. Every public
 * call reads the data mode first, which is REAL when no settings store is given. DEMO mode answers
 * rankings from MockDataSource and source-less details from the default provider. Other rankings
 * and unresolved details go through getActiveSourceProvider, which never hands back a
 * MockSourceProvider in REAL mode.
 */
package com.example.movielab.data.repository

import com.example.movielab.data.local.datastore.AppDataMode
import com.example.movielab.data.local.datastore.SettingsDataStore
import com.example.movielab.data.model.Movie
import com.example.movielab.data.model.MovieDetail
import com.example.movielab.data.model.PageResult
import com.example.movielab.data.source.SourceManager
import com.example.movielab.data.source.SourceProvider
import com.example.movielab.data.source.maccms.CategoryMapping
import com.example.movielab.data.source.maccms.MacCmsSourceProvider
import com.example.movielab.data.source.mock.MockDataSource
import com.example.movielab.data.source.mock.MockSourceProvider
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * 电影数据仓库
 * 
 * 统一管理数据模式和真实资源站，UI 仅通过仓库获取列表、详情数据。
 * 搜索结果带内存缓存。
 */
class MovieRepository(
    internal val sourceManager: SourceManager,
    private val settingsDataStore: SettingsDataStore? = null
) {
    // 搜索结果内存缓存
    internal data class SearchCacheEntry(val timestamp: Long, val results: List<Movie>)
    /**
     * Maps a string key to a result list with its timestamp; a ConcurrentHashMap tolerates access
     * from parallel IO coroutines.
     */
    internal val searchMemoryCache = ConcurrentHashMap<String, SearchCacheEntry>()
    /**
     * 5 × 60 × 1000 = 300,000 ms, or five minutes.
     */
    internal val SEARCH_CACHE_DURATION_MS = 5 * 60 * 1000L

    /**
     * 获取当前选择的数据模式（未设置时为真实模式）
     */
    suspend fun getCurrentDataMode(): AppDataMode = withContext(Dispatchers.IO) {
        // Without a settings store the mode falls back to REAL.
        val store = settingsDataStore ?: return@withContext AppDataMode.REAL
        // first() takes only the current value, so a later mode change needs a fresh call.
        return@withContext store.dataModeFlow.first()
    }

    /**
     * 获取当前激活资源站接口
     */
    suspend fun getActiveSourceProvider(): SourceProvider = withContext(Dispatchers.IO) {
        val mode = getCurrentDataMode()
        // 优先读取 DataStore 持久化的激活 ID
        val activeId = settingsDataStore?.activeSourceIdFlow?.first()
        // Both a missing store (null) and a blank stored ID take this path.
        if (activeId.isNullOrBlank()) {
            // 如果未配置过激活源，尝试拿列表中的第一个真实源
            val firstReal = sourceManager.getActiveProviders().firstOrNull { it !is MockSourceProvider }
            // REAL mode has no default fallback: with no active non-mock provider it throws, and
            // withContext passes the exception to the caller.
            if (mode == AppDataMode.REAL) {
                return@withContext firstReal ?: throw IllegalStateException("未配置或启用有效真实站源，请前往设置或站源管理开启站源")
            }
            return@withContext firstReal ?: sourceManager.defaultProvider
        }

        // 在 SourceManager 中查询匹配的活动源
        val fromManager = sourceManager.getProviderById(activeId)
        
        // 严格隔离：如果当前是真实模式，但查到的 provider 是 MockSourceProvider，则绝不允许作为回退使用
        if (mode == AppDataMode.REAL && fromManager is MockSourceProvider) {
            // Swaps a stored mock source for the first active real one; the stored ID itself is
            // left as it is.
            val firstReal = sourceManager.getActiveProviders().firstOrNull { it !is MockSourceProvider }
            return@withContext firstReal ?: throw IllegalStateException("未配置或启用有效真实站源，请前往设置或站源管理开启站源")
        }
        
        return@withContext fromManager
    }

    /**
     * 清除搜索内存缓存
     */
    fun clearSearchCache() {
        searchMemoryCache.clear()
    }

    // ==================== 各个真实调用或模拟切片加载 ====================

    suspend fun getTopRatedMovies(
        rankType: String = "高分总榜"
    ): List<Movie> = withContext(Dispatchers.IO) {
        val mode = getCurrentDataMode()
        // Local mock lists only; any other rank type, including the default 高分总榜, gets
        // rankTopRatedMovies in its stored order.
        if (mode == AppDataMode.DEMO) {
            // Demo 模式：直接提供分类后的 Mock 数据
            return@withContext when (rankType) {
                "动漫", "动漫榜" -> MockDataSource.animeSectionList.sortedByDescending { it.rating }
                "电影", "电影榜" -> MockDataSource.movieSectionList.sortedByDescending { it.rating }
                "电视剧", "电视剧榜" -> MockDataSource.tvSectionList.sortedByDescending { it.rating }
                else -> MockDataSource.rankTopRatedMovies
            }
        }

        val provider = getActiveSourceProvider()
        // Only MacCmsSourceProvider supplies its own category IDs; every other provider gets the
        // fixed IDs "1" to "4".
        val mapping = if (provider is MacCmsSourceProvider) {
            provider.getCategoryMapping()
        } else {
            // Unmanaged SourceProvider 默认映射逻辑（容错）
            CategoryMapping("1", "2", "3", "4")
        }

        // Each branch reads page 1 only, and getOrNull turns a failed fetch into an empty list
        // rather than an error.
        when (rankType) {
            "动漫", "动漫榜" -> {
                // Keeps categories with 漫 or 动画, ranking the whole list if none match; rating ties
                // break on parsed year, non-numeric counting as 0, so 8.0/"2021" beats 8.0/"N/A".
                val list = provider.getMovieList(mapping.animeTypeId, 1).getOrNull()?.items ?: emptyList()
                // 按分类名筛选动漫
                val animeFiltered = list.filter { it.category.contains("漫") || it.category.contains("动画") }
                (animeFiltered.ifEmpty { list }).sortedWith(compareByDescending<Movie> { it.rating }.thenByDescending { it.year.toIntOrNull() ?: 0 })
            }
            "电影", "电影榜" -> {
                val list = provider.getMovieList(mapping.movieTypeId, 1).getOrNull()?.items ?: emptyList()
                // Excludes 剧, 漫 and 综艺 categories, with the same empty-filter fallback and
                // rating-then-year order.
                val movieFiltered = list.filter { !it.category.contains("剧") && !it.category.contains("漫") && !it.category.contains("综艺") }
                (movieFiltered.ifEmpty { list }).sortedWith(compareByDescending<Movie> { it.rating }.thenByDescending { it.year.toIntOrNull() ?: 0 })
            }
            "电视剧", "电视剧榜" -> {
                val list = provider.getMovieList(mapping.tvTypeId, 1).getOrNull()?.items ?: emptyList()
                // Unlike the other branches, this one sorts by year first and uses rating only to
                // break ties.
                val tvFiltered = list.filter { it.category.contains("剧") || it.category.contains("连续") }
                (tvFiltered.ifEmpty { list }).sortedWith(compareByDescending<Movie> { it.year.toIntOrNull() ?: 0 }.thenByDescending { it.rating })
            }
            else -> {
                val moviesList = provider.getMovieList(mapping.movieTypeId, 1).getOrNull()?.items ?: emptyList()
                val tvList = provider.getMovieList(mapping.tvTypeId, 1).getOrNull()?.items ?: emptyList()
                
                // 合并电影与电视剧数据，去重后按评分由高到低排序
                val combined = (moviesList + tvList).distinctBy { it.id }
                // distinctBy keeps the first copy, so a movie entry wins over its TV duplicate.
                // Ratings of 0 or below drop out. For example, movies A(8.1) and B(0) plus TV A
                // and C(9.0) give C, A.
                val rankMovies = combined.filter { it.rating > 0 }.sortedByDescending { it.rating }
                // With no rated item, every merged item is listed by descending year value
                // instead.
                if (rankMovies.isNotEmpty()) rankMovies else combined.sortedByDescending { it.year }
            }
        }
    }

    suspend fun getMovieDetail(movieId: String, sourceId: String = ""): Result<MovieDetail> = withContext(Dispatchers.IO) {
        // Catalog IDs come back as a failed Result before the mode is read or any provider is
        // chosen.
        if (movieId.startsWith("catalog:")) {
            return@withContext Result.failure(IllegalArgumentException("影视资料 ID 不能用于播放，请先选择站源搜索结果"))
        }
        val mode = getCurrentDataMode()
        if (mode == AppDataMode.DEMO && sourceId.isBlank()) {
            return@withContext sourceManager.defaultProvider.getDetail(movieId)
        }
        // Explicit source first, then the "sourceId:" prefix of the movie id, then the stored active source
        val resolvedSourceId = when {
            sourceId.isNotBlank() -> sourceId
            // For example, "src1:42" with no sourceId resolves to "src1", yet getDetail still
            // receives the full "src1:42".
            movieId.contains(":") -> movieId.substringBefore(":")
            else -> settingsDataStore?.activeSourceIdFlow?.first().orEmpty()
        }
        // A blank ID falls back to the active-source rules, whose IllegalStateException is thrown,
        // not wrapped in the Result.
        val provider = if (resolvedSourceId.isBlank()) {
            getActiveSourceProvider()
        } else {
            sourceManager.getProviderById(resolvedSourceId)
        }
        provider.getDetail(movieId)
    }

    suspend fun searchMovies(keyword: String, page: Int = 1): Result<PageResult<Movie>> =
        withContext(Dispatchers.IO) {
            searchMoviesBody(keyword, page)
        }
}
