/*
 * Edits one ProjectBrief held in a caller-owned MutableState: each field's change handler writes
 * back a copy of the whole brief with only its own property replaced, cut to a length cap. The two
 * link fields show an inline hint from ProjectBrief.isLink on every recomposition. The save button
 * appears only while the caller's dirty flag is true, and it hands onSave a trimmed brief plus a
 * callback that sets openState to false.
 */
package com.talvevia.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.talvevia.app.data.ProjectBrief

// Expanded body of the sales brief card: editable brief fields, plus a save button shown while there are unsaved changes.
@Composable
internal fun AnimatedVisibilityScope.SalesBriefFields(briefState: MutableState<ProjectBrief>, dirty: Boolean, onSave: (ProjectBrief, () -> Unit) -> Unit, openState: MutableState<Boolean>, error: String?, busy: Boolean) {
      Column(Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)) {
          Text("What TalveVia AI may tell leads in WhatsApp drafts. Prices, offers and links come only from here.", color = Palette.muted, style = MaterialTheme.typography.bodySmall)
          Spacer(Modifier.height(10.dp))
          // take(1500) cuts silently rather than rejecting, so pasting 1600 characters keeps the
          // first 1500. The other fields work the same way with caps of 100, 200, 150 and 500.
          SoftField(briefState.value.brief, { briefState.value = briefState.value.copy(brief = it.take(1500)) }, "About the project: what, where, amenities, visit timings…", Modifier.heightIn(min = 120.dp).testTag("brief_text"), false)
          Spacer(Modifier.height(8.dp))
          SoftField(briefState.value.priceRange, { briefState.value = briefState.value.copy(priceRange = it.take(100)) }, "Price range (e.g. 1.2 Cr – 2.1 Cr)", Modifier.testTag("brief_price"))
          Spacer(Modifier.height(8.dp))
          SoftField(briefState.value.offer, { briefState.value = briefState.value.copy(offer = it.take(200)) }, "Current offer (optional)", Modifier.testTag("brief_offer"))
          Spacer(Modifier.height(8.dp))
          SoftField(briefState.value.location, { briefState.value = briefState.value.copy(location = it.take(150)) }, "Location (optional)", Modifier.testTag("brief_location"))
          Spacer(Modifier.height(8.dp))
          // The hint is derived from the current value, so it clears as soon as the text passes
          // ProjectBrief.isLink. It is not stored anywhere.
          SoftField(briefState.value.mapUrl, { briefState.value = briefState.value.copy(mapUrl = it.take(500)) }, "Map link https://…", Modifier.testTag("brief_map"), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), error = if (ProjectBrief.isLink(briefState.value.mapUrl)) null else "Start with https://")
          Spacer(Modifier.height(8.dp))
          SoftField(briefState.value.brochureUrl, { briefState.value = briefState.value.copy(brochureUrl = it.take(500)) }, "Brochure link https://…", Modifier.testTag("brief_brochure"), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), error = if (ProjectBrief.isLink(briefState.value.brochureUrl)) null else "Start with https://")
          // Visibility follows the caller's dirty flag, not any comparison made here. The button
          // fades out once the caller reports no unsaved changes.
          AnimatedVisibility(dirty, enter = fadeIn(), exit = fadeOut()) {
              Column {
                  Spacer(Modifier.height(12.dp))
                  // The button is enabled by the caller's error parameter, not by the link hints
                  // above. Only the trimmed copy goes to onSave; briefState itself is not
                  // reassigned here.
                  PrimaryButton("Save brief", { onSave(briefState.value.trimmed(), { openState.value = false }) }, Modifier.fillMaxWidth().testTag("brief_save"), enabled = error == null, loading = busy)
              }
          }
      }
}
