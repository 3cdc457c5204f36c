/*
 * Click action that deletes one source by passing its id to the view model's deleteSource.
 */
package com.example.movielab.ui.screens.source

import com.example.movielab.data.model.SourceItem

class SourceDeleteAction(
    private val viewModel: SourceViewModel,
    private val source: SourceItem,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.deleteSource(source.id)
    }
}
