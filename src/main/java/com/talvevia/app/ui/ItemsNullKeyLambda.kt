package com.talvevia.app.ui

// Item selector that yields null for every item.
class ItemsNullKeyLambda : (Any) -> Any? {
  /**
   * Ignores its argument, so every item maps to the same null result.
   */
  override operator fun invoke(it: Any): Any? {
      return null
  }
}
