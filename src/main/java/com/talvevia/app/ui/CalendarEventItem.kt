package com.talvevia.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.CalendarEvent
import java.time.Instant
import java.time.ZoneId

/**
 * One calendar event row.
 */
@Composable
internal fun LazyItemScope.CalendarEventItem(
    e: CalendarEvent,
    vm: AppViewModel,
    actions: VisitActions,
    zone: ZoneId?,
    context: Context,
) {
    // An event with a visit shows as a visit card; any other as a follow-up.
    if (e.visit != null) {
        VisitCard(
            visit = e.visit,
            nowEpoch = Instant.now().epochSecond,
            isMobile = true,
            canMutate = vm.access.canEditLeads,
            actions = actions,
        )
    } else {
        // Follow-up rows need a non-null zone; call does nothing without a phone.
        FollowUpEventCard(
            event = e,
            zone = zone!!,
            onOpen = { vm.openLead(e.leadId) },
            onCall = { e.leadPhone?.let { dial(context, it) } },
        )
    }
}
