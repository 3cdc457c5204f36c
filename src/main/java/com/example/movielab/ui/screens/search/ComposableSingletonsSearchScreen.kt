/*
 * Holds fixed composable lambdas for the search screen: a back arrow, a clear-query icon, a bold
 * search label and a clear-history icon. Each lambda is built once when the object is first
 * initialized, so any caller that passes one as slot content reuses the same instance on every
 * recomposition instead of allocating a new lambda. None of them takes arguments, and their colors
 * come from the theme values textPrimary, textSecondary and coffeePrimary.
 */
package com.example.movielab.ui.screens.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.textSecondary

internal object ComposableSingletonsSearchScreen {

    internal val backIcon: @Composable () -> Unit =
        {
            androidx.compose.material3.Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier.size(24.dp),
                tint = textPrimary,
            )
        }

    internal val clearQueryIcon: @Composable () -> Unit =
        {
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "清除",
                modifier = Modifier.size(18.dp),
                tint = textSecondary,
            )
        }

    /**
     * The RowScope receiver lets this lambda be passed directly as content to a slot that lays out
     * its children in a Row.
     */
    internal val searchButtonText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "搜索",
                color = coffeePrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * At 20dp it sits between the 18dp clear-query icon and the 24dp back icon.
     */
    internal val clearHistoryIcon: @Composable () -> Unit =
        {
            androidx.compose.material3.Icon(
                imageVector = Icons.Outlined.DeleteOutline,
                contentDescription = "清空历史",
                modifier = Modifier.size(20.dp),
                tint = textSecondary,
            )
        }
}
