/*
 * Renders a full-width button in a lazy list that pushes the reminders screen onto the model, and
 * adds the number of later reminders to its label when there are any.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel
import com.talvevia.app.Screen
import com.talvevia.app.data.TodayData

@Composable internal fun LazyItemScope.AllRemindersButton(t: TodayData, model: AppViewModel) {
    // With laterCount 3 the label reads "All reminders · 3 later"; with 0 or below, the count is
    // left out.
    SoftButton(
        if (t.laterCount > 0) "All reminders · ${t.laterCount} later" else "All reminders",
        { model.push(Screen.Reminders) },
        Modifier.fillMaxWidth().padding(top = 6.dp).testTag("all_reminders")
    )
}
