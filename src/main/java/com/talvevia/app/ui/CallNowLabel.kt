/*
 * Shows the "Call now" section heading in a lazy list and adds the call-now total when it is
 * positive.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvevia.app.data.TodayData

@Composable internal fun LazyItemScope.CallNowLabel(t: TodayData) {
    // A total of 0 gives just "Call now".
    SectionLabel(
        if (t.callNowTotal > 0) "Call now · ${t.callNowTotal}" else "Call now",
        Modifier.padding(top = 6.dp)
    )
}
