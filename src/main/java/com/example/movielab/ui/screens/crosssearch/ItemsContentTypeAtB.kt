/*
 * Turns an index into contentType(items[index]), so the per-item content-type function can be
 * looked up by position alone.
 */
package com.example.movielab.ui.screens.crosssearch

import kotlin.jvm.internal.Lambda

internal class ItemsContentTypeAtB<T>(private val contentType: (T) -> Any?, private val items: List<T>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
