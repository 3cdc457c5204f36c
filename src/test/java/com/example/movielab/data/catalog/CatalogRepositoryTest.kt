/*
 * Reads the built-in catalog through a CatalogRepository of its own, with no activity involved.
 * The test checks the category list, how pages of a parent category are built from its
 * subcategories, how one title's fields are parsed, and that a repeated page request is answered
 * from cache.
 */
package com.example.movielab.data.catalog

import android.app.Application
import com.example.movielab.data.model.FilterOptions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogRepositoryTest {
    @Test
    fun moviePagesWalkSubcategoriesOfTheBuiltinCatalog() = runBlocking {
        val repository = CatalogRepository()
        assertEquals(listOf("全部", "电影", "电视剧", "动漫", "动画电影", "连续动画", "综艺", "纪录片"), repository.categories())

        // t matches type_id exactly, so 电影 (1) is read through its subcategories, 喜剧片 (7) first.
        val filter = FilterOptions(category = "电影")
        // Page numbers start at 1.
        val first = repository.page(filter, 1)
        assertEquals(listOf("开心农场主", "加班狂想曲", "假日大作战", "我的邻居是财神", "乌龙侦探社"), first.items.take(5).map { it.title })
        assertEquals(13, first.items.size)
        assertTrue(first.items.all { it.category == "喜剧片" && it.id.mediaType == CatalogMediaType.MOVIE })
        assertNull(first.items[0].rating) // vod_score "0.0" counts as unrated
        // hasMore is true because the category still has items past this page.
        assertTrue(first.hasMore)

        // The second page starts on the next subcategory, 动作片, after the first page held only 喜剧片.
        val second = repository.page(filter, 2)
        val title = second.items.first()
        // The key joins catalog, maccms, the source id and the vod id with colons.
        assertEquals("catalog:maccms:builtin_02_jszy:1001", title.id.key)
        assertEquals(listOf("铁幕追击", "动作片", "2024", "https://jszyapi.com/posters/1001.png"), listOf(title.title, title.category, title.year, title.poster))
        assertEquals(7.8, title.rating!!, 0.0)
        assertEquals(listOf("大陆"), title.countries)
        assertEquals("一名退役特警被卷入跨境走私案，在七十二小时内追回失窃的芯片。", title.overview)
        // This page needed only page 1 of the source request that fed it.
        assertEquals(listOf(1), second.trace!!.requestedPages)
        assertFalse(second.trace!!.fromCache)
        // An identical second request is answered from cache, as its trace shows.
        assertTrue(repository.page(filter, 2).trace!!.fromCache)
    }
}
