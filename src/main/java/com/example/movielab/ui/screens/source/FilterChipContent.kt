/*
 * Draws one chip of the source type filter row as a lazy list item. It looks up the type string at
 * the given index, compares it with the type filter in the shared filter state, and shows a
 * rounded box whose background, text colour and font weight mark the selected chip. Clicking a
 * chip passes its type to the view model's setTypeFilter through SourceTypeFilterAction.
 */
package com.example.movielab.ui.screens.source

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.movielab.ui.theme.coffeePrimary
import com.example.movielab.ui.theme.textPrimary
import com.example.movielab.ui.theme.warmCardBackground

// Item content of the source type filter chip row.
class FilterChipContent(
    private val items: List<String>,
    private val viewModel: SourceViewModel,
    private val filterState: State<SourceFilterState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val type = items[index]
        // Reading filterState.value during composition means a change of the filter recomposes
        // this chip and moves the highlight.
        val selected = type == filterState.value.typeFilter
        // Keyed on both view model and type, so the click action is rebuilt only when either
        // changes.
        val onClick = remember(viewModel, type) { SourceTypeFilterAction(viewModel, type) }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(if (selected) coffeePrimary else warmCardBackground)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 5.dp),
        ) {
            Text(
                text = type,
                color = if (selected) Color.White else textPrimary,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
