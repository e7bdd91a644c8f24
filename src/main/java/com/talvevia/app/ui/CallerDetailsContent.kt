package com.talvevia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talvevia.app.data.CallerInfo
import com.talvevia.app.data.CallerLogic

/** Caller details shown when the card is expanded. Anything tall scrolls inside itself,
 *  capped at [maxExpandedHeight]. */
@Composable
internal fun CallerDetailsContent(maxExpandedHeight: Dp, info: CallerInfo, nowSec: Long) {
    // heightIn must come before verticalScroll so the scroll viewport is capped. Padding placed
    // after it scrolls with the content.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = maxExpandedHeight)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp)
            .testTag("caller_details"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Until the info is complete, a fixed 90dp placeholder stands in so the card doesn't jump.
        if (!info.complete) {
            Placeholder(Modifier.fillMaxWidth().height(90.dp))
        } else {
            // Empty sections are skipped, so no header appears without rows.
            if (info.calls.isNotEmpty()) {
                Section("Talk history", CallerLogic.statsLine(info.stats)) { TalkHistoryContent(info, nowSec) }
            }
            if (info.notes.isNotEmpty()) {
                Section("Notes", info.notes.size.toString()) { NotesContent(info, nowSec) }
            }
            if (info.facts.isNotEmpty()) {
                Section("Details") { DetailsContent(info) }
            }
        }
        // With the 14dp arrangement gap, this gives 16dp below the last child, matching the top
        // padding.
        Spacer(Modifier.height(2.dp))
    }
}
