package com.example.movielab.ui.screens.search

// Default content type for grid items: none.
internal class SearchScreenItemsDefault1 : (Any?) -> Nothing? {
    /**
     * Every item returns null, so all items share one content type.
     */
    public override operator fun invoke(it: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = SearchScreenItemsDefault1()
    }
}
