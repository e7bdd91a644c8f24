/*
 * Turns an index into its Lead's key; an index outside items throws.
 */
package com.talvevia.app.ui

import com.talvevia.app.data.Lead

class LeadItemKey(private val key: (Any) -> Any, private val items: List<Lead>) : (Int) -> Any {
  override operator fun invoke(index: Int): Any {
      return key(items[index])
  }
}
