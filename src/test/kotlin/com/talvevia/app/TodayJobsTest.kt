package com.talvevia.app

import android.app.AlarmManager
import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talvevia.app.data.Api
import com.talvevia.app.data.CalendarEvent
import com.talvevia.app.data.LocalReminder
import com.talvevia.app.data.Prefs
import com.talvevia.app.data.ReminderMode
import com.talvevia.app.data.ReminderPlan
import com.talvevia.app.data.ReminderSettings
import com.talvevia.app.data.VisitLogic
import com.talvevia.app.data.VoiceLang
import com.talvevia.app.reminders.ReminderAlarmActivity
import com.talvevia.app.reminders.ReminderRingService
import com.talvevia.app.reminders.ReminderStore
import com.talvevia.app.reminders.ReminderSync
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Today, reminders and calendar: the day's plan, the follow-up sheets, the reminders list, the
 * calendar and the ringing reminder, through MainActivity and ReminderAlarmActivity against the
 * stand-in, signed in as the owner. The phone's zone is set so that it is midday there: the seed's
 * follow-ups (18 min, 1 h and 30 h ahead, 26 h overdue) then fall on the same days on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class TodayJobsTest {
    @get:Rule(order = 0)
    val midday = object : ExternalResource() {
        private val saved = TimeZone.getDefault()
        override fun before() {
            val utcMinute = LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60
            val offset = Math.floorMod(12 * 60 - utcMinute + 720, 1440) - 720
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)))
        }
        override fun after() = TimeZone.setDefault(saved)
    }

    @get:Rule(order = 1)
    val backend = Backend(signedInAs = "owner@talvevia.test")

    @get:Rule(order = 2)
    val ui = createEmptyComposeRule()

    private val opened = mutableListOf<ActivityScenario<*>>()

    @After
    fun settle() {
        opened.forEach { it.close() }
        Api.onRemindersChanged = null
        synced()
    }

    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private val db get() = backend.server.db
    private val alarms: ShadowAlarmManager get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))

    private fun seen(m: SemanticsMatcher) =
        ui.waitUntil(15_000) { ui.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun show(m: SemanticsMatcher) = ui.onNodeWithTag("today_tab").performScrollToNode(m)
    private fun serverHas(what: () -> Boolean) = ui.waitUntil(15_000) { synchronized(db) { what() } }
    private fun reminder(id: Int) = synchronized(db) { db.reminders[id] }

    /** Scrolls [list] to the node tagged [tag] and taps it. */
    private fun tap(tag: String, list: SemanticsMatcher = hasTestTag("today_tab")) {
        ui.onNode(list).performScrollToNode(hasTestTag(tag))
        ui.onNodeWithTag(tag).performScrollTo().performClick()
    }

    /** The app as the owner opens it: it lands on Today, as there are follow-ups due. */
    private fun home() {
        opened += ActivityScenario.launch(MainActivity::class.java)
        seen(hasTestTag("day_headline"))
    }

    /**
     * Waits out the reminder syncs the app set off in the background (on start, after changes), then
     * syncs itself: none is left to race with the test, or to run into the next one.
     */
    private fun synced() {
        Thread.sleep(1_000)
        runBlocking { ReminderSync.sync(ctx) }
    }

    /** The plan's headline, at the top of the list. */
    private fun headline(text: String) {
        ui.waitUntil(15_000) { runCatching { show(hasTestTag("day_headline") and hasText(text)) }.isSuccess }
    }

    /** The screen the app opened last with [action] (the permission prompt may come in between). */
    private fun started(action: String?): Intent = generateSequence { shadowOf(ctx).nextStartedActivity }.last { it.action == action }

    private fun idOf(a: ShadowAlarmManager.ScheduledAlarm) = shadowOf(a.operation).savedIntent.getIntExtra("reminder_id", 0)
    private fun armed() = alarms.scheduledAlarms.associate { idOf(it) to it.triggerAtMs }

    /** Fires reminder [id]'s alarm as the phone would and runs the ringing service it starts. */
    private fun ring(id: Int): ReminderRingService {
        alarms.fireAlarm(alarms.scheduledAlarms.single { idOf(it) == id })
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(ctx).nextStartedService
        assertEquals(ReminderRingService::class.java.name, start.component?.className)
        val service = Robolectric.buildService(ReminderRingService::class.java, start).create().startCommand(0, 1).get()
        assertTrue(id in ReminderStore(ctx).rang)
        return service
    }

    /**
     * Opens the alarm screen the ringing notification leads to (over the lock screen), lets [look]
     * check it, taps [action] and sees the screen close.
     */
    private fun onAlarmScreen(n: Notification, action: String, look: () -> Unit = {}) {
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val screen = ActivityScenario.launch<ReminderAlarmActivity>(shadowOf(n.fullScreenIntent ?: n.contentIntent).savedIntent)
        var activity: ReminderAlarmActivity? = null
        screen.onActivity { activity = it }
        seen(hasTestTag("reminder_alarm"))
        look()
        ui.onNodeWithTag(action).performClick()
        assertTrue(activity!!.isFinishing)
        screen.close()
    }

    @Test
    fun todayPlanShowsTheDayAndCallsOrMessagesALead() {
        synchronized(db) {
            db.leads[3]!!.put("created_at", db.now() - 8 * 86400)   // mine, waiting over a week
            db.leads[1]!!.put("created_at", db.now() - 3600)        // Ravi's, past the 30 min SLA
        }
        home()
        headline("7 things to do now")
        ui.onNodeWithText("1 overdue · 1 due now · 5 new leads · 1 promised callback · 2 later today · 1 worth a call").assertExists()
        show(hasText("Visits today · 1"))
        show(hasTestTag("visit_4"))
        show(hasText("2 teammates are late on new leads"))
        for ((lead, kind) in listOf(5 to "Overdue", 10 to "Due now", 2 to "New lead", 15 to "Hot")) {
            show(hasTestTag("plan_$lead"))
            ui.onNodeWithTag("plan_kind_$lead", useUnmergedTree = true).assertTextEquals(kind)
        }
        for (m in listOf(hasText("Later today · 2"), hasTestTag("later_7"), hasTestTag("later_22"),
            hasText("1 older lead never contacted. Find them in Leads."), hasTestTag("all_reminders") and hasText("All reminders · 1 later"))) show(m)

        tap("plan_call_2")
        assertEquals("tel:+919812345602", started(Intent.ACTION_DIAL).dataString)
        assertEquals(2, Prefs(ctx).appCall?.first)
        tap("plan_whatsapp_17")
        assertEquals("wa.me", started(Intent.ACTION_VIEW).data?.host)
        serverHas { db.calls.values.any { it.optInt("lead_id") == 17 && it.optString("outcome") == "whatsapp" } }

        tap("team_late")
        seen(hasTestTag("add_lead"))   // the Leads tab
    }

    @Test
    fun doneAsksForTheNextFollowUpAndLaterPostpones() {
        home()
        headline("8 things to do now")
        tap("plan_done_10")
        seen(hasText("When's the next one with Pooja Joshi?"))
        assertTrue(reminder(4)!!.optBoolean("done"))
        ui.onNodeWithTag("next_3d").performClick()
        val at = LocalDate.now().plusDays(3).atTime(11, 0).atZone(ZoneId.systemDefault()).toEpochSecond()
        serverHas { db.reminders.values.any { it.optInt("lead_id") == 10 && it.optLong("remind_at") == at && !it.optBoolean("done") } }
        headline("7 things to do now")

        tap("plan_later_5")
        ui.onNode(hasText("Tomorrow · ", substring = true)).performClick()
        val tomorrow = LocalDate.now().plusDays(1)
        serverHas { Instant.ofEpochSecond(db.reminders[2]!!.getLong("remind_at")).atZone(ZoneId.systemDefault()).toLocalDate() == tomorrow }
        // Off today's list; the lead stays worth a call, as it didn't pick up yesterday.
        headline("6 things to do now")
        show(hasTestTag("plan_5"))
        ui.onNodeWithTag("plan_kind_5", useUnmergedTree = true).assertTextEquals("Try again")
    }

    @Test
    fun remindersListTogglesDeletesAndOpensTheLead() {
        home()
        tap("all_reminders")
        seen(hasText("4 upcoming"))
        fun inRow(name: String) = hasAnyAncestor(hasTestTag("today_item") and hasAnyDescendant(hasText(name)))
        ui.onNode(hasClickAction() and inRow("Vikram Singh") and !hasAnyDescendant(hasContentDescription("Delete")), useUnmergedTree = true)
            .performClick()
        serverHas { db.reminders[2]!!.optBoolean("done") }
        seen(hasText("3 upcoming"))
        ui.onNode(hasContentDescription("Delete") and inRow("Arjun Nair"), useUnmergedTree = true).performClick()
        serverHas { db.reminders[3] == null }
        seen(hasText("2 upcoming"))

        ui.onNodeWithText("Done").performClick()
        seen(hasText("Completed"))
        seen(hasTestTag("today_item") and hasText("Vikram Singh"))
        ui.onNodeWithTag("today_item").performClick()
        seen(hasTestTag("lead_menu"))   // the lead's page
    }

    @Test
    fun calendarShowsTheMonthAndTheDaysVisitsAndFollowUps() {
        // Every event of the workspace on today, so the month's counts don't hang on the date.
        synchronized(db) {
            val now = db.now()
            db.visits[2]!!.put("starts_at", now - 3 * 3600)
            db.visits[3]!!.put("starts_at", now + 5 * 3600)
            db.reminders[2]!!.put("remind_at", now - 2 * 3600)
            db.reminders[5]!!.put("remind_at", now + 6 * 3600)
        }
        val today = LocalDate.now()
        val month = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)
        val counts = "3 planned · 1 done · 0 didn't come · 4 follow-ups"
        val list = hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("calendar"))
        home()
        tap("open_calendar")
        seen(hasTestTag("cal_counts") and hasText(counts))
        ui.onNodeWithText(YearMonth.now().format(month)).assertExists()
        ui.onNodeWithText("Today · " + today.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.ENGLISH))).assertExists()
        for (tag in listOf("visit_1", "visit_2", "visit_3", "visit_4", "cal_followup_2", "cal_followup_3", "cal_followup_4", "cal_followup_5"))
            ui.onNode(list).performScrollToNode(hasTestTag(tag))

        tap("cal_day_" + (if (today.dayOfMonth == 1) today.plusDays(1) else today.withDayOfMonth(1)), list)
        seen(hasText("Nothing on this day."))
        repeat(2) { ui.onNodeWithContentDescription("Next month").performClick() }
        seen(hasTestTag("cal_counts") and hasText("0 planned · 0 done · 0 didn't come · 0 follow-ups"))
        ui.onNodeWithText(YearMonth.now().plusMonths(2).format(month)).assertExists()
        ui.onNodeWithTag("cal_today").performClick()
        seen(hasTestTag("cal_counts") and hasText(counts))
        ui.onNode(list).performScrollToNode(hasTestTag("cal_followup_4"))
    }

    @Test
    fun testRingFromSettingsRingsAndSnoozes() {
        home()
        synced()
        ui.onNodeWithTag("nav_Settings").performClick()
        seen(hasTestTag("settings_main"))
        tap("section_reminders", hasTestTag("settings_main"))
        seen(hasTestTag("settings_reminders"))
        tap("reminders_test", hasTestTag("settings_reminders"))
        val now = System.currentTimeMillis()
        assertTrue(armed()[-1]!! in now + 5_000..now + 10_000)

        val n = shadowOf(ring(-1)).lastForegroundNotification
        assertEquals("Follow up: Demo Lead (test)", n.extras.getString(Notification.EXTRA_TITLE))
        onAlarmScreen(n, "reminder_snooze_10") { ui.onNodeWithTag("reminder_lead").assertTextEquals("Demo Lead (test)") }
        val store = ReminderStore(ctx)
        val at = store.snoozed[-1]!!
        assertTrue(at - System.currentTimeMillis() / 1000 in 590..600)
        assertFalse(-1 in store.rang)
        assertEquals(at * 1000, armed()[-1])
    }

    @Test
    fun aiVoiceStepShowsUntilTheSpeechEngineHasTheChosenLanguage() {
        ReminderStore(ctx).settings = ReminderSettings(enabled = false, mode = ReminderMode.Ai, lang = VoiceLang.English)
        home()
        ui.onNodeWithTag("nav_Settings").performClick()
        seen(hasTestTag("settings_main"))
        tap("section_reminders", hasTestTag("settings_main"))
        val card = hasTestTag("settings_reminders")
        val voiceStep = hasTestTag("reminder_step_Voice")
        fun language(name: String) {
            ui.onNode(card).performScrollToNode(hasText(name))
            ui.onNodeWithText(name).performClick()
            ui.waitForIdle()
        }
        /** The speech engine the app starts after [old], once it reports [status] for its start. */
        fun engine(old: TextToSpeech?, status: Int, before: () -> Unit = {}): TextToSpeech {
            ui.waitUntil(15_000) { ShadowTextToSpeech.getLastTextToSpeechInstance().let { it != null && it !== old } }
            val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
            before()
            shadowOf(tts).onInitListener.onInit(status)
            shadowOf(Looper.getMainLooper()).idle()
            return tts
        }

        // Switching reminders on checks the voice; a language chosen while the engine starts waits too.
        tap("reminders_switch", card)
        val first = engine(null, TextToSpeech.ERROR) { language("Hindi") }
        ui.waitUntil(15_000) { runCatching { ui.onNode(card).performScrollToNode(voiceStep) }.isSuccess }

        // Back from installing the voices, a new engine starts and takes the languages chosen meanwhile.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-IN"))
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("hi-IN"))
        opened.last().moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        val second = shadowOf(engine(first, TextToSpeech.SUCCESS) { language("English") })
        ui.waitUntil(15_000) { ui.onAllNodes(voiceStep).fetchSemanticsNodes().isEmpty() }
        assertEquals(Locale.forLanguageTag("en-IN"), second.currentLanguage)
        language("Hindi")
        ui.waitUntil(15_000) { second.currentLanguage == Locale.forLanguageTag("hi-IN") }
    }

    @Test
    fun dueFollowUpRingsWithTheLeadAndItsActions() {
        synced()
        // Local copies of the coming follow-ups, each with an alarm; the one overdue by a day is left out.
        assertEquals(listOf(4, 3, 5), ReminderStore(ctx).reminders.map { it.id })
        assertEquals(setOf(3, 4, 5), armed().keys)

        val service = ring(4)
        // Unanswered for two minutes, it stops ringing and leaves a notification that opens the alarm screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(shadowOf(service).isStoppedBySelf)
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(4 + 90000)
        assertEquals("Follow up: Pooja Joshi", n.extras.getString(Notification.EXTRA_TITLE))
        onAlarmScreen(n, "reminder_call") {
            ui.onNodeWithText("Pooja Joshi").assertExists()
            ui.onNodeWithText("Green Valley Villas · Pune", substring = true).assertExists()   // the lead, fetched from the CRM
            ui.onNodeWithTag("reminder_text").assertTextEquals("Get back on the discount")
        }
        assertEquals("tel:+919812345610", started(Intent.ACTION_DIAL).dataString)
        onAlarmScreen(n, "reminder_whatsapp")
        assertEquals("wa.me", started(Intent.ACTION_VIEW).data?.host)
        onAlarmScreen(n, "reminder_lead")
        assertEquals("10", started(null).getStringExtra("lead_id"))
        onAlarmScreen(n, "reminder_done")
        serverHas { db.reminders[4]!!.optBoolean("done") }
        assertFalse(4 in armed())
        assertEquals(listOf(3, 5), ReminderStore(ctx).reminders.map { it.id })
    }

    @Test
    fun snoozeAndDoneWaitForTheNetworkAndRangIsNotRearmed() {
        synced()
        ring(3)
        ReminderSync.reschedule(ctx)
        assertFalse(3 in armed())   // what rang is not armed again
        backend.server.stop()   // offline
        val at = ReminderSync.snooze(ctx, 3, 10)
        ReminderSync.done(ctx, 5)
        assertEquals(at * 1000, armed()[3])   // a snooze re-arms what already rang
        assertFalse(5 in armed())
        val store = ReminderStore(ctx)
        ui.waitUntil(15_000) { store.pendingMove[3] == at && 5 in store.pendingDone }

        backend.before()   // online again (a fresh stand-in)
        runBlocking { ReminderSync.sync(ctx) }
        assertEquals(at, reminder(3)!!.getLong("remind_at"))
        assertTrue(reminder(5)!!.optBoolean("done"))
        assertTrue(store.pendingMove.isEmpty() && store.pendingDone.isEmpty())
        assertEquals(listOf(3, 4), store.reminders.map { it.id })
        assertEquals(setOf(3, 4), armed().keys)
    }

    @Test
    fun monthGridAndAlarmPlanRules() {
        // Monday-first weeks covering the month: February 2026 starts on a Sunday.
        val feb = VisitLogic.monthGrid(YearMonth.of(2026, 2))
        assertEquals(LocalDate.of(2026, 1, 26), feb.first().first())
        assertEquals(LocalDate.of(2026, 3, 1), feb.last().last())
        assertEquals(5, feb.size)
        // Events fall on the local day they start.
        val ist = ZoneOffset.ofHoursMinutes(5, 30)
        val late = LocalDate.of(2026, 2, 9).atTime(23, 0).atZone(ZoneOffset.UTC).toEpochSecond()
        val e = CalendarEvent("reminder", 1, 1, "A", null, late, null, false, null)
        assertEquals(mapOf(LocalDate.of(2026, 2, 10) to listOf(e)), VisitLogic.byDay(listOf(e), ist))

        // A rung alarm is not re-armed unless snoozed; one overdue past the grace is skipped, at the grace it still rings.
        fun r(id: Int, at: Long) = LocalReminder(id, id, "L$id", null, "", at)
        val now = 10_000L
        val plan = ReminderPlan.alarms(
            listOf(r(1, now + 60), r(2, now + 60), r(3, now - 300), r(4, now - 301), r(5, now - 3600)),
            rang = setOf(1, 2), snoozed = mapOf(2 to now + 600, 5 to now + 30), nowSec = now,
        )
        assertEquals(mapOf(2 to now + 600, 3 to now - 300, 5 to now + 30), plan)
    }
}
