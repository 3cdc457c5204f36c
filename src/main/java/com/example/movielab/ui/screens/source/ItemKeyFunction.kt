/*
 * Maps a list index to the key of the string at that index.
 */
package com.example.movielab.ui.screens.source

class ItemKeyFunction(
    private val key: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
