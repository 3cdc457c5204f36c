/*
 * Defines the route templates the navigation graph matches against and builds concrete routes from
 * them. The create functions fill the placeholders, percent-encoding the free-text values so they
 * survive as URI query parts, and decodeParam reverses percent-encoding on a received argument.
 */
package com.example.movielab.ui.navigation

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Navigation route constants
 */
object NavRoutes {
    const val MAIN = "main"
    const val SEARCH = "search"
    const val DETAIL = "detail/{movieId}?sourceId={sourceId}"
    const val CROSS_SEARCH = "cross_search?title={title}&category={category}&year={year}"
    const val PLAYER = "player?movieId={movieId}&movieTitle={movieTitle}&sourceId={sourceId}&playUrl={playUrl}&episodeName={episodeName}"
    const val FAVORITE = "favorite"
    const val HISTORY = "history"
    const val SOURCE_MANAGEMENT = "source_management"

    /**
     * Both values go in as given, without encoding; with the default, createDetailRoute("42")
     * yields "detail/42?sourceId=" with an empty sourceId.
     */
    fun createDetailRoute(movieId: String, sourceId: String = ""): String {
        return "detail/$movieId?sourceId=$sourceId"
    }

    fun createCrossSearchRoute(
        title: String,
        category: String = "",
        year: String = ""
    ): String {
        // URLEncoder writes a space as "+" while a literal plus is already "%2B", so the replace
        // only touches spaces: "Up +1" becomes "Up%20%2B1".
        fun encode(value: String): String =
            URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")

        return "cross_search?title=${encode(title)}&category=${encode(category)}&year=${encode(year)}"
    }

    fun createPlayerRoute(
        movieId: String,
        movieTitle: String,
        sourceId: String = "",
        playUrl: String = "",
        episodeName: String = ""
    ): String {
        // As in createCrossSearchRoute, a space goes in as "%20", so Navigation's own decoding of
        // the arguments gives back each value exactly, "+" and "%" included.
        fun encode(value: String): String =
            URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")

        // Only movieId is inserted without encoding.
        return "player?movieId=$movieId&movieTitle=${encode(movieTitle)}&sourceId=${encode(sourceId)}&" +
                "playUrl=${encode(playUrl)}&episodeName=${encode(episodeName)}"
    }

    /**
     * Null or blank input gives ""; a malformed escape such as "%zz" makes URLDecoder throw, and
     * the input is then returned unchanged.
     */
    fun decodeParam(param: String?): String {
        if (param.isNullOrBlank()) return ""
        return runCatching {
            URLDecoder.decode(param, StandardCharsets.UTF_8.toString())
        }.getOrDefault(param)
    }
}
