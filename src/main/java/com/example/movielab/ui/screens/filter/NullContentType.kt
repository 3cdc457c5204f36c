package com.example.movielab.ui.screens.filter

/** Default content type lambda in the 'items' DSL: every item has a null content type. */
@Suppress("ktlint")
internal object NullContentType : (Any?) -> Any? {
  /**
   * Ignores the item and always returns null, so all items share one type.
   */
  @Suppress("ktlint")
  override fun invoke(item: Any?): Any? = null
}
