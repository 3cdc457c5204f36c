package com.example.movielab.ops

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.textPrimary

/**
 * No RowScope receiver, so this fits a plain slot such as a dialog title rather than button
 * content.
 */
internal val joinQqGroupTitle: @Composable () -> Unit = { Text("加入 QQ 群", color = textPrimary) }

internal val copyLabel: @Composable RowScope.() -> Unit = { Text("复制", color = coffeePrimary) }

internal val actionCloseLabel: @Composable RowScope.() -> Unit = { Text("关闭", color = coffeePrimary) }

internal val copyGroupNumberLabel: @Composable RowScope.() -> Unit = { Text("复制群号", color = coffeePrimary) }

/**
 * Same as actionCloseLabel, but each can be changed on its own.
 */
internal val groupDialogCloseLabel: @Composable RowScope.() -> Unit = { Text("关闭", color = coffeePrimary) }
