/*
 * Draws one tappable source chip as the item-content lambda of a lazy row. Each row position is
 * mapped through items to an index into currentPlaySources. The chip is highlighted when that
 * index equals the selected source index of the success state, and a tap passes the index to the
 * view model's selectSource.
 */
package com.example.movielab.ui.screens.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.movielab.data.model.PlaybackSource
import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.warmCardBackground

/** Source chip LazyRow: renders one chip; each item is an index into the play sources. */
internal class SourceItemContent(
    private val items: List<Int>,
    private val currentPlaySources: List<PlaybackSource>,
    private val state: DetailUiState,
    private val viewModel: MovieDetailViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, itemIndex: Int) {
        // The lookup has two steps: with items = [2, 0], position 0 shows currentPlaySources[2];
        // either index out of range throws.
        val sourceIndex = items[itemIndex]
        val source = currentPlaySources[sourceIndex]
        // This cast throws when state is not DetailUiState.Success.
        val isSelected = sourceIndex == (state as DetailUiState.Success).selectedSourceIndex
        // Clip comes before background so the fill takes the rounded shape, and padding comes
        // after clickable so the whole padded chip takes taps.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(if (isSelected) coffeePrimary else warmCardBackground)
                .clickable { viewModel.selectSource(sourceIndex) }
                .padding(horizontal = 14.dp, vertical = 7.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Text colour and weight follow the same isSelected flag as the background.
            Text(
                text = source.name,
                color = if (isSelected) Color.White else textPrimary,
                fontSize = 12.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}
