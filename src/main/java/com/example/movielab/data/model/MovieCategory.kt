package com.example.movielab.data.model

/**
 * 影视分类（站源分类 ID 与名称）
 */
data class MovieCategory(
    val id: String,
    val name: String
)
