/*
 * Keeps the player screen's fixed icon and label composables, each stored once as a lambda in this
 * object and returned unchanged by its getter, so every caller gets the same instance on every
 * call. Each lambda takes no parameters and draws one Material icon or a text with a set tint,
 * optional size and content description; the only colors it reads besides literals are the theme
 * values textPrimary and textSecondary.
 */
package com.example.movielab.ui.screens.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.textSecondary

internal object ComposableSingletonsPlayerScreen {
    private val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = textPrimary)
    }
    private val copyLinkIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Link, "复制播放链接", tint = textPrimary)
    }
    private val castIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Cast, "投屏", tint = textPrimary)
    }
    /**
     * Unlike the other icons, this one is tinted with a literal ARGB color rather than a theme
     * value or white.
     */
    private val closeHintIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "关闭", Modifier.size(16.dp), Color(0xFF8C3E36))
    }
    private val gridModeIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.GridView, "网格", Modifier.size(18.dp), textSecondary)
    }
    private val sortIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.SwapVert, "排序", Modifier.size(18.dp), textSecondary)
    }
    /**
     * The RowScope receiver means this lambda fits only slots that expect row content, such as a
     * Material3 Button's content parameter.
     */
    private val retryButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "重试播放",
            color = Color.White
        )
    }
    /**
     * Identical to backIcon except for its fixed white tint.
     */
    private val whiteBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.White)
    }
    /**
     * At 32dp this and forwardIcon are drawn larger than the 16–18dp icons above; the lambda only
     * draws and performs no seek itself.
     */
    private val rewindIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Replay10,
            contentDescription = "后退10秒",
            modifier = Modifier.size(32.dp),
            tint = Color.White
        )
    }
    private val forwardIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Forward10,
            contentDescription = "快进10秒",
            modifier = Modifier.size(32.dp),
            tint = Color.White
        )
    }

    /**
     * Each getter returns the stored field itself, never a newly built lambda.
     */
    fun getBackIcon() = backIcon

    fun getCopyLinkIcon() = copyLinkIcon

    fun getCastIcon() = castIcon

    fun getCloseHintIcon() = closeHintIcon

    fun getGridModeIcon() = gridModeIcon

    fun getSortIcon() = sortIcon

    fun getRetryButtonText() = retryButtonText

    fun getWhiteBackIcon() = whiteBackIcon

    fun getRewindIcon() = rewindIcon

    fun getForwardIcon() = forwardIcon
}
