/*
 * Defines a catalog source: discover returns one filtered page, and categories defaults to five
 * fixed labels.
 */
package com.example.movielab.data.catalog

import com.example.movielab.data.model.FilterOptions
import com.example.movielab.data.model.PageResult

interface CatalogProvider {
    val name: String
    suspend fun discover(filter: FilterOptions, page: Int): PageResult<CatalogTitle>
    suspend fun categories(): List<String> = listOf("全部", "电影", "电视剧", "动漫", "综艺")
}
