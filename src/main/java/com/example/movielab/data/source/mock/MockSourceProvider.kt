/*
 * Serves a fixed in-memory catalogue through the SourceProvider interface, reading every movie
 * list from MockDataSource. getMovieList filters, sorts and pages the shared allFilterMovies list.
 * search matches keywords against that same list without paging. getDetail and getPlaySources look
 * up a movie by id and attach sample playback sources built from its title. Every method returns
 * Result.success and never produces a failure.
 */
package com.example.movielab.data.source.mock

import com.example.movielab.data.model.FilterOptions
import com.example.movielab.data.model.Movie
import com.example.movielab.data.model.MovieCategory
import com.example.movielab.data.model.MovieDetail
import com.example.movielab.data.model.PageResult
import com.example.movielab.data.model.PlaybackSource
import com.example.movielab.data.model.SortOption
import com.example.movielab.data.source.SourceProvider

/**
 * 演示/内置影源提供者。
 */
class MockSourceProvider(
    override val sourceId: String = "src_mock_default",
    override val sourceName: String = "MovieLab 官方推荐源"
) : SourceProvider {

    /**
     * Returns the same six categories on every call, with "all" first.
     */
    override suspend fun getCategories(): Result<List<MovieCategory>> {
        return Result.success(
            listOf(
                MovieCategory("all", "全部"),
                MovieCategory("movie", "电影"),
                MovieCategory("tv", "电视剧"),
                MovieCategory("anime", "动漫"),
                MovieCategory("variety", "综艺"),
                MovieCategory("doc", "纪录片")
            )
        )
    }

    override suspend fun getMovieList(
        categoryId: String?,
        page: Int,
        filter: FilterOptions?
    ): Result<PageResult<Movie>> {
        // 1. 获取原始数据
        val rawMovies = MockDataSource.allFilterMovies

        // 2. 应用过滤条件
        var filteredMovies = rawMovies
        // A null filter skips both filtering and sorting and keeps the raw order. A field equal to
        // the "全部" label places no constraint. Category and region match by substring, while year
        // needs an exact match.
        if (filter != null) {
            if (filter.category != "全部") {
                filteredMovies = filteredMovies.filter { it.category.contains(filter.category) }
            }
            if (filter.region != "全部") {
                filteredMovies = filteredMovies.filter { it.region.contains(filter.region) }
            }
            if (filter.year != "全部") {
                filteredMovies = filteredMovies.filter { it.year == filter.year }
            }
            // 排序
            when (filter.sortBy) {
                SortOption.RATING -> {
                    filteredMovies = filteredMovies.sortedByDescending { it.rating }
                }
                SortOption.LATEST -> {
                    filteredMovies = filteredMovies.sortedByDescending { it.year }
                }
                SortOption.POPULAR -> { /* 按热度：保持原始顺序 */ }
            }
        }

        // 3. 模拟分页 (每页 12 条)
        val pageSize = 12
        // Pages are 1-based, so page 2 gives startIndex 12 and items 12 to 23. A start past the
        // end yields an empty page rather than an error.
        val startIndex = (page - 1) * pageSize
        val paginated = if (startIndex < filteredMovies.size) {
            filteredMovies.subList(startIndex, minOf(startIndex + pageSize, filteredMovies.size))
        } else {
            emptyList()
        }
        // Ceiling division: 25 matches give (25 + 11) / 12 = 3 pages. Zero matches give 0, which
        // pageCount raises to 1 while hasMore stays false.
        val totalPages = (filteredMovies.size + pageSize - 1) / pageSize

        return Result.success(
            PageResult(
                items = paginated,
                page = page,
                pageCount = maxOf(1, totalPages),
                total = filteredMovies.size,
                hasMore = page < totalPages
            )
        )
    }

    override suspend fun search(
        keyword: String,
        page: Int
    ): Result<PageResult<Movie>> {
        val cleanKey = keyword.trim()
        if (cleanKey.isEmpty()) {
            // A blank keyword returns at once with an empty result that echoes the requested page
            // and has pageCount 0.
            return Result.success(PageResult(emptyList(), page, 0, 0, false))
        }
        // Matching ignores case and checks title, description, actors and director.
        val searchResult = MockDataSource.allFilterMovies.filter {
            it.title.contains(cleanKey, ignoreCase = true) ||
                    it.description.contains(cleanKey, ignoreCase = true) ||
                    it.actors.contains(cleanKey, ignoreCase = true) ||
                    it.director.contains(cleanKey, ignoreCase = true)
        }
        // All matches come back together as page 1 of 1 with hasMore false, whatever page was
        // requested.
        return Result.success(
            PageResult(searchResult, 1, 1, searchResult.size, false)
        )
    }

    override suspend fun getDetail(movieId: String): Result<MovieDetail> {
        // The lookup falls back from the filter list to the banner movies, then to the first
        // recommended movie, so an unknown id still yields a detail.
        val targetMovie = MockDataSource.allFilterMovies.find { it.id == movieId }
            ?: MockDataSource.bannerMovies.find { it.id == movieId }
            ?: MockDataSource.recommendMovies.first()

        val sources = MockDataSource.getSamplePlaybackSources(targetMovie.title)
        // Related movies leave out the target itself and are capped at six.
        val related = MockDataSource.recommendMovies.filter { it.id != targetMovie.id }.take(6)

        // The duration is fixed, and the release date is always June 15 of the movie's year.
        return Result.success(
            MovieDetail(
                movie = targetMovie,
                duration = "142分钟",
                releaseDate = "${targetMovie.year}-06-15",
                playSources = sources,
                relatedMovies = related
            )
        )
    }

    override suspend fun getPlaySources(movieId: String): Result<List<PlaybackSource>> {
        // Only the filter list is searched here. An id found only among the banner movies
        // therefore falls back to the generic title.
        val title = MockDataSource.allFilterMovies.find { it.id == movieId }?.title ?: "电影"
        return Result.success(MockDataSource.getSamplePlaybackSources(title))
    }

    override suspend fun testConnection(): Result<Long> {
        // Always succeeds with the constant 45L and makes no connection.
        return Result.success(45L)
    }
}
