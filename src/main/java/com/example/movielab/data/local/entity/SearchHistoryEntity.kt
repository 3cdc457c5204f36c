package com.example.movielab.data.local.entity

/** 搜索历史记录实体 */
data class SearchHistoryEntity(
    val keyword: String,
    val timestamp: Long = System.currentTimeMillis()
)
