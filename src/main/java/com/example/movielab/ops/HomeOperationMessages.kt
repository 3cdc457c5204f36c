package com.example.movielab.ops

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.textSecondary

/**
 * The RowScope receiver matches a Material 3 button's content slot, so each label can be passed
 * directly as button content.
 */
internal val laterLabel: @Composable RowScope.() -> Unit = { Text("稍后", color = textSecondary) }

internal val updateNowLabel: @Composable RowScope.() -> Unit = { Text("立即更新", color = coffeePrimary) }

internal val muteTodayLabel: @Composable RowScope.() -> Unit = { Text("今天不再提示", color = textSecondary) }

internal val promptCloseLabel: @Composable RowScope.() -> Unit = { Text("关闭", color = textSecondary) }

internal val muteForeverLabel: @Composable RowScope.() -> Unit = { Text("以后不再提示", color = textSecondary) }

/**
 * Same text and color as promptCloseLabel, but changing one leaves the other as it is.
 */
internal val messageCloseLabel: @Composable RowScope.() -> Unit = { Text("关闭", color = textSecondary) }
