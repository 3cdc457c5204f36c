/*
 * Gson target for a MacCMS-style reply: status, paging counters, video items and categories;
 * paging fields are Any? so numeric or string values both parse.
 */
package com.example.movielab.data.model

import com.google.gson.annotations.SerializedName

data class MacCmsResponse(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("msg")
    val msg: String? = null,
    @SerializedName("page")
    val page: Any? = null,
    @SerializedName("pagecount")
    val pageCount: Any? = null,
    @SerializedName("limit")
    val limit: Any? = null,
    @SerializedName("total")
    val total: Any? = null,
    @SerializedName("list")
    val list: List<MacCmsVodItem>? = null,
    @SerializedName("class")
    val categories: List<MacCmsCategoryItem>? = null
)
