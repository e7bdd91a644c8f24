package com.talvevia.app.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// The sheet the cards over other apps sit in (after a call, over a WhatsApp chat), and its
// finished state.

/** A white sheet rising from the bottom edge, above the keyboard and the navigation bar. */
@Composable
fun PopupCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .background(Palette.white)
            .navigationBarsPadding()
            .imePadding()
            .animateContentSize()
            .padding(top = 6.dp),
        content = content,
    )
}

/** What was saved, with a way to open the lead when there is one. */
@Composable
fun PopupDone(title: String, text: String, onOpen: (() -> Unit)?) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp).testTag("popup_done"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Text(text, color = Palette.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        if (onOpen != null) {
            Spacer(Modifier.height(14.dp))
            SoftButton("Open lead", onOpen, Modifier.fillMaxWidth().height(50.dp).testTag("popup_open_lead"))
        }
    }
}
