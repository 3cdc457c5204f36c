/*
 * Draws one cell of the filter results grid. It is invoked with a grid item scope and an index,
 * casts the element at that index to CatalogTitle, and shows a poster card whose click passes that
 * title to onNavigateToMovie.
 */
package com.example.movielab.ui.screens.filter

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.movielab.data.catalog.CatalogTitle
import com.example.movielab.ui.components.MoviePosterCard

/** Wrapper for the content lambda in the 'items' DSL: one poster card per movie. */
@Suppress("ktlint")
internal class FilterItemContent(
    private val items: List<Any?>,
    private val onNavigateToMovie: (CatalogTitle) -> Unit,
) {
  /**
   * The scope parameter is not used.
   */
  @Composable
  @Suppress("ktlint", "UNUSED_PARAMETER")
  operator fun invoke(
    scope: LazyGridItemScope,
    index: Int,
  ) {
    // Throws if index is outside items or if the element is not a CatalogTitle.
    val entry = items[index] as CatalogTitle
    // The card fills the cell's width and has a fixed height of 160 dp.
    val posterModifier = Modifier.fillMaxWidth().height(160.dp)
    MoviePosterCard(entry, posterModifier) { onNavigateToMovie(entry) }
  }
}
