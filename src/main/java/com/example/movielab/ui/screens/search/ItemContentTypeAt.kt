/*
 * Turns a per-item content-type function into a lookup by position in items.
 */
package com.example.movielab.ui.screens.search

internal class ItemContentTypeAt(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    public override operator fun invoke(index: Int): Any? = contentType(items[index])
}
