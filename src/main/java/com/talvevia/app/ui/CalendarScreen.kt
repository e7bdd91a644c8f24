package com.talvevia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.CalendarEvent
import com.talvevia.app.data.Visit
import com.talvevia.app.data.VisitLogic
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Calendar: the month grid with visits and follow-ups, the month's counts and the chosen day's list. */
@Composable
fun CalendarScreen(vm: AppViewModel) {
    BackHandler { vm.pop() }
    LaunchedEffect(Unit) { vm.loadCalendar() }
    val context = LocalContext.current
    val zone = remember { ZoneId.systemDefault() }
    val cal = vm.calendar
    val byDay = remember(cal) { VisitLogic.byDay(cal?.events.orEmpty(), zone) }
    val day = byDay[vm.calendarDay].orEmpty()
    var logging by remember { mutableStateOf<Visit?>(null) }
    var outcomeFor by remember { mutableStateOf<Visit?>(null) }
    val actions = rememberVisitActions(vm, { outcomeFor = it }, { logging = it })
    Column(Modifier.fillMaxSize().statusBarsPadding().testTag("calendar")) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.pop() }) { Back() }
            Text("Calendar", style = MaterialTheme.typography.titleLarge)
        }
        LazyColumn(
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { CalendarMonthItem(vm, byDay) }
            cal?.let { c -> item { CalendarCountsItem(c) } }
            item { CalendarDayTitleItem(vm) }
            if (day.isEmpty()) item {
                Text("Nothing on this day.", Modifier.padding(horizontal = 6.dp), color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
            }
            items(day, key = { "${it.type}_${it.id}" }) { e -> CalendarEventItem(e, vm, actions, zone, context) }
        }
    }
    VisitSheets(vm, logging, outcomeFor) {
        logging = null
        outcomeFor = null
    }
}

private val monthTitle = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)
private val dayTitle = DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH)

/** Month grid (Monday first): a dot under days with events; the chosen day is filled. */
@Composable
fun MonthCard(
    month: YearMonth,
    selected: LocalDate,
    byDay: Map<LocalDate, List<CalendarEvent>>,
    onSelectDay: (LocalDate) -> Unit,
    onMonth: (Int) -> Unit,
    onToday: () -> Unit,
) {
    val today = LocalDate.now()
    SoftCard(Modifier.fillMaxWidth().testTag("cal_month"), padding = 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { onMonth(-1) }) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "Previous month") }
            Text(month.format(monthTitle), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Text(
                "Today", color = Palette.pickedInk, style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.clip(CircleShape).bounceClick(haptic = false, onClick = onToday).padding(horizontal = 10.dp, vertical = 6.dp).testTag("cal_today"),
            )
            IconButton(onClick = { onMonth(1) }) { Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, "Next month") }
        }
        Row {
            listOf("M", "T", "W", "T", "F", "S", "S").forEach {
                Text(it, Modifier.weight(1f), color = Palette.faint, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
            }
        }
        VisitLogic.monthGrid(month).forEach { week ->
            Row {
                week.forEach { d ->
                    val isSel = d == selected
                    Column(
                        Modifier.weight(1f).aspectRatio(1f).clip(CircleShape)
                            .background(if (isSel) Palette.black else Palette.white)
                            .then(if (d == today && !isSel) Modifier.border(1.dp, Palette.line, CircleShape) else Modifier)
                            .bounceClick(haptic = false) { onSelectDay(d) }.testTag("cal_day_$d"),
                        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            "${d.dayOfMonth}", style = MaterialTheme.typography.bodyMedium,
                            color = when { isSel -> Palette.white; d.month != month.month -> Palette.faint; else -> Palette.ink },
                        )
                        Box(
                            Modifier.size(5.dp).clip(CircleShape)
                                .background(if (byDay[d].isNullOrEmpty()) Color.Transparent else if (isSel) Palette.white else Palette.pickedInk),
                        )
                    }
                }
            }
        }
    }
}

/** The chosen day, e.g. "Today · Monday, 3 March". */
@Composable
fun DayTitle(date: LocalDate) {
    val rel = when (date) {
        LocalDate.now() -> "Today · "
        LocalDate.now().plusDays(1) -> "Tomorrow · "
        else -> ""
    }
    SectionLabel(rel + date.format(dayTitle), Modifier.padding(top = 6.dp))
}

/** A follow-up reminder in the calendar's day list. */
@Composable
fun FollowUpEventCard(event: CalendarEvent, zone: ZoneId, onOpen: () -> Unit, onCall: () -> Unit) {
    SoftCard(Modifier.fillMaxWidth().testTag("cal_followup_${event.id}"), onClick = onOpen, padding = 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(VisitLogic.time(event.startsAt, zone), Modifier.width(72.dp), color = Palette.muted, style = MaterialTheme.typography.labelLarge)
            Column(Modifier.weight(1f)) {
                Text(
                    event.leadName, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    textDecoration = if (event.done) TextDecoration.LineThrough else null,
                )
                Text(event.text ?: "Follow-up", color = Palette.muted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (event.leadPhone != null) RoundIconButton(Icons.Rounded.Call, "Call", onClick = onCall, size = 40.dp)
        }
    }
}
