/*
 * Click action that sets the view model's source type filter to one type.
 */
package com.example.movielab.ui.screens.source

class SourceTypeFilterAction(
    private val viewModel: SourceViewModel,
    private val type: String,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.setTypeFilter(type)
    }
}
