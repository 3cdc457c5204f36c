/*
 * Supplies the favorites screen's back arrow as a composable lambda, with a fixed content
 * description and the textPrimary tint.
 */
package com.example.movielab.ui.screens.favorite

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.example.movielab.ui.theme.textPrimary

/**
 * Back-arrow icon content for the favorites screen.
 */
internal object ComposableSingletonsFavoriteScreen {
    /**
     * The object initializes this val once, so each caller gets the same lambda instance.
     */
    val backIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "\u8FD4\u56DE",
            tint = textPrimary,
        )
    }
}
