/*
 * Holds an ad together with the Painter held for it.
 */
package com.example.movielab.ops

import androidx.compose.ui.graphics.painter.Painter
import com.nornevio.sdk.AppOpsAd

data class LoadedBanner(
    val ad: AppOpsAd,
    val painter: Painter,
)
