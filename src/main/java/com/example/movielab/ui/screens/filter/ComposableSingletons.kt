/*
 * Holds three composable lambdas as object properties, so the filter screen passes the same
 * instances on every recomposition: a filter icon and the labels for two buttons.
 */
package com.example.movielab.ui.screens.filter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.movielab.ui.theme.textPrimary

/**
 * Stable composable lambdas used by the filter screen.
 */
internal object FilterScreenSingletons {
    /**
     * The icon is fixed at 24 dp and has a content description, so screen readers can announce it.
     */
    val filterIcon: @Composable () -> Unit =
        {
            // 筛选图标
            Icon(
                Icons.Default.FilterList,
                contentDescription = "筛选选项",
                modifier = Modifier.size(24.dp),
            )
        }

    /**
     * The RowScope receiver lets this lambda fill a Row-scoped content slot, such as a button's
     * content; this label uses textPrimary, while the confirm label uses white.
     */
    val resetButtonLabel: @Composable RowScope.() -> Unit =
        { Text("重置", color = textPrimary) }

    val confirmButtonLabel: @Composable RowScope.() -> Unit =
        { Text("确定", color = Color.White) }
}
