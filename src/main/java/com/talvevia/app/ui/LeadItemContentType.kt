/*
 * Turns a list index into the content type of the Lead at that index, using the supplied function.
 */
package com.talvevia.app.ui

import com.talvevia.app.data.Lead

class LeadItemContentType(private val contentType: (Any) -> Any, private val items: List<Lead>) : (Int) -> Any? {
  override operator fun invoke(index: Int): Any? {
      return contentType(items[index])
  }
}
