/*
 * Four main tabs, each carrying its Chinese title string.
 */
package com.example.movielab.ui.components

enum class MainTab(val title: String) {
    RECOMMEND("推荐"),
    FILTER("筛选"),
    LIBRARY("片库"),
    ABOUT("关于")
}
