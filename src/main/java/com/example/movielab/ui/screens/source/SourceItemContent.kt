/*
 * Emits one lazy-list item per source and draws it as a SourceCard. The card's testing and primary
 * flags come from the shared State holders, and its callbacks are built per source. The State
 * values are read inside each item, so changes to the testing set or the active id are observed
 * per item.
 */
package com.example.movielab.ui.screens.source

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.movielab.data.model.SourceItem
import com.example.movielab.ui.components.SourceCard

// One SourceCard per source; actions go to the view model, edit opens the add/edit dialog.
fun LazyListScope.SourceItemContent(
    sources: List<SourceItem>,
    viewModel: SourceViewModel,
    testingSourceIds: State<Set<String>>,
    activeSourceId: State<String?>,
    editingSource: MutableState<SourceItem?>,
    showAddEditDialog: MutableState<Boolean>
) {
    // The key lambda reads each source's id, so two sources with the same id would give two items
    // the same key.
    items(sources.size, GenericItemKeyFunction({ it.id }, sources), GenericItemContentTypeFunction(SourceNullContentType, sources)) { index ->
        val source = sources[index]
        // A card shows as testing while its id is in the set; for example, the set {"a"} marks
        // only source "a".
        val isTesting = testingSourceIds.value.contains(source.id)
        // For example, activeSourceId "b" marks only the card with id "b" as primary.
        val isCurrentSource = source.id == activeSourceId.value
        // Only the edit callback receives the dialog state holders; the other four callbacks
        // receive the view model.
        SourceCard(
            source = source,
            testing = isTesting,
            primary = isCurrentSource,
            onToggle = SourceEnabledToggle(viewModel, source),
            onTest = SourceTestAction(viewModel, source),
            onSetPrimary = SourceActivateAction(viewModel, source),
            onDelete = SourceDeleteAction(viewModel, source),
            onEdit = SourceEditAction(source, editingSource, showAddEditDialog)
        )
    }
}
