package com.example.movielab.ui.screens.filter

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Wrapper for the span lambda in the 'items' DSL: maps an index to its item's span. */
@Suppress("ktlint")
internal class ItemSpanWrapper(
  private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
  private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * Forwards the same scope with the item at index. An index outside items throws, e.g. index = 3
   * with three items.
   */
  @Suppress("ktlint")
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope,
      items[index])
}
