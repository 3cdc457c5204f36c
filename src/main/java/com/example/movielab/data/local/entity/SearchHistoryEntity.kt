package com.example.movielab.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 搜索历史记录实体 */
@Entity(tableName = "search_history")
data class SearchHistoryEntity(
    @PrimaryKey val keyword: String,
    val timestamp: Long = System.currentTimeMillis()
)
