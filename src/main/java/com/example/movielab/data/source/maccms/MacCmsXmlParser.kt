/*
 * Turns MacCMS XML text into a MacCmsResponse through a stateless DOM parse. parse trims the input
 * and builds a parser that refuses DOCTYPE declarations where the platform supports it. From the
 * parsed tree it reads the categories under the first class element and the paging attributes of
 * the first list element. Each video element is handed to parseVideoElement, which reads its
 * fields through getChildText.
 */
package com.example.movielab.data.source.maccms

import com.example.movielab.data.model.MacCmsCategoryItem
import com.example.movielab.data.model.MacCmsResponse
import com.example.movielab.data.model.MacCmsVodItem
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

// ==================== XML 解析器对象 ====================

/**
 * 使用Kotlin + DOM解析MacCMS XML数据
 */
object MacCmsXmlParser {

    /**
     * Throws IllegalArgumentException on blank input, and any parse error from the DOM builder
     * reaches the caller. On success the response always has code 1 and msg "ok".
     */
    fun parse(xmlString: String): MacCmsResponse {
        // 检查XML内容是否为空
        val trimmedXml = xmlString.trim()
        // Trimming also drops any whitespace before the XML declaration, which would otherwise
        // stop the parse.
        if (trimmedXml.isEmpty()) {
            throw IllegalArgumentException("XML 内容为空")
        }

        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = false
        factory.isValidating = false

        // 安全配置
        try {
            // With this feature on, a document that contains any DOCTYPE fails in builder.parse.
            // If this call throws, the two entity settings after it are skipped too.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        } catch (e: Throwable) {
            // 解析器不支持的特性忽略
        }

        val builder = factory.newDocumentBuilder()
        val doc = builder.parse(ByteArrayInputStream(trimmedXml.toByteArray(StandardCharsets.UTF_8)))
        doc.documentElement.normalize()
        val root = doc.documentElement

        // Parse categories
        val categories = mutableListOf<MacCmsCategoryItem>()
        // getElementsByTagName searches all descendants, so only the first class element anywhere
        // in the tree is read. A ty without an id takes its 1-based position, so a third such ty
        // gets "3". Blank names are dropped, but they still advance that position.
        val classNodes = root.getElementsByTagName("class")
        if (classNodes.length > 0) {
            val classEl = classNodes.item(0) as? Element
            val tyNodes = classEl?.getElementsByTagName("ty")
            if (tyNodes != null) {
                for (i in 0 until tyNodes.length) {
                    val tyEl = tyNodes.item(i) as? Element ?: continue
                    val id = tyEl.getAttribute("id").ifBlank { (i + 1).toString() }
                    val name = tyEl.textContent?.trim() ?: ""
                    if (name.isNotBlank()) {
                        categories.add(MacCmsCategoryItem(id, name))
                    }
                }
            }
        }

        // Parse list attributes
        var page = 1
        var pagecount = 1
        var total = 0
        val listNodes = root.getElementsByTagName("list")
        if (listNodes.length > 0) {
            val listEl = listNodes.item(0) as? Element
            if (listEl != null) {
                // getAttribute gives an empty string for a missing attribute, so toIntOrNull
                // returns null and the defaults apply. recordcount is used before total.
                page = listEl.getAttribute("page")?.toIntOrNull() ?: 1
                pagecount = listEl.getAttribute("pagecount")?.toIntOrNull() ?: 1
                total = listEl.getAttribute("recordcount")?.toIntOrNull()
                    ?: listEl.getAttribute("total")?.toIntOrNull() ?: 0
            }
        }

        // Parse videos
        val videos = mutableListOf<MacCmsVodItem>()
        // Collects every video element in document order, nested or not.
        val videoNodes = root.getElementsByTagName("video")
        for (i in 0 until videoNodes.length) {
            val videoEl = videoNodes.item(i) as? Element ?: continue
            videos.add(parseVideoElement(videoEl))
        }

        // A missing or zero count falls back to the parsed count, so a page with 20 videos and no
        // recordcount reports a total of 20.
        val effectiveTotal = if (total == 0) videos.size else total

        return MacCmsResponse(
            code = 1,
            msg = "ok",
            page = page,
            pageCount = pagecount,
            limit = videos.size,
            total = effectiveTotal,
            list = videos,
            categories = categories
        )
    }

    /**
     * Any missing child tag leaves its field null and does not raise an error.
     */
    private fun parseVideoElement(video: Element): MacCmsVodItem {
        val id = getChildText(video, "id")
        val name = getChildText(video, "name")
        val typeId = getChildText(video, "tid")
        val typeName = getChildText(video, "type")
        val picture = getChildText(video, "pic")
        val language = getChildText(video, "lang")
        val area = getChildText(video, "area")
        val year = getChildText(video, "year")
        val note = getChildText(video, "note")
        val actor = getChildText(video, "actor")
        val director = getChildText(video, "director")
        val description = getChildText(video, "des")
        val lastPlay = getChildText(video, "last")

        // Parse play URLs
        val sourceList = mutableListOf<String>()
        val playUrlList = mutableListOf<String>()
        val dlNodes = video.getElementsByTagName("dl")
        if (dlNodes.length > 0) {
            val dlEl = dlNodes.item(0) as? Element
            val ddNodes = dlEl?.getElementsByTagName("dd")
            if (ddNodes != null) {
                for (j in 0 until ddNodes.length) {
                    val ddEl = ddNodes.item(j) as? Element ?: continue
                    // The default flag uses the position among all dd elements, so a second dd
                    // with no flag becomes 线路2 even if the first dd was skipped. A dd with blank
                    // text is skipped in both lists, which keeps sources and URLs index-aligned.
                    val flag = ddEl.getAttribute("flag").ifBlank { "线路${j + 1}" }
                    val urlValue = ddEl.textContent?.trim() ?: ""
                    if (urlValue.isNotBlank()) {
                        sourceList.add(flag)
                        playUrlList.add(urlValue)
                    }
                }
            }
        }

        // Two kept lines give "a$$$b". With none, the field is null rather than an empty string.
        val sourceStr = if (sourceList.isNotEmpty()) sourceList.joinToString("\$\$\$") else null
        val playUrlStr = if (playUrlList.isNotEmpty()) playUrlList.joinToString("\$\$\$") else null

        return MacCmsVodItem(
            vodId = id,
            vodName = name,
            typeId = typeId,
            typeName = typeName,
            vodTime = lastPlay,
            vodRemarks = note,
            vodPlayFrom = sourceStr,
            vodPlayUrl = playUrlStr,
            vodPic = picture,
            vodActor = actor,
            vodDirector = director,
            vodContent = description,
            vodYear = year,
            vodArea = area,
            vodLang = language
        )
    }

    /**
     * Returns the trimmed text of the first matching descendant at any depth, not only a direct
     * child.
     */
    private fun getChildText(parent: Element, tagName: String): String? {
        val nodes = parent.getElementsByTagName(tagName)
        if (nodes.length > 0) {
            return nodes.item(0)?.textContent?.trim()
        }
        return null
    }
}
