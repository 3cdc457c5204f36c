/*
 * Click action that makes one source active by passing its id to the view model's setActiveSource.
 */
package com.example.movielab.ui.screens.source

import com.example.movielab.data.model.SourceItem

class SourceActivateAction(
    private val viewModel: SourceViewModel,
    private val source: SourceItem,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.setActiveSource(source.id)
    }
}
