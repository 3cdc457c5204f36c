/*
 * Classifies a source's kind; SourceItem.subtitle shows its displayName before the protocol.
 */
package com.example.movielab.data.model

/**
 * 数据源类型
 */
enum class SourceType(val displayName: String) {
    RESOURCE("资源站"),
    WEBSITE("网站"),
    CUSTOM_API("API接口")
}
