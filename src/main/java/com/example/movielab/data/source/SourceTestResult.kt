/*
 * Outcome of a source health check: status, response time, payload format and optional message.
 */
package com.example.movielab.data.source

import com.example.movielab.data.model.SourceStatus

data class SourceTestResult(
    val status: SourceStatus,
    val responseTimeMs: Long,
    val format: String = "JSON",
    val message: String? = null
)
