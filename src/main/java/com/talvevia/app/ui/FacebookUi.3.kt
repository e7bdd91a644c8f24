package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.MetaPageForm

/**
 * Draws one row of a Facebook page form, with its name, summary line and connect state.
 */
@Composable
private fun PageFormRow(
    form: MetaPageForm,
    connectedProjectId: Int,
    connecting: Boolean,
    onConnect: () -> Unit,
) {
    // A form with no project has a null id, which never equals the given Int, so unlinked forms
    // are never shown as connected here.
    val isConnected = form.connectedProjectId == connectedProjectId
    val isElsewhere = form.connectedProjectId != null && !isConnected
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .testTag("facebook_page_form_${form.formId}"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the name column take the leftover width, so long names are cut with an
        // ellipsis rather than squeezing the trailing badge or button.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(form.name, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleSmall)
            // Each part is dropped when absent, e.g. leadsCount 1 and archived give "1 lead on
            // Facebook · Archived", while leadsCount 3 alone gives "3 leads on Facebook". A null
            // count omits the part, but 0 still shows "0 leads".
            val detail = listOfNotNull(
                form.leadsCount?.let { "$it lead${if (it == 1) "" else "s"} on Facebook" },
                if (form.archived) "Archived" else null,
                if (isElsewhere) "Sends to ${form.connectedProjectName ?: "another project"}" else null,
            )
            // With no parts at all, the row shows only the name line.
            if (detail.isNotEmpty()) {
                Text(detail.joinToString(" · "), color = (Palette.muted), overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.width(8.dp))
        when {
            isConnected -> {
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Color(0xFFE3F6EA))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Rounded.Check,
                        null,
                        modifier = Modifier.size(14.dp),
                        tint = Palette.green,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("Connected", color = Palette.green, style = MaterialTheme.typography.labelMedium)
                }
            }

            // A form that sends to another project matches neither branch and gets no badge or
            // button; only its detail line names where it goes.
            !isElsewhere -> {
                // While a connect is running, the button is drawn faint instead of black.
                val canClick = !connecting
                Text(
                    text = "Connect",
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (canClick) (Palette.black) else (Palette.faint))
                        .bounceClick(canClick, false, onConnect)
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                        .testTag("facebook_add_${form.formId}"),
                    color = (Palette.white),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
