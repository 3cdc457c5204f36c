/*
 * Click action that asks the view model to test one source, identified by its id.
 */
package com.example.movielab.ui.screens.source

import com.example.movielab.data.model.SourceItem

class SourceTestAction(
    private val viewModel: SourceViewModel,
    private val source: SourceItem,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.testSource(source.id)
    }
}
