package com.example.movielab.data.model

/**
 * 统一的源协议类型
 */
enum class SourceProtocol(val displayName: String) {
    /** MacCMS JSON 接口 */
    MACCMS_JSON("MacCMS JSON"),

    /** HTML 页面解析 - GET 模式 */
    HTML_GET("HTML GET"),

    /** HTML 页面解析 - POST 模式 */
    HTML_POST("HTML POST"),

    /** WordPress JSON 接口 */
    WORDPRESS_JSON("WordPress JSON"),

    /** 通用 JSON 接口 */
    CUSTOM_JSON("通用 JSON"),

    /** 原生数据引用 */
    NATIVE_REFERENCE("原生引用");
}
