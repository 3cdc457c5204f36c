package com.example.movielab.data.model

/**
 * 数据源项
 */
data class SourceItem(
    val id: String,
    val name: String,
    val type: SourceType,
    val protocol: SourceProtocol,
    val baseUrl: String,
    val isEnabled: Boolean = true,
    val isBuiltin: Boolean = false,
    val format: String = "JSON",       // 返回格式
    val status: SourceStatus = SourceStatus.UNTESTED,
    val responseTimeMs: Long = 0L,
    val statusMessage: String? = null,
    val sortOrder: Int = 0
) {
    /** 副标题：类型 · 协议 */
    val subtitle: String get() = "${type.displayName} · ${protocol.displayName}"
}
