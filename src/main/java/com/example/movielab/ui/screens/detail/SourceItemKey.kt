package com.example.movielab.ui.screens.detail

/** Source chip LazyRow: maps a position to the key of the item at that position. */
internal class SourceItemKey(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : Function1<Int, Any> {
    /**
     * The key comes from the stored source index, not the position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
