package com.example.movielab.ui.screens.source

object DefaultItemKey2 : Function1<Any, Nothing?> {
    /**
     * Same as DefaultItemKey: null for every item, so no item gets a key of its own.
     */
    override operator fun invoke(item: Any): Nothing? {
        return null
    }
}
