/*
 * Records one paged fetch from a source: the pages requested, item counts after raw, parsed and
 * displayed stages, flags, and a timestamp set when the record is created.
 */
package com.example.movielab.data.model

data class PageTrace(
    val sourceId: String,
    val requestedPages: List<Int>,
    val rawCount: Int,
    val parsedCount: Int,
    val displayedCount: Int,
    val totalIsExact: Boolean,
    val note: String = "",
    val fromCache: Boolean = false,
    val fetchedAt: Long = System.currentTimeMillis(),
    val pauseAutoLoad: Boolean = false
)
