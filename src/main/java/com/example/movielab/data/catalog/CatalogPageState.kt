/*
 * Holds an immutable snapshot of a paged catalog list, which CatalogPager publishes; the getters
 * turn loading flags and the page trace into UI text.
 */
package com.example.movielab.data.catalog

import com.example.movielab.data.model.FilterOptions
import com.example.movielab.data.model.PageTrace

data class CatalogPageState(
    val movies: List<CatalogTitle> = emptyList(),
    val filterOptions: FilterOptions = FilterOptions(),
    val currentPage: Int = 0,
    val pageCount: Int = 0,
    val total: Int = 0,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val hasMore: Boolean = true,
    val errorMessage: String? = null,
    val trace: PageTrace? = null
) {
    val isLoadingInitial get() = isLoading && movies.isEmpty()
    /**
     * This is loading with items already shown during a non-replacing request, meaning a further
     * page is being appended.
     */
    val isLoadingMore get() = isLoading && movies.isNotEmpty() && !isRefreshing
    /**
     * It is empty without a trace; a cached page adds a first line before the note.
     */
    val orderingNote get() = trace?.let { (if (it.fromCache) "本页来自缓存\n" else "") + it.note }.orEmpty()
    /**
     * Without a trace, 20 shown of 100 gives "已显示 20 / 100".
     */
    val countSummary get() = trace?.let {
        "已显示 ${movies.size} · 本批接口 ${it.rawCount} / 解析 ${it.parsedCount} / 匹配 ${it.displayedCount}" +
            if (it.totalIsExact) " · 接口总数 $total" else " · 总匹配数尚未确定"
    } ?: "已显示 ${movies.size} / $total"
}
