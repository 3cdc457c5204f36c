/*
 * Returns null for every argument, so every item gets the same null.
 */
package com.example.movielab.ui.screens.crosssearch

import kotlin.jvm.internal.Lambda

internal object ItemsNullKeyB : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
