package com.example.movielab.ui.screens.detail

/** Source chip LazyRow: default content type, always null. */
internal object SourceItemNullContentType : Function1<Int, Any?> {
    /**
     * Ignores the argument, so every chip shares one content type.
     */
    override fun invoke(item: Int): Any? = null
}
