package com.example.movielab.ui.screens.detail

/** Source chip LazyRow: maps a position to the content type of the item at that position. */
internal class SourceItemContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : Function1<Int, Any?> {
    /**
     * The type comes from the stored source index, not the position.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
