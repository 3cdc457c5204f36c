/*
 * Holds one composable lambda that draws the automirrored back-arrow icon in the theme's primary
 * text colour; storing it once in an object lets every caller reuse the same lambda instance
 * instead of creating one per recomposition.
 */
package com.example.movielab.ui.screens.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.example.movielab.ui.theme.textPrimary

internal object ComposableSingletonsMovieDetailScreen {
    // Back arrow icon shown in the detail screen's top bar
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = textPrimary
        )
    }
}
