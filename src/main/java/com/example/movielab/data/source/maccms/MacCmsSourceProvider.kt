/*
 * Serves one MacCMS catalog site as a SourceProvider. JSON sites go through MacCmsApi, while sites
 * whose URL ends in /xml are fetched with OkHttp and parsed by MacCmsXmlParser. Site responses
 * become movie pages through toPage and toMovie, and the play lines come from parsePlaySources.
 * getDetail also fetches a first page of the same category to fill in related titles, and
 * getPlaySources reuses getDetail. The only mutable state is the cached category mapping, which is
 * stored once a non-empty category list has been read.
 */
package com.example.movielab.data.source.maccms

import com.example.movielab.data.catalog.MacCmsCategoryTree
import com.example.movielab.data.model.Episode
import com.example.movielab.data.model.FilterOptions
import com.example.movielab.data.model.MacCmsResponse
import com.example.movielab.data.model.MacCmsVodItem
import com.example.movielab.data.model.Movie
import com.example.movielab.data.model.MovieCategory
import com.example.movielab.data.model.MovieDetail
import com.example.movielab.data.model.PageResult
import com.example.movielab.data.model.PlaybackSource
import com.example.movielab.data.model.SourceStatus
import com.example.movielab.data.network.NetworkModule
import com.example.movielab.data.source.SourceProvider
import com.example.movielab.data.source.SourceTestResult
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * MacCMS 资源站（JSON 接口，或以 /at/xml 结尾的 XML 接口）。
 * 返回的影片 id 为站内 vod_id，并带上本站 sourceId；详情也接受 "sourceId:vodId" 形式的 id。
 */
class MacCmsSourceProvider(
    override val sourceId: String,
    override val sourceName: String,
    val baseUrl: String,
    private val api: MacCmsApi = NetworkModule.macCmsApi,
    private val client: OkHttpClient = NetworkModule.okHttpClient
) : SourceProvider {

    /**
     * A trailing slash and letter case are ignored, so a base URL ending in "/at/XML/" also counts
     * as an XML source.
     */
    private val isXml = baseUrl.trimEnd('/').endsWith("/xml", ignoreCase = true)

    @Volatile
    private var categoryMapping: CategoryMapping? = null

    /**
     * GET baseUrl with params; the body is read as JSON, or through MacCmsXmlParser for XML sources.
     */
    suspend fun getCatalogResponse(params: Map<String, String>): MacCmsResponse = withContext(Dispatchers.IO) {
        // setQueryParameter replaces any parameter of the same name already in baseUrl; toHttpUrl
        // throws IllegalArgumentException on a malformed base URL.
        val url = baseUrl.toHttpUrl().newBuilder()
            .apply { params.forEach { (key, value) -> setQueryParameter(key, value) } }
            .build()
        // execute() blocks, which is why the body runs on Dispatchers.IO; use closes the response
        // on every path.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "接口返回 HTTP ${response.code}" }
            // A missing body is read as an empty string.
            val body = response.body?.string().orEmpty()
            // Gson returns null for an empty body, which becomes IllegalArgumentException and
            // lands in the FORMAT_ERROR branch of testSourceDetailed.
            if (isXml) MacCmsXmlParser.parse(body)
            else NetworkModule.gson.fromJson(body, MacCmsResponse::class.java)
                ?: throw IllegalArgumentException("接口返回内容为空")
        }
    }

    /**
     * Example for XML: typeId "5" with page 2 gives ac=detail, t=5 and pg=2; the null keyword and
     * ids drop out through listOfNotNull. For JSON, a non-null ids goes to getVideoDetail, and
     * typeId, page and keyword are not sent.
     */
    private suspend fun videos(typeId: String? = null, page: Int = 1, keyword: String? = null, ids: String? = null): MacCmsResponse =
        if (isXml) {
            getCatalogResponse(listOfNotNull("ac" to "detail", typeId?.let { "t" to it }, "pg" to page.toString(),
                keyword?.let { "wd" to it }, ids?.let { "ids" to it }).toMap())
        } else if (ids != null) {
            api.getVideoDetail(baseUrl, ids = ids)
        } else {
            api.getVideos(baseUrl, typeId = typeId, page = page, keyword = keyword)
        }

    private suspend fun categoryResponse(): MacCmsResponse =
        if (isXml) getCatalogResponse(mapOf("ac" to "list")) else api.getCategories(baseUrl)

    /**
     * The elapsed time is measured on failure as well, so a timeout reports how long the request
     * waited.
     */
    override suspend fun testSourceDetailed(): SourceTestResult {
        val format = if (isXml) "XML" else "JSON"
        val start = System.currentTimeMillis()
        return try {
            val response = getCatalogResponse(mapOf("ac" to "list"))
            // Codes 1 and 200 both count as success; any other code throws IllegalStateException,
            // which is reported as SERVER_ERROR.
            check(response.code in listOf(1, 200)) { "接口返回错误：${response.msg.orEmpty()}" }
            SourceTestResult(SourceStatus.OK, System.currentTimeMillis() - start, format, "响应正常")
        } catch (e: Exception) {
            // SocketTimeoutException is a subclass of IOException, so its branch must come first
            // or timeouts would show as network errors.
            val status = when (e) {
                is SocketTimeoutException -> SourceStatus.TIMEOUT
                is IOException -> SourceStatus.NETWORK_ERROR
                is IllegalStateException -> SourceStatus.SERVER_ERROR
                else -> SourceStatus.FORMAT_ERROR
            }
            SourceTestResult(status, System.currentTimeMillis() - start, format, e.message ?: status.displayName)
        }
    }

    /**
     * Categories with a blank name or no usable id are dropped rather than failing the whole list.
     */
    override suspend fun getCategories(): Result<List<MovieCategory>> = runCatching {
        categoryResponse().categories.orEmpty().mapNotNull { item ->
            val name = item.typeName?.trim()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            MovieCategory(idText(item.typeId) ?: return@mapNotNull null, name)
        }
    }

    /**
     * 按分类名找出电影/电视剧/综艺/动漫的分类 ID；成功读到分类后缓存。
     */
    suspend fun getCategoryMapping(): CategoryMapping {
        // A cached mapping means the site is asked for categories only once per provider.
        categoryMapping?.let { return it }
        // A failed request becomes an empty list, which is not cached, so the next call tries
        // again.
        val raw = runCatching { categoryResponse().categories }.getOrNull().orEmpty()
        // Names are trimmed and matched exactly against the aliases; the first category that
        // matches wins, and no match gives a null id.
        fun find(vararg names: String) = idText(raw.firstOrNull { it.typeName?.trim() in names }?.typeId)
        return CategoryMapping(
            movieTypeId = find("电影", "电影片"),
            tvTypeId = find("电视剧", "连续剧"),
            varietyTypeId = find("综艺", "综艺片"),
            animeTypeId = find("动漫", "动漫片", "动画"),
            rawCategories = raw
        ).also { if (raw.isNotEmpty()) categoryMapping = it }
    }

    /**
     * Errors from the request or from page building come back as a failed Result instead of being
     * thrown.
     */
    override suspend fun getMovieList(categoryId: String?, page: Int, filter: FilterOptions?): Result<PageResult<Movie>> =
        runCatching { toPage(videos(typeId = categoryId, page = page), page) }

    override suspend fun search(keyword: String, page: Int): Result<PageResult<Movie>> =
        runCatching { toPage(videos(keyword = keyword, page = page), page) }

    override suspend fun getDetail(movieId: String): Result<MovieDetail> = runCatching {
        // "src1:1001" becomes "1001", and a plain "1001" is unchanged; only the first item of the
        // response is used.
        val item = videos(ids = movieId.substringAfterLast(":")).list.orEmpty().firstOrNull()
            ?: throw NoSuchElementException("未找到该影片详情")
        val movie = toMovie(item)
        // 相关推荐取同分类第一页；读取失败时不影响详情
        val related = getMovieList(idText(item.typeId), 1).getOrNull()?.items.orEmpty()
            .filter { it.id != movie.id }.take(6)
        MovieDetail(movie = movie, playSources = parsePlaySources(item.vodPlayFrom, item.vodPlayUrl), relatedMovies = related)
    }

    override suspend fun getPlaySources(movieId: String): Result<List<PlaybackSource>> =
        getDetail(movieId).map { it.playSources }

    private fun toPage(response: MacCmsResponse, page: Int): PageResult<Movie> {
        // Items without vod_name are skipped, so the list can be shorter than the site's page.
        val items = response.list.orEmpty().mapNotNull { item -> item.vodName?.let { toMovie(item) } }
        // When the response gives no parseable page, the requested page is used; a page count of 0
        // means hasMore is false.
        val actualPage = MacCmsCategoryTree.number(response.page) ?: page
        val pageCount = MacCmsCategoryTree.number(response.pageCount) ?: 0
        return PageResult(items, actualPage, pageCount, MacCmsCategoryTree.number(response.total) ?: items.size, actualPage < pageCount)
    }

    /**
     * A non-numeric score gives 0.0, and HTML tags and &nbsp; are stripped: "<p>A&nbsp;B</p>"
     * becomes "A B".
     */
    private fun toMovie(item: MacCmsVodItem): Movie = Movie(
        id = idText(item.vodId).orEmpty(),
        title = item.vodName.orEmpty().trim(),
        poster = item.vodPic.orEmpty().trim(),
        rating = item.vodScore?.toDoubleOrNull() ?: 0.0,
        year = item.vodYear.orEmpty(),
        region = item.vodArea.orEmpty(),
        category = item.typeName.orEmpty(),
        tags = listOfNotNull(item.vodRemarks?.trim()?.takeIf { it.isNotBlank() }),
        description = item.vodContent.orEmpty().replace(Regex("<[^>]*>"), "").replace("&nbsp;", " ").trim(),
        director = item.vodDirector.orEmpty(),
        actors = item.vodActor.orEmpty(),
        sourceId = sourceId
    )

    /**
     * idText uses the value's text when it is not a number; blank text or a null value gives null.
     */
    companion object {
        /** Integral numbers lose the ".0" Gson gives them: 1001.0 gives "1001". */
        private fun idText(value: Any?): String? =
            MacCmsCategoryTree.number(value)?.toString() ?: value?.toString()?.takeIf { it.isNotBlank() }

        /**
         * 线路以 $$$ 分隔，集以 # 分隔，每集为 "名称$地址"；没有名称时按序号命名，空地址跳过。
         */
        fun parsePlaySources(playFrom: String?, playUrl: String?): List<PlaybackSource> {
            // Line names are matched to URL groups by position.
            val names = playFrom.orEmpty().split("\$\$\$")
            // The index counts every group, dropped ones included, so ids and fallback names stay
            // aligned with playFrom: if group 0 is empty, the second group is still "line_1" and
            // takes the second name.
            return playUrl.orEmpty().split("\$\$\$").mapIndexedNotNull { line, urls ->
                val episodes = urls.split("#").map { it.trim() }.filter { it.isNotBlank() }.mapIndexedNotNull { index, part ->
                    val url = part.substringAfter("$").trim()
                    // Without a "$", substringAfter returns the whole part, so "a.m3u8" becomes a
                    // URL with no name and is called "第1集".
                    val name = if (part.contains("$")) part.substringBefore("$").trim() else ""
                    // The index comes from the blank-filtered list, so a skipped entry still uses
                    // a number: in "A$#B$b", B gets id "0_1".
                    if (url.isBlank()) null
                    else Episode("${line}_$index", name.ifBlank { "第${index + 1}集" }, url, index)
                }
                // A missing or blank line name falls back to "线路" plus the line's 1-based number.
                val name = names.getOrNull(line)?.trim().orEmpty().ifBlank { "线路${line + 1}" }
                // A group with no playable episode is dropped entirely.
                if (episodes.isEmpty()) null else PlaybackSource("line_$line", name, episodes)
            }
        }
    }
}
