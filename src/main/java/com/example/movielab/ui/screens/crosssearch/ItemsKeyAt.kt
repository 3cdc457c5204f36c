/*
 * Converts a per-item key function into an index lookup by applying key to items[index].
 */
package com.example.movielab.ui.screens.crosssearch

import kotlin.jvm.internal.Lambda

internal class ItemsKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
