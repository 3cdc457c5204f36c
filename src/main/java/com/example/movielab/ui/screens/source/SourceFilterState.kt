/*
 * Immutable search text and type choice; defaults are an empty query and "全部".
 */
package com.example.movielab.ui.screens.source

data class SourceFilterState(
    val query: String = "",
    val typeFilter: String = "全部",
)
