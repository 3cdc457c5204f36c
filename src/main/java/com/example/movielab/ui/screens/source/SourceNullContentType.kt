package com.example.movielab.ui.screens.source

object SourceNullContentType : Function1<Any, Nothing?> {
    /**
     * Same as TypeFilterNullContentType: null for every item, so all items share one content type.
     */
    override operator fun invoke(item: Any): Nothing? {
        return null
    }
}
