/*
 * Loads one page of titles from the TMDB discover endpoints for a filter and turns them into
 * CatalogTitle rows. discover expands the filter into TmdbQueries queries, runs them concurrently,
 * validates each response, maps its records with mapRecord, then interleaves all rows into one
 * PageResult. A Bearer token is used when set, otherwise the api_key query parameter; with
 * neither, discover throws before any request.
 */
package com.example.movielab.data.catalog

import com.example.movielab.data.model.FilterOptions
import com.example.movielab.data.model.PageResult
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TmdbCatalogProvider(
    private val token: String = "",
    private val apiKey: String = "",
    private val api: TmdbApi = Retrofit.Builder()
        .baseUrl("https://api.themoviedb.org/3/")
        .client(OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(TmdbApi::class.java),
) : CatalogProvider {
    override val name: String = "TMDB"

    /**
     * Any failing query (HTTP error, bad paging, bad record) fails the whole page, and
     * coroutineScope cancels the other queries still running.
     */
    override suspend fun discover(filter: FilterOptions, page: Int): PageResult<CatalogTitle> = coroutineScope {
        if (token.isBlank() && apiKey.isBlank()) throw IllegalStateException("TMDB 影视资料服务尚未配置，暂时无法加载。请联系应用维护者配置。")
        TmdbQueries.build(filter, page).map { query ->
            async {
                // A new map is built so adding api_key leaves the query's own params untouched.
                val params = query.params.toMutableMap()
                // 未配置 Bearer 令牌时改用 v3 api_key 授权。
                if (token.isBlank()) params["api_key"] = apiKey
                val path = "discover/${query.mediaType.name.lowercase()}"
                val auth = if (token.isBlank()) null else "Bearer $token"
                // 将 HTTP 错误转换为可读的 IOException。
                val response = try { api.discover(path, params, auth) } catch (error: HttpException) { throw IOException(when (error.code()) { 401, 403 -> "TMDB 鉴权失败，请检查凭据及许可"; 429 -> "TMDB 请求频率受限，请稍后重试"; else -> "TMDB 加载失败（HTTP ${error.code()}）" }) }
                // The response must echo the requested page; a null results list or negative
                // counts reject the whole page rather than being patched.
                if (response.page != page || response.results == null || response.totalPages < 0 || response.totalResults < 0) throw IllegalStateException("TMDB 返回了无效的分页数据")
                response to response.results.map { mapRecord(it, query.mediaType) }
            }
        }.map { it.await() }.let { resultsByQuery ->
            // 按轮询方式交错合并各查询的结果，避免某一查询的结果全部排到后面。
            val rows = resultsByQuery.map { result -> result.second }
            val maxRowSize = rows.maxOfOrNull { it.size } ?: 0
            // Round-robin merge: rows [a1, a2] and [b1] give a1, b1, a2; distinctBy keeps the
            // first occurrence of each id.
            val merged = buildList { repeat(maxRowSize) { index -> rows.forEach { it.getOrNull(index)?.let { item -> add(item) } } } }.distinctBy { it.id }
            val maxTotalPages = resultsByQuery.maxOf { it.first.totalPages }
            // Total pages is the largest across queries, capped at 500, and total results is the
            // sum; more pages exist while any query has pages after this one, e.g. page 3 with
            // totals 3 and 700 gives 500 pages and true.
            PageResult(merged, page, maxTotalPages.coerceAtMost(500), resultsByQuery.sumOf { it.first.totalResults }, resultsByQuery.any { page < it.first.totalPages.coerceAtMost(500) })
        }
    }

    companion object {
        // TMDB 类型 ID 到中文标签的映射；无法识别的 ID 会被忽略，记录本身不会丢弃。
        private val GENRES = mapOf(16 to "动画", 28 to "动作", 12 to "冒险", 35 to "喜剧", 80 to "犯罪", 99 to "纪录",
            18 to "剧情", 10751 to "家庭", 14 to "奇幻", 36 to "历史", 27 to "恐怖", 10402 to "音乐", 9648 to "悬疑",
            10749 to "爱情", 878 to "科幻", 53 to "惊悚", 10752 to "战争", 37 to "西部", 10759 to "动作冒险",
            10765 to "科幻奇幻", 10764 to "真人秀", 10767 to "脱口秀", 10762 to "儿童", 10768 to "战争政治",
            10766 to "肥皂剧", 10763 to "新闻")
        /**
         * Codes not in this map pass through as the raw code.
         */
        private val COUNTRIES = mapOf("CN" to "中国大陆", "HK" to "中国香港", "TW" to "中国台湾", "US" to "美国",
            "JP" to "日本", "KR" to "韩国", "GB" to "英国", "FR" to "法国")

        fun mapRecord(record: TmdbRecord, type: CatalogMediaType): CatalogTitle {
            // Movies read title and releaseDate; every other type reads name and firstAirDate.
            val displayName = (if (type == CatalogMediaType.MOVIE) record.title else record.name).orEmpty()
            if (record.id <= 0 || displayName.isBlank()) throw IllegalArgumentException("TMDB 返回了缺失 ID 或片名的记录")
            val genreIds = record.genreIds.orEmpty()
            // Genre 16 wins over the other cases, so a TV record with [16, 10764] becomes 连续动画,
            // not 综艺.
            val category = when {
                16 in genreIds -> if (type == CatalogMediaType.MOVIE) "动画电影" else "连续动画"
                type != CatalogMediaType.MOVIE && (10764 in genreIds || 10767 in genreIds) -> "综艺"
                type == CatalogMediaType.MOVIE -> "电影"
                else -> "电视剧"
            }
            return CatalogTitle(
                CatalogId(provider = "tmdb", mediaType = type, value = record.id),
                displayName,
                record.posterPath?.takeIf { it.startsWith("/") }?.let { "https://image.tmdb.org/t/p/w500$it" }.orEmpty(),
                (if (type == CatalogMediaType.MOVIE) record.releaseDate else record.firstAirDate).orEmpty().take(4),
                category,
                record.originCountry.orEmpty().map { COUNTRIES[it] ?: it },
                genreIds.mapNotNull { GENRES[it] },
                record.overview.orEmpty(),
                record.voteAverage.takeIf { record.voteCount > 0 && record.voteAverage > 0.0 },
            )
        }
    }
}
