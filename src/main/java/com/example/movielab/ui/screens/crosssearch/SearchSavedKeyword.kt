/*
 * A no-argument action for one saved keyword: it sets that keyword on the view model, clears
 * focus, then starts the cross-source search.
 */
package com.example.movielab.ui.screens.crosssearch

import androidx.compose.ui.focus.FocusManager

internal class SearchSavedKeyword(private val viewModel: CrossSourceSearchViewModel, private val saved: String, private val focusManager: FocusManager) : () -> Unit {
    override fun invoke() {
        viewModel.updateKeyword(saved)
        focusManager.clearFocus()
        viewModel.startCrossSourceSearch()
    }
}
