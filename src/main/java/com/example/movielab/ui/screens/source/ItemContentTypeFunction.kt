/*
 * Maps a list index to the content type of the string at that index.
 */
package com.example.movielab.ui.screens.source

class ItemContentTypeFunction(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
