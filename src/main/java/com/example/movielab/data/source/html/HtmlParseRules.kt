package com.example.movielab.data.source.html

/** 解析列表/详情/播放源页面所用的选择器规则。 */
data class HtmlParseRules(
    val listSelector: String = "",
    val itemTitleSelector: String = "",
    val itemPosterSelector: String = "",
    val itemLinkSelector: String = "",
    val detailDescSelector: String = "",
    val playLineSelector: String = "",
    val episodeSelector: String = ""
)
