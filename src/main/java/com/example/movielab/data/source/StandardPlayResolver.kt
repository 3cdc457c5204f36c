/*
 * Checks a raw playback address and returns it trimmed when playable, or a failure explaining why.
 * Rules run in order: direct media links with an http(s) scheme pass, known share or web pages
 * fail, other http(s) addresses pass, and anything else fails.
 */
package com.example.movielab.data.source

import java.util.Locale

class StandardPlayResolver : PlayResolver {
    override suspend fun resolve(rawUrl: String): Result<String> {
        val trimmed = rawUrl.trim()
        if (trimmed.isEmpty()) {
            return Result.failure(IllegalArgumentException("播放地址为空"))
        }

        // Root locale keeps lowercasing independent of device language; the trimmed original text
        // is what gets returned.
        val lower = trimmed.lowercase(Locale.ROOT)

        // 1. Valid direct streams
        val isDirectStream = lower.contains(".m3u8")
                || lower.contains(".mp4")
                || lower.contains(".flv")
                || lower.contains(".mkv")

        if (isDirectStream) {
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                return Result.success(trimmed)
            }
        }

        // 2. Share webpage pages
        val isWebPage = lower.contains("/share/")
                || lower.contains(".html")
                || lower.contains(".php")
                || lower.contains("/play?")
                || lower.contains("v.qq.com")
                || lower.contains("iqiyi.com")
                || lower.contains("youku.com")

        if (isWebPage) {
            return Result.failure(
                IllegalArgumentException("该地址为第三方网页分享链接，暂不支持网页嗅探与内嵌解析播放。请优先选择 m3u8 或 mp4 直链播放线路。")
            )
        }

        // 3. Other HTTP/HTTPS paths
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return Result.success(trimmed)
        }

        // 4. Fallback invalid
        return Result.failure(IllegalStateException("不支持的播放地址协议格式: $trimmed"))
    }
}
