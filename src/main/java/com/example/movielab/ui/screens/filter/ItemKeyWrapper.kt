package com.example.movielab.ui.screens.filter

/** Wrapper for the key lambda in the 'items' DSL: maps an index to its item's key. */
@Suppress("ktlint")
internal class ItemKeyWrapper(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  /**
   * An index outside items throws, and key must never return null.
   */
  @Suppress("ktlint")
  override fun invoke(index: Int): Any = key(items[index])
}
