package com.example.movielab.data.model

import com.google.gson.annotations.SerializedName

/**
 * MacCMS 列表/详情接口中的单条影片。
 * Ids and hits are Any? so Gson accepts number or string JSON; numbers arrive as Double.
 */
data class MacCmsVodItem(
    @SerializedName("vod_id")
    val vodId: Any? = null,
    @SerializedName("vod_name")
    val vodName: String? = null,
    @SerializedName("type_id")
    val typeId: Any? = null,
    @SerializedName("type_name")
    val typeName: String? = null,
    @SerializedName("vod_time")
    val vodTime: String? = null,
    @SerializedName("vod_remarks")
    val vodRemarks: String? = null,
    @SerializedName("vod_play_from")
    val vodPlayFrom: String? = null,
    @SerializedName("vod_play_url")
    val vodPlayUrl: String? = null,
    @SerializedName("vod_pic")
    val vodPic: String? = null,
    @SerializedName("vod_actor")
    val vodActor: String? = null,
    @SerializedName("vod_director")
    val vodDirector: String? = null,
    @SerializedName("vod_content")
    val vodContent: String? = null,
    @SerializedName("vod_year")
    val vodYear: String? = null,
    @SerializedName("vod_area")
    val vodArea: String? = null,
    @SerializedName("vod_lang")
    val vodLang: String? = null,
    @SerializedName("vod_score")
    val vodScore: String? = null,
    @SerializedName("vod_hits")
    val vodHits: Any? = null
)
