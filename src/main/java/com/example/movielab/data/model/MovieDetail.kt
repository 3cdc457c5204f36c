package com.example.movielab.data.model

/**
 * 电影详情
 */
data class MovieDetail(
    val movie: Movie,
    val duration: String = "",        // 时长
    val releaseDate: String = "",     // 上映日期
    val playSources: List<PlaybackSource> = emptyList(), // 播放源列表
    val relatedMovies: List<Movie> = emptyList()         // 相关推荐
)
