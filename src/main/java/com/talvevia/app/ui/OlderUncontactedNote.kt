/*
 * Renders one small, faint line of text in a lazy list, built from the older-uncontacted count in
 * TodayData.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.TodayData

/** Note pointing to older leads that were never contacted. */
@Composable
fun LazyItemScope.OlderUncontactedNote(t: TodayData) {
    // The count sets the plural: 1 gives "1 older lead never contacted", while 0 or 3 add an s,
    // e.g. "3 older leads never contacted".
    Text(
        "${t.olderUncontacted} older lead${if (t.olderUncontacted == 1) "" else "s"} never contacted. Find them in Leads.",
        modifier = Modifier.padding(horizontal = 4.dp),
        color = Palette.faint,
        style = MaterialTheme.typography.bodySmall,
    )
}
