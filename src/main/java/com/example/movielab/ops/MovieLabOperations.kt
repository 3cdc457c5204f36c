package com.example.movielab.ops

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * No color is set, so the text takes the enclosing content color, unlike updateNowLabel.
 */
internal val updateButtonLabel: @Composable RowScope.() -> Unit = { Text("立即更新") }
