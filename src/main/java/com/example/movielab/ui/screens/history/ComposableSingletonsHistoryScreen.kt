/*
 * Holds fixed composable lambdas for the history screen: a back icon, a clear-history icon, a bold
 * title with a confirmation question, clear and cancel labels, and a smaller delete icon. Each one
 * is an object val, so it is built once and every caller shares the same lambda instance.
 */
package com.example.movielab.ui.screens.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.textSecondary

internal object ComposableSingletonsHistoryScreen {
    val backIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = textPrimary
        )
    }

    /**
     * This uses the same DeleteOutline vector as deleteIcon, but with a different content
     * description, so accessibility services announce clearing the history rather than a plain
     * delete.
     */
    val clearHistoryIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = "清空历史",
            tint = textPrimary
        )
    }

    val clearPlaybackHistoryText: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "清空播放历史", fontWeight = FontWeight.Bold)
    }

    val clearConfirmationText: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "确定要清除所有观看历史记录吗？")
    }

    /**
     * The RowScope receiver fits Material3 button content slots, which lay out their content in a
     * row.
     */
    val clearButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "清空")
    }

    /**
     * The textSecondary color makes cancel read weaker than the clear label, which keeps the
     * default text color.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "取消",
            color = textSecondary
        )
    }

    /**
     * The 20.dp size and secondary tint make this smaller and dimmer than the two top-level icons,
     * which keep the default Material3 icon size.
     */
    val deleteIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = "删除",
            modifier = Modifier.size(20.dp),
            tint = textSecondary
        )
    }
}
