/*
 * Turns a per-item key function into a lookup by position in items.
 */
package com.example.movielab.ui.screens.search

internal class ItemKeyAt(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    public override operator fun invoke(index: Int): Any = key(items[index])
}
