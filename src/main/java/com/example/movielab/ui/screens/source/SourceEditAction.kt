/*
 * Click action that opens the add/edit dialog for one source. It stores the source in
 * editingSource before setting showAddEditDialog, so the dialog has its source when shown.
 */
package com.example.movielab.ui.screens.source

import androidx.compose.runtime.MutableState

import com.example.movielab.data.model.SourceItem

class SourceEditAction(
    private val source: SourceItem,
    private val editingSource: MutableState<SourceItem?>,
    private val showAddEditDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        editingSource.value = source
        showAddEditDialog.value = true
    }
}
