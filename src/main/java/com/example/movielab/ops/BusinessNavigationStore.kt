/*
 * A ViewModel that owns a separate ViewModelStore and clears that store when the ViewModel itself
 * is cleared.
 */
package com.example.movielab.ops

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class BusinessNavigationStore : ViewModel(), ViewModelStoreOwner {
    override val viewModelStore: ViewModelStore = ViewModelStore()

    override fun onCleared() {
        viewModelStore.clear()
    }
}
