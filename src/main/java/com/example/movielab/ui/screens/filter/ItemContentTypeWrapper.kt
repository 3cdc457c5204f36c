package com.example.movielab.ui.screens.filter

/** Wrapper for the content type lambda in the 'items' DSL: maps an index to its item's content type. */
@Suppress("ktlint")
internal class ItemContentTypeWrapper(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Unlike the key, the result may be null. An out-of-range index throws.
   */
  @Suppress("ktlint")
  override fun invoke(index: Int): Any? = contentType(items[index])
}
