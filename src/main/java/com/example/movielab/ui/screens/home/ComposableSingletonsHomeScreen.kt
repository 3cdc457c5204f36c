/*
 * Holds one lazy-list item lambda showing HomeNoticeBar, shared as a single instance.
 */
package com.example.movielab.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.movielab.ops.HomeNoticeBar

internal object ComposableSingletonsHomeScreen {
    val homeNoticeBarItem: @Composable LazyItemScope.() -> Unit = {
        HomeNoticeBar()
    }
}
