package com.example.movielab.ui.screens.source

class ItemContentTypeFunction2<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    /**
     * Generic form of ItemContentTypeFunction; index must be within items, null result allowed.
     */
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
