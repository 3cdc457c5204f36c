package com.example.movielab.ui.screens.search

// Default content type for grid items: none.
internal class NullContentType : (Any?) -> Nothing? {
    /**
     * Every item returns null, so all items share one content type.
     */
    public override operator fun invoke(item: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = NullContentType()
    }
}
