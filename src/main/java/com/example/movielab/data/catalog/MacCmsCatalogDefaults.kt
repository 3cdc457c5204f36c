/*
 * Fixed endpoint, source id and display name for the built-in catalog source.
 */
package com.example.movielab.data.catalog

object MacCmsCatalogDefaults {
    const val URL = "https://jszyapi.com/api.php/provide/vod/at/json"
    const val SOURCE_ID = "builtin_02_jszy"

    const val SOURCE_NAME = "极速资源"
}
