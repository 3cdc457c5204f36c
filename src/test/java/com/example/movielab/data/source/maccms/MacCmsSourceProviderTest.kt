/*
 * Exercises MacCmsSourceProvider against a JSON endpoint and an XML endpoint, and calls its static
 * play-string parser directly. Each endpoint test runs search, then getDetail, then getCategories,
 * and checks that the parsed fields land in the movie, play-source, episode and category models.
 * The JSON test also reads getCategoryMapping. The XML test ends with testSourceDetailed and
 * expects the status and the detected format. The last test needs no endpoint and fixes how one
 * play string is split into named lines and episodes.
 */
package com.example.movielab.data.source.maccms

import android.app.Application
import com.example.movielab.data.model.MovieCategory
import com.example.movielab.data.model.SourceStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MacCmsSourceProviderTest {
    @Test
    fun jsonSourceSearchesAndLoadsDetailWithPlayLines() = runBlocking {
        val provider = MacCmsSourceProvider("builtin_02_jszy", "极速资源", "https://jszyapi.com/api.php/provide/vod/at/json")
        val movie = provider.search("铁幕").getOrThrow().items.single()
        assertEquals(listOf("1001", "铁幕追击", "动作片", "2024", "大陆", "周启明", "builtin_02_jszy"),
            listOf(movie.id, movie.title, movie.category, movie.year, movie.region, movie.director, movie.sourceId))
        // A delta of 0.0 demands exactly the rating parsed from the response.
        assertEquals(7.8, movie.rating, 0.0)

        // Ids may carry their source: "sourceId:vodId".
        val detail = provider.getDetail("builtin_02_jszy:1001").getOrThrow()
        assertEquals(listOf("jsm3u8", "jsmp4"), detail.playSources.map { it.name })
        val episode = detail.playSources[0].episodes.single()
        assertEquals("正片" to "https://jszyapi.com/media/hls/a/index.m3u8?vod=1001&ep=1", episode.name to episode.playUrl)
        // Related movies must share the movie's category and must not include the movie itself.
        assertTrue(detail.relatedMovies.isNotEmpty() && detail.relatedMovies.all { it.category == "动作片" && it.id != "1001" })

        assertTrue(MovieCategory("6", "动作片") in provider.getCategories().getOrThrow())
        val mapping = provider.getCategoryMapping()
        // The mapping's ids are checked in the order movie, TV, variety, anime.
        assertEquals(listOf("1", "2", "3", "4"), listOf(mapping.movieTypeId, mapping.tvTypeId, mapping.varietyTypeId, mapping.animeTypeId))
    }

    @Test
    fun xmlSourceSearchesAndLoadsDetailWithEpisodes() = runBlocking {
        val provider = MacCmsSourceProvider("local_xml", "本地 XML", "http://127.0.0.1/api.php/provide/vod/at/xml")
        assertEquals(listOf("1022" to "长街灯火"), provider.search("长街").getOrThrow().items.map { it.id to it.title })
        // A plain id with no "sourceId:" prefix is accepted as well.
        val detail = provider.getDetail("1022").getOrThrow()
        assertEquals("老街上三户人家跨越四十年的悲欢离合。", detail.movie.description)
        assertEquals(listOf("jsm3u8", "jsmp4"), detail.playSources.map { it.name })
        // The second line holds six episodes named 第01集 to 第06集, with the number zero-padded to
        // two digits.
        assertEquals((1..6).map { "第%02d集".format(it) }, detail.playSources[1].episodes.map { it.name })
        assertEquals("https://jszyapi.com/media/mp4/b.mp4?vod=1022&ep=6", detail.playSources[1].episodes[5].playUrl)
        assertTrue(MovieCategory("13", "国产剧") in provider.getCategories().getOrThrow())
        val test = provider.testSourceDetailed()
        assertEquals(SourceStatus.OK to "XML", test.status to test.format)
    }

    @Test
    fun playLinesNameUnnamedEpisodesAndSkipEmptyOnes() {
        val lines = MacCmsSourceProvider.parsePlaySources("jsm3u8", "第01集\$http://a/1.m3u8#http://a/2.m3u8#预告\$ \$\$\$正片\$http://b/1.mp4")
        assertEquals(listOf("jsm3u8", "线路2"), lines.map { it.name })
        assertEquals(listOf("第01集" to "http://a/1.m3u8", "第2集" to "http://a/2.m3u8"), lines[0].episodes.map { it.name to it.playUrl })
        assertEquals(listOf("正片" to "http://b/1.mp4"), lines[1].episodes.map { it.name to it.playUrl })
    }
}
