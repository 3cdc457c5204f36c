/*
 * Holds icon and text composables as lambdas created once on an object, so the cross-source search
 * screen can pass the same instances into its slots. The receiver types decide where each fits:
 * RowScope for row-style content such as button bodies, and LazyItemScope for item blocks of a
 * lazy list. Colours come from the theme.
 */
package com.example.movielab.ui.screens.crosssearch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.textSecondary

internal object CrossSearchSingletons {

    object CrossSourceSearchScreenKt {
        /**
         * Back arrow, auto-mirrored so it flips in right-to-left layouts, with "返回" (back) as the
         * label screen readers announce.
         */
        val backIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier.size(24.dp),
                tint = textPrimary
            )
        }

        /**
         * Smaller 18dp close icon in the secondary colour, labelled "清空" (clear) for
         * accessibility.
         */
        val clearIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Close,
                contentDescription = "清空",
                modifier = Modifier.size(18.dp),
                tint = textSecondary
            )
        }

        /**
         * The RowScope receiver lets this be passed where a row-scoped content lambda is expected,
         * such as a button body.
         */
        val searchButtonText: @Composable RowScope.() -> Unit = {
            Text("搜索", color = coffeePrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }

        /**
         * Empty-state hint asking for a film name.
         */
        val emptyHintText: @Composable LazyItemScope.() -> Unit = {
            Text("输入影片名称，搜索可用资源", color = textSecondary, fontSize = 15.sp)
        }

        val historyTitleText: @Composable LazyItemScope.() -> Unit = {
            Text("搜索历史", color = textPrimary, fontWeight = FontWeight.Bold)
        }

        /**
         * White text needs a darker container behind it to stay readable.
         */
        val retryButtonText: @Composable RowScope.() -> Unit = {
            Text("重试检索", color = Color.White)
        }
    }
}
