/*
 * Adds one lazy-list item holding a settings group of up to three rows: an optional industry row,
 * a plan-and-usage row and a Google connection row. The industry row shows only when a callback
 * for it is given. The plan row opens the Plan page through open, and the Google row hands taps to
 * onLinkGoogle. Each row's text and trailing marker (a red or green status dot, or a chevron) are
 * picked from the Me fields or the industry label.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Work
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvevia.app.data.Me

internal fun LazyListScope.GoogleGroupItem(
    me: Me, industryLabel: String, onIndustry: (() -> Unit)?,
    onLinkGoogle: () -> Unit, open: (SettingsPage) -> Unit,
) {
    item {
        SettingsGroup(Modifier.appear(3).testTag("google_card")) {
            // A null onIndustry hides both this row and its divider, so the group then starts with
            // the plan row.
            if (onIndustry != null) {
                // An empty label picks the prompt wording and a red dot; any other label is shown
                // and gets a chevron.
                SettingsRow(
                    Icons.Rounded.Work,
                    if (industryLabel.isEmpty()) "Choose your industry"
                    else "Industry: $industryLabel",
                    if (industryLabel.isEmpty())
                        "New projects start with the right pipeline and fields"
                    else "New projects start from it · tap to change",
                    onClick = onIndustry, keyTag = "industry_row", tile = Tile.Orange,
                    trailing = {
                        if (industryLabel.isEmpty()) StatusDot(Palette.Red) else Chevron()
                    },
                )
                // The plan subtitle below joins plan name, lead count and optional cap: with 12
                // leads and maxLeads 50 it reads "Pro · 12 of 50 leads", and with a null cap "Pro
                // · 12 leads".
                RowDivider()
            }
            // Plan & usage navigates to its own page.
            SettingsRow(
                Icons.Rounded.WorkspacePremium,
                "Plan & usage",
                "${me.plan.name} · ${me.usage.leads}" +
                    (me.plan.maxLeads?.let { " of $it" } ?: "") + " leads",
                onClick = { open(SettingsPage.Plan) },
                keyTag = "section_plan",
                tile = Tile.Purple,
                trailing = { if (me.leadLimitReached) StatusDot(Palette.Red) else Chevron() },
            )
            RowDivider()
            // onLinkGoogle runs in both states, so a tap while connected reconnects; only the
            // connected state shows a green dot.
            SettingsRow(
                Icons.Rounded.Link,
                if (me.googleConnected) "Google connected" else "Connect Google",
                if (me.googleConnected) "Reads the sheets of your projects · tap to reconnect"
                else "Needed to pick a Google Sheet for a project",
                onClick = onLinkGoogle, keyTag = "google_connect", tile = Tile.Blue,
                trailing = {
                    if (me.googleConnected) StatusDot(Palette.Green) else Chevron()
                },
            )
        }
    }
}
