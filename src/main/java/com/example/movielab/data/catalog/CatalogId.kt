/*
 * Identifies a catalog title by provider, media type and number.
 */
package com.example.movielab.data.catalog

data class CatalogId(val provider: String, val mediaType: CatalogMediaType, val value: Int) {
    /**
     * For example ("p", TV, 5) gives catalog:p:tv:5; "maccms:" providers omit the type.
     */
    val key: String
        get() = if (provider.startsWith("maccms:")) "catalog:$provider:$value" else "catalog:$provider:${mediaType.name.lowercase()}:$value"
}
