/*
 * Builds an id-keyed map of category nodes from raw items, then uses it to list the available
 * top-level categories, to expand a category into its matching ids plus all descendants, and to
 * map an id to a media type by walking up its parents. The private roots map of root names to
 * alias names is shared by categoryIds and mediaType.
 */
package com.example.movielab.data.catalog

import com.example.movielab.data.model.MacCmsCategoryItem

class MacCmsCategoryTree(raw: List<MacCmsCategoryItem>) {
    data class Node(val id: Int, val parent: Int, val name: String)

    /**
     * Items with an unusable id are dropped, a missing parent becomes 0, ids of 0 or below and
     * blank names are removed, and with duplicate ids the last item wins.
     */
    val nodes: Map<Int, Node> = raw.mapNotNull { item ->
        val id = number(item.typeId) ?: return@mapNotNull null
        Node(id, number(item.typePid) ?: 0, item.typeName.orEmpty().trim())
    }.filter { it.id > 0 && it.name.isNotBlank() }.associateBy { it.id }

    fun categories(): List<String> {
        val candidates = listOf("电影", "电视剧", "动漫", "动画电影", "连续动画", "综艺", "纪录片")
        val available = candidates.filter { category ->
            runCatching { categoryIds(category).isNotEmpty() }.getOrDefault(false)
        }
        return listOf("全部") + available
    }

    fun categoryIds(category: String): List<Int> {
        if (category == "全部") return emptyList()
        val targets = when (category) {
            "动画电影" -> setOf("动画片", "动画电影")
            "连续动画" -> roots.getValue("动漫")
            "纪录片" -> setOf("记录片", "纪录片")
            else -> roots[category].orEmpty()
        }
        val seeds = nodes.values.filter { it.name in targets }.map { it.id }
        // Throws IllegalArgumentException when no node name matches the targets.
        require(seeds.isNotEmpty()) { "当前资料源没有提供“$category”的正式分类" }

        // Pull in every descendant of the matched categories.
        val result = seeds.toMutableSet()
        // Each pass adds the children of anything already collected, and addAll returning false
        // ends the loop. With seed 1, node 5 under 1 and node 9 under 5, this gives {1, 5, 9}
        // after three passes.
        do {
            val added = nodes.values.filter { it.parent in result }.map { it.id }
        } while (result.addAll(added))

        // Leaf categories come first, ordered by the preferred names, then by id.
        val priority = listOf("国产剧", "内地剧", "大陆剧", "剧情片", "国产动漫", "中国动漫", "日本动漫", "日韩动漫", "喜剧片", "动作片")
        fun priorityOf(id: Int): Int {
            // Any node with children sorts last at 1000, listed names take their index 0 to 9, and
            // other leaves take 100.
            if (nodes.values.any { it.parent == id }) return 1000
            val index = nodes[id]?.name?.let { priority.indexOf(it) } ?: -1
            return if (index >= 0) index else 100
        }
        return result.sortedWith(compareBy({ priorityOf(it) }, { it }))
    }

    fun mediaType(typeId: Int): CatalogMediaType {
        val visited = mutableSetOf<Int>()
        var current = nodes[typeId]
        // The visited set stops parent cycles, and parent 0 or an unknown id ends the walk with
        // OTHER.
        while (current != null && visited.add(current.id)) {
            roots.entries.firstOrNull { current!!.name in it.value }?.let { (root, _) ->
                return when (root) {
                    "电视剧" -> CatalogMediaType.TV
                    "电影" -> CatalogMediaType.MOVIE
                    "动漫" -> CatalogMediaType.ANIME
                    else -> CatalogMediaType.VARIETY
                }
            }
            current = nodes[current.parent]
        }
        return CatalogMediaType.OTHER
    }

    private val roots = mapOf(
        "电影" to setOf("电影", "电影片"),
        "电视剧" to setOf("电视剧", "连续剧"),
        "动漫" to setOf("动漫", "动漫片", "动画"),
        "综艺" to setOf("综艺", "综艺片")
    )

    companion object {
        // 12.0 gives 12 but 12.5 gives null, and a string must parse as a plain integer.
        fun number(value: Any?): Int? = when (value) {
            is Number -> value.toInt().takeIf { it.toDouble() == value.toDouble() }
            is String -> value.toIntOrNull()
            else -> null
        }
    }
}
