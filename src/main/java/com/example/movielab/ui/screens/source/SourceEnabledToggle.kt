/*
 * Switch callback that passes one source's id and the new enabled value to the view model's
 * toggleEnabled.
 */
package com.example.movielab.ui.screens.source

import com.example.movielab.data.model.SourceItem

class SourceEnabledToggle(
    private val viewModel: SourceViewModel,
    private val source: SourceItem,
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        viewModel.toggleEnabled(source.id, enabled)
    }
}
