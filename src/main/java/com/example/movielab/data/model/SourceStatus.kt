/*
 * Lists source test outcomes with display labels; a new SourceItem starts as UNTESTED.
 */
package com.example.movielab.data.model

/**
 * 源状态
 */
enum class SourceStatus(val displayName: String) {
    OK("正常"),
    TIMEOUT("超时"),
    NETWORK_ERROR("网络错误"),
    FORMAT_ERROR("格式错误"),
    SERVER_ERROR("接口异常"),
    UNSUPPORTED("缺少解析实现"),
    UNTESTED("未测试")
}
