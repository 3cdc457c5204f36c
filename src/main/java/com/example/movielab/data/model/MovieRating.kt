package com.example.movielab.data.model

/**
 * 评分
 */
data class MovieRating(
    val score: Double,            // 评分
    val sourceName: String = "豆瓣", // 评分来源
    val voteCount: Int = 0        // 评分人数
)
