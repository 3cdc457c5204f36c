package com.example.movielab.ui.screens.source

object TypeFilterNullContentType : Function1<Any, Nothing?> {
    /**
     * Gives null for every item, so all items share one content type.
     */
    override operator fun invoke(item: Any): Nothing? {
        return null
    }
}
