package com.example.movielab.data.source.maccms

import com.example.movielab.data.model.MacCmsCategoryItem

/**
 * 分类映射缓存
 */
data class CategoryMapping(
    val movieTypeId: String? = null,   // 电影
    val tvTypeId: String? = null,      // 电视剧
    val varietyTypeId: String? = null, // 综艺
    val animeTypeId: String? = null,   // 动漫/动画
    val rawCategories: List<MacCmsCategoryItem> = emptyList()
)
