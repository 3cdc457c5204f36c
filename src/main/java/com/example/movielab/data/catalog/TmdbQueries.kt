/*
 * Turns one FilterOptions and page number into one TMDB query per media type, each a parameter map
 * paired with its type. The category decides whether MOVIE, TV or both are queried, and for some
 * categories it also adds a genre filter. Sort, region and year then add keys, and several of
 * their date field names depend on whether the query is for movies or TV. Unsupported categories,
 * regions or years throw instead of being skipped.
 */
package com.example.movielab.data.catalog

import com.example.movielab.data.model.FilterOptions
import com.example.movielab.data.model.SortOption

/**
 * 把统一筛选条件翻译成 TMDB 查询。部分分类在 TMDB 侧由流派近似：
 * 动漫、动画电影、连续动画 = 16；综艺 = 10764|10767；纪录片 = 99。
 */
object TmdbQueries {
    /**
     * Maps display region names to ISO country codes; any region other than these six or 全部 makes
     * build throw.
     */
    private val countryCodes = mapOf(
        "中国大陆" to "CN",
        "中国香港" to "HK",
        "中国台湾" to "TW",
        "美国" to "US",
        "日本" to "JP",
        "韩国" to "KR",
    )

    @Suppress("ThrowsCount")
    fun build(filter: FilterOptions, page: Int): List<TmdbQuery> {
        // The page is checked first, so an out-of-range page throws IllegalArgumentException even
        // when the category is also unsupported.
        require(page in 1..500) { "TMDB 最多提供前 500 页" }

        // 全部, 动漫 and 纪录片 give two queries for the same page, one for MOVIE and one for TV; an
        // unknown category throws IllegalStateException.
        val mediaTypes = when (filter.category) {
            "全部" -> listOf(CatalogMediaType.MOVIE, CatalogMediaType.TV)
            "动漫" -> listOf(CatalogMediaType.MOVIE, CatalogMediaType.TV)
            "电影" -> listOf(CatalogMediaType.MOVIE)
            "电视剧" -> listOf(CatalogMediaType.TV)
            "连续动画" -> listOf(CatalogMediaType.TV)
            "综艺" -> listOf(CatalogMediaType.TV)
            "纪录片" -> listOf(CatalogMediaType.MOVIE, CatalogMediaType.TV)
            "动画电影" -> listOf(CatalogMediaType.MOVIE)
            else -> error("TMDB 不支持该分类：${filter.category}")
        }

        // Each media type gets its own fresh map, because its sort and date keys differ from the
        // other type's.
        return mediaTypes.map { mediaType ->
            val isMovie = mediaType == CatalogMediaType.MOVIE
            // linkedMapOf keeps insertion order, so language, include_adult and page come before
            // the keys added below.
            val params = linkedMapOf(
                "language" to "zh-CN",
                "include_adult" to "false",
                "page" to page.toString(),
            )
            params["sort_by"] = when (filter.sortBy) {
                SortOption.POPULAR -> "popularity.desc"
                SortOption.RATING -> "vote_average.desc"
                // Movies and TV use different date fields, so a TV query sorted by LATEST gets
                // first_air_date.desc.
                SortOption.LATEST -> if (isMovie) "primary_release_date.desc" else "first_air_date.desc"
            }
            // Only rating sort adds a 50-vote minimum, so titles with very few votes do not reach
            // the top.
            if (filter.sortBy == SortOption.RATING) params["vote_count.gte"] = "50"

            // 全部, 电影 and 电视剧 have no case here, so they add no genre filter.
            when (filter.category) {
                "动漫", "动画电影" -> params["with_genres"] = "16"
                "连续动画" -> params["with_genres"] = "16"
                "综艺" -> params["with_genres"] = "10764|10767"
                "纪录片" -> params["with_genres"] = "99"
            }
            if (filter.region != "全部") {
                // An unmapped region throws rather than quietly dropping the region filter.
                val countryCode = countryCodes[filter.region]
                    ?: error("不支持地区“${filter.region}”，请选择具体国家或地区")
                params["with_origin_country"] = countryCode
            }

            val dateKey = if (isMovie) "primary_release_date" else "first_air_date"
            // 更早 sets only an upper bound of 2019-12-31, 2020年代 sets both bounds, and any other
            // value is read as a single year.
            when (filter.year) {
                "全部" -> Unit
                "更早" -> params["$dateKey.lte"] = "2019-12-31"
                "2020年代" -> {
                    params["$dateKey.gte"] = "2020-01-01"
                    params["$dateKey.lte"] = "2029-12-31"
                }
                else -> {
                    // The parsed number is only checked, so 1899 or abc throws while 2023 passes,
                    // and the original string is what gets sent.
                    filter.year.toIntOrNull()?.takeIf { it in 1900..2100 }
                        ?: throw IllegalArgumentException("无效年份")
                    params[if (isMovie) "primary_release_year" else "first_air_date_year"] = filter.year
                }
            }

            TmdbQuery(mediaType = mediaType, params = params)
        }
    }
}
