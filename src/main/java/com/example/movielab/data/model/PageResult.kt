package com.example.movielab.data.model

/**
 * 分页数据封装
 */
data class PageResult<T>(
    val items: List<T>,
    val page: Int,
    val pageCount: Int,
    val total: Int,
    val hasMore: Boolean,
    /** 可为 null */
    val trace: PageTrace? = null
)
