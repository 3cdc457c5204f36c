/*
 * Declares an open SourceProvider for HTML sites, holding the site URL, a POST flag and
 * HtmlParseRules selectors as constructor properties. Because the class is open, a subclass can
 * override any of its suspend methods. Each content method reports its outcome through Kotlin's
 * Result instead of throwing.
 */
package com.example.movielab.data.source.html

import com.example.movielab.data.model.FilterOptions
import com.example.movielab.data.model.Movie
import com.example.movielab.data.model.MovieCategory
import com.example.movielab.data.model.MovieDetail
import com.example.movielab.data.model.PageResult
import com.example.movielab.data.model.PlaybackSource
import com.example.movielab.data.source.SourceProvider
import com.example.movielab.data.source.SourceTestResult

/** 基于解析规则的通用页面解析器骨架。 */
open class HtmlSourceProvider(
    override val sourceId: String,
    override val sourceName: String,
    val siteUrl: String,
    val isPostMethod: Boolean = false,
    val parseRules: HtmlParseRules = HtmlParseRules()
) : SourceProvider {

    override suspend fun getCategories(): Result<List<MovieCategory>> =
        Result.success(emptyList()) //占位

    /**
     * Returns Result.failure wrapping UnsupportedOperationException without reading its arguments,
     * so the caller gets the error as a value and nothing is thrown; search, getDetail and
     * getPlaySources below behave the same way.
     */
    override suspend fun getMovieList(
        categoryId: String?,
        page: Int,
        filter: FilterOptions?
    ): Result<PageResult<Movie>> =
        Result.failure(UnsupportedOperationException("HTML 页面解析器待第二阶段规则引擎接入"))

    override suspend fun search(keyword: String, page: Int): Result<PageResult<Movie>> =
        Result.failure(UnsupportedOperationException("HTML 页面解析器待第二阶段规则引擎接入"))

    override suspend fun getDetail(movieId: String): Result<MovieDetail> =
        Result.failure(UnsupportedOperationException("HTML 页面解析器待第二阶段规则引擎接入"))

    override suspend fun getPlaySources(movieId: String): Result<List<PlaybackSource>> =
        Result.failure(UnsupportedOperationException("HTML 页面解析器待第二阶段规则引擎接入"))

    override suspend fun testConnection(): Result<Long> = Result.success(80L)//占位

    /**
     * A plain super call compiles only because SourceProvider gives testSourceDetailed a default
     * body, since Kotlin rejects super calls to abstract interface members.
     */
    override suspend fun testSourceDetailed(): SourceTestResult {
        return super.testSourceDetailed()
    }
}
