package com.example.movielab.data.model

/**
 * 影视数据模型
 */
data class Movie(
    val id: String,
    val title: String,
    val poster: String,
    val rating: Double = 0.0,     // 评分
    val year: String = "",        // 年份
    val region: String = "",      // 地区
    val category: String = "",    // 类型
    val tags: List<String> = emptyList(), // 标签
    val description: String = "", // 简介
    val director: String = "",    // 导演
    val actors: String = "",      // 演员
    val sourceId: String = ""     // 来源标识
) {
    /** 评分格式化：7.8 */
    val ratingFormatted: String
        get() = if (rating > 0) String.format("%.1f", rating) else ""

    /** 副标题信息：年份 / 地区 / 类型 */
    val subtitleInfo: String
        get() = listOf(year, region, category)
            .filter { it.isNotBlank() }
            .joinToString(" / ")
}
