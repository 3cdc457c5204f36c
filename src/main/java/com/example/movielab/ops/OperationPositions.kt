/*
 * Fixed position keys as string constants, plus a set of route names.
 */
package com.example.movielab.ops

object OperationPositions {
    const val ABOUT = "about.quick_actions"
    const val BANNER = "home.banner"
    const val RECOMMENDATION = "home.recommend_first"
    val routes = setOf("history", "favorite", "source_management")
}
