/*
 * Lists the sort orders, each paired with a Chinese display label.
 */
package com.example.movielab.data.model

enum class SortOption(val displayName: String) {
    POPULAR("按热度"),
    RATING("按评分"),
    LATEST("按最新")
}
