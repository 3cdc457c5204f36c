/*
 * Turns a per-item span function into the position-based form that a lazy grid's span callback
 * takes, passing the grid's span scope through as the receiver.
 */
package com.example.movielab.ui.screens.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanAt(val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan, val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    public override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
