/*
 * Builds the Today tab, which loads the day's data from the view model and shows it as one
 * scrolling list: a title, a day summary, today's visits, a team-late banner, and the plan split
 * by TodayPlan into "Do now", later-today and "Worth a call" sections. When the response has no
 * plan items but still has legacy call or follow-up data, the whole tab hands off to
 * LegacyTodayTab instead. The cards and rows here only take callbacks, and TodayTab wires them to
 * the view model, so call and WhatsApp taps are reported to it before the external app opens. Two
 * pieces of sheet state are shared. The local logging and outcomeFor visits pass between the visit
 * actions and VisitSheets, and the view model's nextFollowUpFor decides whether the next-follow-up
 * sheet is shown. planColors maps a plan item's kind to a background and foreground colour pair,
 * used by the kind badge on PlanCard and by the team-late banner.
 */
package com.talvevia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvevia.app.AppViewModel
import com.talvevia.app.data.FollowUpTimes
import com.talvevia.app.data.Lead
import com.talvevia.app.data.PlanItem
import com.talvevia.app.data.TimeChoice
import com.talvevia.app.data.TodayData
import com.talvevia.app.data.TodayPlan
import com.talvevia.app.data.Visit
import com.talvevia.app.data.clockTime
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Background and foreground colours for a plan item kind. */
fun planColors(kind: String): Pair<Color, Color> = when (kind) {
    "overdue" -> Color(0xFFFDE6E6) to Color(0xFFB42318)
    "promised" -> Color(0xFFF1E8FF) to Color(0xFF6B3FC4)
    "scheduled" -> Color(0xFFF0F0F2) to Color(0xFF3A3A42)
    "hot" -> Color(0xFFFFEBDD) to Color(0xFFC2410C)
    "new" -> Color(0xFFEAF0FF) to Color(0xFF2B5FD9)
    "due_soon" -> Color(0xFFFFF1DB) to Color(0xFFB36B00)
    else -> Color(0xFFF0F0F2) to Color(0xFF6E6E78)
}

/** Today — the day's overview and ordered call plan from the backend's `plan`. */
@Composable
fun TodayTab(vm: AppViewModel) {
    // Keyed on Unit, so the load starts once each time this composable enters composition, not on
    // every recomposition; until vm.today is set, the list below shows skeleton cards.
    LaunchedEffect(Unit) { vm.loadToday() }
    // Read once into a local so the legacy check and every section below work from the same
    // snapshot.
    val today = vm.today
    // A response without `plan` but with legacy data falls back to the legacy per-section view.
    if (today != null && today.plan.isEmpty() && (today.callNow.isNotEmpty() || today.followUps > 0)) {
        // The early return skips the whole plan layout, including the sheets at the bottom. For
        // example, an empty plan with followUps = 2 goes legacy, while an empty plan with no
        // callNow entries and zero followUps stays here and shows the empty state.
        LegacyTodayTab(vm)
        return
    }
    val context = LocalContext.current
    // Computed once and kept while this composable stays in composition. Locale.ENGLISH fixes
    // weekday and month names to English whatever the device language, giving a label such as
    // "Monday, 3 March".
    val dateLabel = remember { LocalDateTime.now().format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH)) }

    // A lead without a phone does nothing; otherwise the view model is told about the call before
    // the dialer opens. The package-qualified name makes the inner call reach the two-argument
    // top-level dial and not this local one-argument function.
    fun dial(lead: Lead) { lead.phone?.let { vm.callStarted(lead); com.talvevia.app.ui.dial(context, it) } }
    // Same pattern as dial: report to the view model first, then open WhatsApp with the view
    // model's country code and the lead's name.
    fun whatsapp(lead: Lead) { lead.phone?.let { vm.whatsappSent(lead); openWhatsApp(context, it, vm.countryCode, lead.name) } }

    // Holds the visit whose logging sheet is open; null means no sheet.
    var logging by remember { mutableStateOf<Visit?>(null) }
    // Holds the visit whose outcome sheet is open; null means no sheet.
    var outcomeFor by remember { mutableStateOf<Visit?>(null) }
    // The visit actions receive setters for the two states above, so a tap on a visit card opens
    // the matching sheet in VisitSheets at the end of this function.
    val actions = rememberVisitActions(vm, { outcomeFor = it }, { logging = it })

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("today_tab"),
        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The title is the first item in every state, including while data is still loading.
        item { TodayTitle(dateLabel) }

        if (today == null) {
            // Three placeholder cards stand in for the content while today is null.
            items(3) { SkeletonCard() }
        } else {
            // The three sections are derived from the same plan list on every recomposition; the
            // split itself is decided by TodayPlan.
            val now = TodayPlan.now(today.plan)
            val later = TodayPlan.later(today.plan)
            val worth = TodayPlan.worth(today.plan)

            // `== true` turns a missing AI state (vm.ai null) into false, so the Ask AI button
            // shows only when showButton is explicitly true.
            item { DaySummaryCard(today, vm.ai?.showButton == true, { vm.openAi() }) }

            // The visits card is added only when today has at least one visit.
            if (today.visits.isNotEmpty()) item { TodayVisitsCardSlot(today, vm, actions) }

            // takeIf drops null, zero and negative counts, so the banner appears only for a
            // positive number of late teammates.
            today.teamLate?.takeIf { it > 0 }?.let { n -> item { TeamLateBannerSlot(n, vm) } }

            if (now.isNotEmpty()) {
                item { NowHeader() }
                // Keys are prefixed per section ("n", "l", "w") so one lead id appearing in two
                // sections still yields distinct LazyColumn keys. The content gets the whole list
                // plus the index rather than the item.
                itemsIndexed(now, key = { _, p -> "n${p.lead.id}" }) { index, p ->
                    TodayPlanIndexedContent(now, index, vm, ::dial, ::whatsapp)
                }
            } else if (later.isEmpty()) {
                // The placeholder shows only when both "now" and "later" are empty. An empty "now"
                // with later items shows neither the Do now header nor the placeholder.
                item { NoLaterPlaceholder() }
            }

            if (later.isNotEmpty()) {
                item { LaterSectionLabel(later) }
                // The row content receives the full later list and its index; the item argument
                // itself is ignored.
                itemsIndexed(later, key = { _, p -> "l${p.lead.id}" }) { i, _ -> LaterItemContent(later, i, vm, ::dial) }
            }

            if (worth.isNotEmpty()) {
                item { WorthHeader() }
                // Unlike the other two sections, this one passes each item directly and uses the
                // non-indexed items overload.
                items(worth, key = { "w${it.lead.id}" }) { p ->
                    TodayPlanItemsContent(p, vm, ::dial, ::whatsapp)
                }
            }

            // The note appears only when the count of older uncontacted leads is positive; the
            // reminders button below is always the last item.
            if (today.olderUncontacted > 0) item { OlderUncontactedNote(today) }
            item { AllRemindersButton(today, vm) }
        }
    }

    // Post-follow-up next-time sheet.
    vm.nextFollowUpFor?.let { target ->
        val choices = FollowUpTimes.next(FollowUpTimes.now())
        // The sheet stays up while vm.nextFollowUpFor is non-null; picking a time or skipping goes
        // back to the view model, which is expected to clear that target.
        NextFollowUpSheet(
            name = target.name,
            choices = choices,
            onPick = { vm.setNextFollowUp(target, it) },
            onSkip = { vm.dismissNextFollowUp() },
        )
    }
    // The close callback clears both visit states together, so whichever sheet was open goes away.
    VisitSheets(vm, logging, outcomeFor) {
        logging = null
        outcomeFor = null
    }
}

/**
 * Opt-in is needed because ModalBottomSheet and its state are experimental Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NextFollowUpSheet(name: String, choices: List<TimeChoice>, onPick: (TimeChoice) -> Unit, onSkip: () -> Unit) {
    // skipPartiallyExpanded opens the sheet straight to full height with no half-open stop.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismissing by swipe or by tapping outside calls onSkip, so it counts the same as tapping "No
    // follow-up".
    ModalBottomSheet(
        onDismissRequest = onSkip, sheetState = sheet, containerColor = Palette.white,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        NextFollowUpContent(name, choices, onPick, onSkip)
    }
}

/**
 * Sheet body: a confirmation header, one equal-width button per time choice, and a "No follow-up"
 * link.
 */
@Composable
fun NextFollowUpContent(name: String, choices: List<TimeChoice>, onPick: (TimeChoice) -> Unit, onSkip: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 28.dp).testTag("next_follow_up"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).clip(CircleShape).background(Color(0xFFE3F6EA)), contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.Check, contentDescription = null, tint = Palette.green, modifier = Modifier.size(24.dp))
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Follow-up done", style = MaterialTheme.typography.titleLarge)
                Text("When's the next one with $name?", color = Palette.muted, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            for (choice in choices) {
                // A label is split at " · " into a bold line and a small line; for example, "Tue ·
                // 10:00" gives "Tue" over "10:00".
                val big = choice.label.substringBefore(" · ")
                // With no separator, substringBefore returns the whole label and the "" default
                // here leaves the small line empty, so it is not drawn.
                val small = choice.label.substringAfter(" · ", "")
                // Every choice has weight 1f, so all choices share the row width equally; with
                // many choices each column gets narrow and the bold line ellipsizes.
                Column(
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(Palette.surface)
                        .bounceClick(haptic = false) { onPick(choice) }
                        .padding(horizontal = 6.dp, vertical = 14.dp).testTag("next_${choice.tag}"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(Icons.Rounded.Schedule, contentDescription = null, tint = Palette.pickedInk, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.height(6.dp))
                    Text(big, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (small.isNotEmpty()) Text(small, style = MaterialTheme.typography.bodySmall, color = Palette.muted, maxLines = 1)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "No follow-up",
            modifier = Modifier.align(Alignment.CenterHorizontally).clip(CircleShape)
                .bounceClick(haptic = false, onClick = onSkip)
                .padding(horizontal = 18.dp, vertical = 12.dp).testTag("next_none"),
            style = MaterialTheme.typography.labelLarge, color = Palette.muted,
        )
    }
}

@Composable
fun DaySummaryCard(t: TodayData, aiOn: Boolean, onAskAi: () -> Unit, modifier: Modifier = Modifier) {
    // Counts only the "now" items as still left to do; later and worth items do not affect the
    // progress bar.
    val left = TodayPlan.now(t.plan).size
    SoftCard(modifier.fillMaxWidth().testTag("day_summary"), padding = 16.dp, color = Palette.black) {
        // Headline and summary come from the plan.
        Text(TodayPlan.headline(t.plan), style = MaterialTheme.typography.titleLarge, color = Palette.white, modifier = Modifier.testTag("day_headline"))
        val sub = TodayPlan.summary(t.plan)
        if (sub.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(sub, style = MaterialTheme.typography.bodyMedium, color = Color(0xFFB9B9C2))
        }
        Spacer(Modifier.height(14.dp))
        // Call progress bar.
        Box(Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(Color(0xFF2C2C33))) {
            // The inner bar's width is the fraction TodayPlan.progress gives for calls made
            // against calls left, drawn over the dark full-width track.
            Box(Modifier.fillMaxWidth(TodayPlan.progress(t.callsToday, left)).fillMaxHeight().clip(CircleShape).background(Color(0xFF4ADE80)))
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Pluralises on exactly one: 1 gives "1 call today · 0 connected", while 0 gives "0
            // calls today" with the connected part omitted.
            Text(
                "${t.callsToday} call${if (t.callsToday == 1) "" else "s"} today" +
                    if (t.callsToday > 0) " · ${t.connectedToday} connected" else "",
                style = MaterialTheme.typography.bodySmall, color = Color(0xFFB9B9C2), modifier = Modifier.weight(1f),
            )
            // The Ask AI chip is shown only when the caller passes aiOn.
            if (aiOn) {
                Row(
                    modifier = Modifier.clip(CircleShape).background(Color(0xFF26262D))
                        .bounceClick(onClick = onAskAi).padding(horizontal = 12.dp, vertical = 7.dp).testTag("ask_ai_plan"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.AutoAwesome, contentDescription = null, tint = Color(0xFFC4B5FD), modifier = Modifier.size(15.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Ask AI", style = MaterialTheme.typography.labelLarge, color = Palette.white)
                }
            }
        }
    }
}

@Composable
fun PlanCard(
    item: PlanItem,
    number: Int?,
    onOpen: () -> Unit,
    onCall: () -> Unit,
    onWhatsApp: () -> Unit,
    onDone: (() -> Unit)?,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    later: List<TimeChoice> = emptyList(),
    onLater: (TimeChoice) -> Unit = {},
) {
    val lead = item.lead
    // Each card keeps its own menu state, so opening one card's Later menu leaves the others
    // closed.
    var laterOpen by remember { mutableStateOf(false) }
    // The kind's foreground colour fills the number badge and the kind label; the background
    // colour sits behind the label only.
    val (bg, fg) = planColors(item.kind)
    SoftCard(modifier.fillMaxWidth().testTag("plan_${lead.id}"), onClick = onOpen, padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A numbered card shows its position in a coloured circle; without a number it falls
            // back to the lead's avatar.
            if (number != null) {
                Box(Modifier.size(30.dp).clip(CircleShape).background(fg), contentAlignment = Alignment.Center) {
                    Text("$number", color = Palette.white, style = MaterialTheme.typography.labelLarge)
                }
            } else {
                Avatar(lead.name, size = 34.dp)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(lead.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Why this lead is in the plan.
                Text(
                    item.why, style = MaterialTheme.typography.bodySmall, color = Palette.muted,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.testTag("plan_why_${lead.id}"),
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                TodayPlan.label(item.kind),
                modifier = Modifier.clip(CircleShape).background(bg)
                    .padding(horizontal = 10.dp, vertical = 4.dp).testTag("plan_kind_${lead.id}"),
                color = fg, style = MaterialTheme.typography.labelMedium,
            )
        }
        // The reminder line appears only when the item has reminder text.
        if (item.reminderText != null) {
            Spacer(Modifier.height(10.dp))
            Text("To do: ${item.reminderText}", style = MaterialTheme.typography.bodyMedium, color = Palette.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // The note snippet appears only when the item has a note; noteImportant picks the starred
        // style.
        item.note?.let { note ->
            NoteSnippet(note, important = item.noteImportant, modifier = Modifier.padding(top = 10.dp).testTag("plan_note_${lead.id}"))
        }
        // Call and WhatsApp buttons appear only when the lead has a phone number, so a lead
        // without one shows no contact buttons.
        if (lead.phone != null) {
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                PrimaryButton("Call", onClick = onCall, modifier = Modifier.weight(1f).height(44.dp).testTag("plan_call_${lead.id}")) {
                    Icon(Icons.Rounded.Call, contentDescription = null, modifier = Modifier.size(18.dp))
                }
                SoftButton("WhatsApp", onClick = onWhatsApp, modifier = Modifier.weight(1f).height(44.dp).testTag("plan_whatsapp_${lead.id}")) {
                    Icon(Icons.Rounded.ChatBubble, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            }
        }
        // Per-card actions: Later (pick a later time) and Done.
        if (later.isNotEmpty() || onDone != null) {
            // The action row is drawn only when there are later choices or a Done handler; each of
            // the two pills shows on its own condition.
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (later.isNotEmpty()) {
                    // The Box anchors the dropdown to the Later pill, so the menu opens under it.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        PillAction(
                            label = "Later", icon = Icons.Rounded.Schedule, background = Palette.surface, content = Palette.ink,
                            modifier = Modifier.fillMaxWidth().testTag("plan_later_${lead.id}"),
                            onClick = { laterOpen = true },
                        )
                        DropdownMenu(expanded = laterOpen, onDismissRequest = { laterOpen = false }, modifier = Modifier.background(Palette.white)) {
                            for (choice in later) {
                                // The menu closes before onLater runs, so it does not stay open if
                                // the pick changes the list.
                                DropdownMenuItem(text = { Text(choice.label) }, onClick = { laterOpen = false; onLater(choice) })
                            }
                        }
                    }
                }
                // A null onDone hides the Done pill, and the Later pill then takes the full row
                // width.
                onDone?.let {
                    PillAction(
                        label = "Done", icon = Icons.Rounded.Check, background = Color(0xFFE3F6EA), content = Palette.green,
                        modifier = Modifier.weight(1f).testTag("plan_done_${lead.id}"),
                        onClick = it,
                    )
                }
            }
        }
    }
}

/**
 * Shared pill button for Later and Done; clipping comes before the background so the fill takes
 * the rounded shape.
 */
@Composable
private fun PillAction(label: String, icon: ImageVector, onClick: () -> Unit, background: Color, content: Color, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.height(40.dp).clip(RoundedCornerShape(14.dp)).background(background)
            .bounceClick(haptic = false, onClick = onClick).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center,
    ) {
        Icon(icon, contentDescription = null, tint = content, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, style = MaterialTheme.typography.labelLarge, color = content)
    }
}

/** The note snippet — amber star when important, quoted italic text. */
@Composable
fun NoteSnippet(text: String, important: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (important) Color(0xFFFFF8E1) else Palette.surface)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (important) {
            // Only the important variant gets the star and a content description; the plain
            // variant has no icon.
            Icon(Icons.Rounded.Star, contentDescription = "Important", tint = Color(0xFFE0A100), modifier = Modifier.size(16.dp).padding(top = 1.dp))
            Spacer(Modifier.width(6.dp))
        }
        // The note is wrapped in curly quotes and shown in italics, cut to three lines.
        Text("“$text”", style = MaterialTheme.typography.bodyMedium, color = Palette.ink, maxLines = 3, overflow = TextOverflow.Ellipsis, fontStyle = FontStyle.Italic)
    }
}

/** A Later-section row — time column on the left (read-only display time),
 *  compact card on the right. */
@Composable
fun LaterRow(item: PlanItem, onOpen: () -> Unit, onCall: () -> Unit, onDone: () -> Unit, modifier: Modifier = Modifier) {
    val lead = item.lead
    // The time column keeps its fixed 66dp width even when dueAt is null and the label is blank,
    // so the cards in all later rows stay aligned.
    Row(modifier.fillMaxWidth().testTag("later_${lead.id}"), verticalAlignment = Alignment.CenterVertically) {
        // Time label from the item's due time.
        Text(
            item.dueAt?.let { clockTime(it) } ?: "", modifier = Modifier.width(66.dp),
            style = MaterialTheme.typography.labelLarge, color = Palette.muted,
        )
        // The card takes whatever width remains after the time column.
        SoftCard(Modifier.weight(1f), onClick = onOpen, padding = 12.dp) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The circle is always drawn unchecked; tapping it only reports completion through
                // onDone.
                CheckCircle(false) { onDone() }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(lead.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The subtitle falls back in order: reminder text, then note, then project
                    // name, then blank.
                    Text(item.reminderText ?: item.note ?: lead.projectName ?: "", style = MaterialTheme.typography.bodySmall, color = Palette.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // A lead without a phone gets no call button.
                if (lead.phone != null) RoundIconButton(Icons.Rounded.Call, "Call", onClick = onCall, size = 40.dp)
            }
        }
    }
}

@Composable
fun NowHeader() = SectionLabel("Do now", Modifier.padding(top = 6.dp))

@Composable
fun WorthHeader() = SectionLabel("Worth a call", Modifier.padding(top = 6.dp))

/** Nothing to do now or later today. */
@Composable
fun NoLaterPlaceholder() = EmptyState(
    "All caught up",
    "No calls due right now. New leads and follow-ups show up here.",
    Modifier.padding(vertical = 24.dp).testTag("today_empty"),
)

/** Teammates who let new leads wait past the SLA; tapping opens Leads. */
@Composable
fun TeamLateBanner(lateReps: Int, onOpen: () -> Unit) {
    // Reuses the overdue colour pair so the banner matches overdue plan items.
    val (bg, fg) = planColors("overdue")
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(bg).bounceClick(onClick = onOpen)
            .padding(horizontal = 14.dp, vertical = 12.dp).testTag("team_late"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Schedule, contentDescription = null, tint = fg, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        // Pluralises on exactly one: 1 gives "1 teammate is late on new leads", while 3 gives "3
        // teammates are late on new leads".
        Text(
            "$lateReps teammate${if (lateReps == 1) " is" else "s are"} late on new leads",
            Modifier.weight(1f), color = fg, style = MaterialTheme.typography.bodyMedium,
        )
        Text("See leads", color = fg, style = MaterialTheme.typography.labelLarge)
    }
}

/** Today's visits with their actions, and a link to the calendar. */
@Composable
fun TodayVisitsCard(visits: List<Visit>, canRecord: Boolean, actions: VisitActions, onOpenCalendar: () -> Unit, modifier: Modifier = Modifier) {
    // Current time in epoch seconds, taken once per composition and handed to every visit card so
    // all of them compare against the same instant.
    val now = Instant.now().epochSecond
    Column(modifier.fillMaxWidth().testTag("today_visits"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionLabel("Visits today · ${visits.size}", Modifier.weight(1f))
            Text(
                "Calendar", color = Palette.pickedInk, style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.clip(CircleShape).bounceClick(haptic = false, onClick = onOpenCalendar)
                    .padding(horizontal = 10.dp, vertical = 6.dp).testTag("open_calendar"),
            )
        }
        // Each visit uses the mobile layout, and canRecord decides whether its card allows
        // changes.
        visits.forEach { VisitCard(it, now, isMobile = true, canMutate = canRecord, actions = actions) }
    }
}
