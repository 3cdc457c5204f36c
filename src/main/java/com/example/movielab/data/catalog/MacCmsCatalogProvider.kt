/*
 * Loads catalog pages from a MacCMS-style video API and turns them into CatalogTitle results,
 * interleaving pages across the subcategories of the chosen category. discover drives it: it picks
 * one subcategory per round, fetches that subcategory's page through fullPage, filters records by
 * year and region, and records each stream's page and total counts in a shared bounds map. The
 * category tree is fetched once and reused by categories, discover and mapRecord. The fetch
 * function can be swapped in, so paging can run without the network.
 */
package com.example.movielab.data.catalog

import com.example.movielab.data.model.FilterOptions
import com.example.movielab.data.model.MacCmsResponse
import com.example.movielab.data.model.MacCmsVodItem
import com.example.movielab.data.model.PageResult
import com.example.movielab.data.model.PageTrace
import com.example.movielab.data.model.SortOption
import com.example.movielab.data.source.maccms.MacCmsSourceProvider
import java.io.IOException
import java.net.URI
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MacCmsCatalogProvider(
    val sourceId: String = "builtin_02_jszy",
    override val name: String = "极速资源",
    endpoint: String = "https://jszyapi.com/api.php/provide/vod/at/json",
    private val supportsYear: Boolean = true,
    private val supportsArea: Boolean = false,
    private val fetch: suspend (Map<String, String>) -> MacCmsResponse =
        MacCmsSourceProvider(sourceId, name, endpoint)::getCatalogResponse,
) : CatalogProvider {
    /**
     * Rejects any scheme other than http or https, and certain host suffixes, so a bad endpoint
     * fails at construction rather than on first fetch.
     */
    init {
        val uri = URI(endpoint)
        require(uri.scheme in listOf("http", "https") &&
            !uri.host.orEmpty().endsWith("example.com")) {
            "资料源必须具有用户提供的真实接口 URL"
        }
    }

    /**
     * Identifies one paged stream: a filter combined with one subcategory id, or null when the
     * category has no subcategories.
     */
    private data class StreamKey(
        val filter: FilterOptions,
        val typeId: Int?,
    )

    /**
     * Page and item counts reported by the API for one stream; exact becomes false once any record
     * was dropped by local filtering.
     */
    private data class Bounds(
        val pages: Int,
        val total: Int,
        val exact: Boolean = true,
    )

    private val treeMutex = Mutex()
    private var tree: MacCmsCategoryTree? = null
    /**
     * Set once per provider instance and never reset, so after one source lacks details in
     * videolist, later pages skip that attempt.
     */
    private var useBatchDetails = false
    /**
     * Insertion-ordered so the oldest keys are evicted first; re-storing an existing key keeps its
     * original position.
     */
    private val bounds = linkedMapOf<StreamKey, Bounds>()

    override suspend fun categories(): List<String> = categoryTree().categories()

    /**
     * Page maps to a global round counter. With 3 subcategories, page 2 is round 1, which reads
     * subcategory 1 at its local page 1, and round 3 reads subcategory 0 at local page 2. Each
     * call makes at most 3 HTTP page reads and stops early at 20 results.
     */
    override suspend fun discover(filter: FilterOptions, page: Int): PageResult<CatalogTitle> {
        require(page > 0)
        // Starting again from page 1 drops the cached counts for this filter, so they are read
        // fresh.
        if (page == 1) synchronized(bounds) { bounds.keys.removeAll { it.filter == filter } }
        val categoryTree = categoryTree()
        val subclasses = categoryTree.categoryIds(filter.category).toList()
        val routes = subclasses.ifEmpty { listOf<Int?>(null) }
        var round = page - 1
        val results = mutableListOf<Pair<CatalogTitle, Double>>()
        var scanned = 0
        var mapped = 0
        var requests = 0
        var incomplete = false
        var more = true
        val loaded = mutableListOf<Int>()
        val pageTraces = mutableListOf<String>()
        // The decade and "earlier" options are never sent to the server, and neither is any year
        // when the source lacks year support; those cases are filtered locally instead.
        val yearAllowed = filter.year != "2020年代" && filter.year != "更早" &&
            (supportsYear || filter.year == "全部")
        val areaAllowed = supportsArea || filter.region == "全部"
        while (requests < 3 && results.size < 20) {
            coroutineContext.ensureActive()
            // Subcategories are read round-robin: each round moves to the next subcategory.
            val route = round % routes.size
            val localPage = round / routes.size + 1
            val key = StreamKey(filter, routes[route])
            val known = synchronized(bounds) { bounds[key] }
            // A stream whose known page count is already passed is skipped without a request, but
            // the round still advances below.
            if (known == null || localPage <= known.pages) {
                val params = mutableMapOf("pg" to localPage.toString(),
                    "pagesize" to "20")
                routes[route]?.let { params["t"] = it.toString() }
                if (filter.year != "全部" && yearAllowed) params["year"] = filter.year
                if (filter.region != "全部" && areaAllowed) {
                    params["area"] = areaParameter(filter.region)
                }
                val response = fullPage(params)
                validate(response)
                // A reply for a different page than the one asked for is treated as an error
                // rather than merged.
                val actualPage = MacCmsCategoryTree.number(response.page)
                if (actualPage != localPage) {
                    throw IllegalStateException("资料源返回了错误页码")
                }
                val returnedPages = checkNotNull(
                    MacCmsCategoryTree.number(response.pageCount),
                ) { "接口缺少总页数" }
                val returnedTotal = checkNotNull(
                    MacCmsCategoryTree.number(response.total),
                ) { "接口缺少总条数" }
                check(returnedPages >= 0 && returnedTotal >= 0) { "接口分页数据无效" }
                // Evicts down to 256 stream entries after each store.
                synchronized(bounds) {
                    bounds[key] = Bounds(returnedPages, returnedTotal)
                    while (bounds.size > 256) bounds.remove(bounds.keys.first())
                }
                loaded += localPage
                val routeName = routes[route]?.let {
                    categoryTree.nodes[it]?.name ?: "全部"
                } ?: "全部"
                pageTraces += "$routeName pg=$localPage"
                val records = response.list.orEmpty()
                scanned += records.size
                records.forEach { item ->
                    val title = mapRecord(item, categoryTree) ?: return@forEach
                    mapped++
                    val actualRoute = MacCmsCategoryTree.number(item.typeId)
                    // A record outside the requested subcategory means the source ignored the t
                    // parameter, so the whole call fails instead of showing mixed results.
                    if (routes[route] != null && actualRoute != routes[route]) {
                        throw IOException("资料源忽略分类条件，已停止展示")
                    }
                    val yearMatches = matchesYear(title.year, filter.year)
                    val areaMatches = matchesArea(
                        title.countries.joinToString("/"), filter.region,
                    )
                    if (yearMatches && areaMatches) {
                        results += title to (item.vodHits?.toString()
                            ?.toDoubleOrNull() ?: 0.0)
                    } else {
                        incomplete = true
                    }
                }
                // Once set, incomplete stays true for the rest of the call, so every later stream
                // read in it is also marked inexact.
                if (incomplete) {
                    synchronized(bounds) {
                        bounds[key] = bounds.getValue(key).copy(exact = false)
                    }
                }
                requests++
            }
            round++
            // More results exist while any subcategory still has an unread page at its next turn.
            more = routes.indices.any { index ->
                val nextPage = (round + (index - round % routes.size +
                    routes.size) % routes.size) / routes.size + 1
                // Computes the local page each subcategory would read at its next turn. With 3
                // routes and round now 4, index 0 next comes up at round 6, so (4 + 2) / 3 + 1
                // gives page 3.
                val nextKnown = synchronized(bounds) { bounds[StreamKey(filter, routes[index])] }
                nextKnown == null || nextPage <= nextKnown.pages
            }
            // Stops after the first productive round when every filter went to the server and
            // nothing was dropped; otherwise it keeps reading until the request or result limit.
            if (!more || (results.isNotEmpty() && (yearAllowed && areaAllowed && !incomplete))) break
        }
        val routeBounds = routes.map { synchronized(bounds) { bounds[StreamKey(filter, it)] } }
        val exact = routeBounds.all { it?.exact == true } && yearAllowed && areaAllowed && !incomplete
        val total = routeBounds.sumOf { it?.total ?: 0 }
        // The last global page for route i with p pages is (p - 1) * n + i + 1. For example, n =
        // 3, i = 1 and p = 4 give 11. Any unqueried route makes this 0.
        val maxPage = if (routeBounds.any { it == null }) 0 else
            routeBounds.filterNotNull().mapIndexed { index, routeBound ->
                if (routeBound.pages <= 0) 0
                else (routeBound.pages - 1).coerceAtLeast(0) * routes.size + index + 1
            }.maxOrNull() ?: 0
        // Sorting only reorders the records read in this call. distinctBy then keeps the first
        // occurrence of each id after sorting.
        val sorted = when (filter.sortBy) {
            SortOption.POPULAR -> results.sortedByDescending { it.second }
            SortOption.RATING -> results.sortedByDescending { it.first.rating ?: -1.0 }
            SortOption.LATEST -> results
        }.map { it.first }.distinctBy { it.id.key }
        val status = buildList {
            add("已读取：${pageTraces.joinToString("；")}")
            if (routes.size > 1) add("按真实子分类轮流分页（已查询 ${routeBounds.count { it != null }}/${routes.size} 类）")
            if (!areaAllowed) add("该源未可靠支持地区参数，按记录的 vod_area 在已读取范围过滤")
            if (!yearAllowed || !areaAllowed || incomplete) {
                add("部分条件在已读取范围内过滤，每次最多读取 3 页；仍可继续查找")
            }
            add(
                when (filter.sortBy) {
                    SortOption.POPULAR -> "热度仅按本批记录的站源点击量排序，不代表全库榜单"
                    SortOption.RATING -> "评分仅在本批已读取结果中排序"
                    SortOption.LATEST -> "各子类按接口更新时间分页，年份条件使用 vod_year"
                },
            )
        }.joinToString("\n")
        // Returns the advanced round counter. Auto-loading pauses when records were scanned but
        // all of them were filtered out and more remain.
        return PageResult(
            sorted,
            round,
            maxPage,
            total,
            more,
            PageTrace(
                sourceId, loaded, scanned, mapped, sorted.size, exact, status,
                pauseAutoLoad = sorted.isEmpty() && scanned > 0 && more,
            ),
        )
    }

    /**
     * First tries videolist. If it returns records but none of them carry a picture, year or area,
     * it switches to list plus a single batch detail request.
     */
    private suspend fun fullPage(params: Map<String, String>): MacCmsResponse {
        if (!useBatchDetails) {
            val response = fetch(params + ("ac" to "videolist"))
            validate(response)
            val first = response.list.orEmpty()
            if (first.isEmpty() || first.any {
                    it.vodPic != null || it.vodYear != null || it.vodArea != null
                }) return response
            // The source omits details in videolist; switch to list + batch detail lookups.
            useBatchDetails = true
        }
        // Records whose vod_id does not parse are dropped here. The rebuilt list follows the list
        // order, and any id missing from the detail reply fails the page.
        val response = fetch(params + ("ac" to "list"))
        validate(response)
        val items = response.list.orEmpty()
        val ids = items.mapNotNull { MacCmsCategoryTree.number(it.vodId) }
        if (ids.isEmpty()) return response
        val detailResponse = fetch(
            mapOf("ac" to "detail", "ids" to ids.joinToString(",")),
        )
        validate(detailResponse)
        val detailsById = detailResponse.list.orEmpty().associateBy {
            MacCmsCategoryTree.number(it.vodId)
        }
        check(ids.all { detailsById[it] != null }) { "批量详情未完整返回本页影片，点击重试" }
        return response.copy(list = ids.map { detailsById.getValue(it) })
    }

    /**
     * The mutex ensures only one caller fetches the tree; a failed fetch or an empty tree leaves
     * tree null, so the next call tries again.
     */
    private suspend fun categoryTree(): MacCmsCategoryTree = treeMutex.withLock {
        tree?.let { return@withLock it }
        val response = fetch(mapOf("ac" to "list", "pg" to "1", "pagesize" to "1"))
        validate(response)
        MacCmsCategoryTree(response.categories.orEmpty())
            .also { check(it.nodes.isNotEmpty()) { "资料源未返回分类树，无法准确分类" } }
            .also { tree = it }
    }

    /**
     * Accepts code 1 or 200 with a non-null list; anything else throws, carrying the server's msg
     * when one is present.
     */
    private fun validate(response: MacCmsResponse) {
        if (response.code !in listOf(1, 200) || response.list == null) {
            throw IllegalStateException("影视接口未返回有效列表：${response.msg ?: ""}")
        }
    }

    /**
     * Returns null for records without a positive id or a non-blank name. The cover is kept only
     * if it is an http or https URL, area text is split on slashes, commas, enumeration commas and
     * &nbsp;, HTML tags are stripped from the description, and a score is kept only if it is above
     * 0 and at most 10.
     */
    fun mapRecord(item: MacCmsVodItem, tree: MacCmsCategoryTree): CatalogTitle? {
        val id = MacCmsCategoryTree.number(item.vodId) ?: return null
        if (id <= 0) return null
        val title = item.vodName?.trim()?.takeIf(String::isNotBlank) ?: return null
        val category = tree.nodes[MacCmsCategoryTree.number(item.typeId)]
        val cover = item.vodPic?.trim()?.takeIf {
            it.startsWith("https://") || it.startsWith("http://")
        }.orEmpty()
        val year = item.vodYear?.trim().orEmpty()
        // An unknown or missing type id passes -1 to mediaType.
        val type = tree.mediaType(category?.id ?: -1)
        return CatalogTitle(
            CatalogId("maccms:${sourceId}", type, id),
            title,
            cover,
            year,
            category?.name ?: item.typeName.orEmpty(),
            item.vodArea.orEmpty().split(Regex("[/,，、]|&nbsp;"))
                .map(String::trim)
                .filter(String::isNotBlank),
            emptyList(),
            item.vodContent.orEmpty().replace(Regex("<[^>]*>"), "").replace("&nbsp;", " "),
            item.vodScore?.toDoubleOrNull()?.takeIf { it in 0.0..10.0 && it > 0.0 },
            "站源",
            sourceId,
            id.toString(),
        )
    }

    companion object {
        /**
         * Converts the filter's region labels for mainland China, Hong Kong and Taiwan into the
         * shorter forms sent as the area parameter; any other label is sent unchanged.
         */
        fun areaParameter(region: String): String = when (region) {
            "中国大陆" -> "大陆"
            "中国香港" -> "香港"
            "中国台湾" -> "台湾"
            else -> region
        }

        /**
         * Uses substring matching on the joined countries, so "中国大陆/香港" matches both the mainland
         * and the Hong Kong filter. The mainland filter also accepts "内地".
         */
        fun matchesArea(area: String, region: String): Boolean {
            if (region == "全部") return true
            val accepted = when (region) {
                "中国大陆" -> listOf("中国大陆", "大陆", "内地")
                else -> listOf(areaParameter(region))
            }
            return accepted.any(area::contains)
        }

        /**
         * A year that is not a plain integer never matches a specific request. The decade option
         * covers 2020 to 2029 and the "earlier" option covers 1900 to 2019.
         */
        fun matchesYear(year: String, requested: String): Boolean {
            if (requested == "全部") return true
            val parsed = year.toIntOrNull() ?: return false
            return when (requested) {
                "2020年代" -> parsed in 2020..2029
                "更早" -> parsed in 1900..2019
                else -> parsed == requested.toIntOrNull()
            }
        }
    }
}
