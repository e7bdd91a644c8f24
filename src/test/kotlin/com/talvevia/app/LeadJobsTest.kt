/*
 * Drives MainActivity through the Leads tab and a lead's page with Compose test actions, against
 * the test backend with an owner session saved. leads() launches the activity, takes its view
 * model and waits for the post-sign-in loads before switching tabs; open() builds on it to reach a
 * lead's page. Taps go through at(), which waits for the node, waits for its spinner to clear and
 * scrolls it into view. After a change, stored() waits until the server's database holds it and
 * the view model is idle, so the next tap sees the updated screen. settle closes the scenario and
 * drains the main looper.
 */
package com.talvevia.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talvevia.app.data.Prefs
import com.talvevia.stub.id
import com.talvevia.stub.obj
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Leads and lead detail, through MainActivity against the stand-in, signed in as the owner (Asha Rao). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class LeadJobsTest {
    /**
     * Order 0, so the server and saved session exist before the compose rule and the activity
     * start.
     */
    @get:Rule(order = 0)
    val backend = Backend(signedInAs = "owner@talvevia.test")

    @get:Rule(order = 1)
    val ui = createEmptyComposeRule()

    /**
     * A getter, so each use asks for the current Application.
     */
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Every test reaches leads(), which sets both fields; settle reads scenario, so a test that
     * never calls it fails in teardown.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: AppViewModel

    @After
    fun settle() {
        // Closing destroys the activity, and the idles then run whatever that posted to the main
        // thread.
        scenario.close()
        repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
    }

    /** The app on its Leads tab. */
    private fun leads() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        // Waits for Today's load and any launch switch to its tab, which would otherwise override
        // the tab tapped next.
        ui.until { vm.settled }
        ui.tag("nav_Leads").performClick()
        // The first seeded row is shown, so the list has loaded.
        seen(hasTestTag("lead_1"))
    }

    /**
     * onNode needs exactly one match; the lead list is the node with a scroll-to-index action.
     */
    private fun list() = ui.onNode(hasScrollToIndexAction())

    /** Lead [id]'s page, opened from the list. */
    private fun open(id: Int) {
        // Launches the app only if this test has not launched it yet.
        if (!::scenario.isInitialized) leads()
        list().performScrollToNode(hasTestTag("lead_$id"))
        ui.onNodeWithTag("lead_$id").performClick()
        // The lead page has loaded once its reminders section is shown.
        ui.tag("reminders_section")
    }

    /** Waits for a node (merged tree) matching [m]. */
    private fun seen(m: SemanticsMatcher) = ui.until { runCatching { ui.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false) }
    /**
     * runCatching, since performScrollTo fails on a node with no scrollable ancestor.
     */
    private fun at(m: SemanticsMatcher) = ui.onNode(m).also { seen(m); ui.until { !ui.loading(m) }; runCatching { it.performScrollTo() } }
    private fun tap(m: SemanticsMatcher) = at(m).performClick()
    private fun tap(tag: String) = tap(hasTestTag(tag))
    /**
     * Replaces any text the field already held.
     */
    private fun type(tag: String, text: String) = at(hasTestTag(tag)).performTextReplacement(text)
    /** Waits until the stand-in holds [ok] and the app has its answer (a user sees the change before the next tap). */
    private fun stored(ok: com.talvevia.stub.Db.() -> Boolean) = ui.until { backend.db(ok) && !vm.leadBusy }

    /** Ids of the lead rows composed now. */
    private fun shownLeads() = ui.onAllNodes(SemanticsMatcher("a lead row") {
        // Only lead_ followed by digits, so tags such as lead_name or lead_save are not counted.
        it.config.getOrNull(SemanticsProperties.TestTag)?.matches(Regex("lead_\\d+")) == true
    }).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix("lead_").toInt() }.toSet()

    /** The last screen the app started with [action]. */
    private fun started(action: String): Intent = generateSequence { shadowOf(ctx).nextStartedActivity }.last { it.action == action }

    @Test
    fun listSearchesFiltersPagesAndRefreshesKeepingWhatIsLoaded() {
        // 40 older leads after the seed's 26: 66 in the workspace, two pages.
        val old = backend.db { (1..40).map { n -> add("leads", obj("name" to "Old lead $n", "phone" to "+9197000%05d".format(n), "project_id" to 2,
            "ws_id" to 1, "status" to "new", "assigned_to" to 1, "created_at" to now() - 3_000 * 3600L - n)).id } }
        leads()
        // The search leaves only lead 6.
        ui.onNode(hasSetTextAction()).performTextInput("gupta")
        ui.until { shownLeads() == setOf(6) }
        ui.onNode(hasSetTextAction()).performTextClearance()

        tap("filters")
        tap("source_IndiaMART")
        tap("filters_apply")
        val indiamart = backend.db { leads.values.filter { it.optString("source") == "IndiaMART" }.map { it.id }.toSet() }
        ui.until { shownLeads() == indiamart }
        ui.onNodeWithContentDescription("Remove filter").performClick()

        // Retried, since index 50 may not exist until the list has grown.
        ui.until { runCatching { list().performScrollToIndex(50) }.isSuccess }   // the footer: it loads the next page
        // Index 65 is the last of 66 rows and exists only once page two is in.
        ui.until { runCatching { list().performScrollToIndex(65) }.isSuccess }
        seen(hasTestTag("lead_${old.last()}"))

        // Back at the top, a refresh (pull, then the one Home makes on resume) shows the change and keeps page two.
        backend.db { leads[26]!!.put("name", "Rahul Renamed") }
        // Scrolls to the top, then swipes down to pull-refresh.
        list().performScrollToIndex(0).performTouchInput { swipeDown() }
        seen(hasText("Rahul Renamed"))
        // vm.leads still holds all 66, so the refresh kept the second page.
        assertEquals(66, vm.leads.size)
        backend.db { leads[1]!!.put("name", "Rahul Again") }
        // Dropping to STARTED and back to RESUMED fires the on-resume refresh without leaving the
        // screen.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        seen(hasText("Rahul Again"))
        assertEquals(66, vm.leads.size)
        list().performScrollToIndex(65)
        seen(hasTestTag("lead_${old.last()}"))
    }

    @Test
    fun bulkAssignsMovesAndDeletesTheSelectedLeads() {
        leads()
        fun select() {
            list().performScrollToNode(hasTestTag("lead_3"))
            // A long press starts selection; a plain click then adds lead 13 to it.
            ui.onNodeWithTag("lead_3").performTouchInput { longClick() }
            list().performScrollToNode(hasTestTag("lead_13"))
            ui.onNodeWithTag("lead_13").performSemanticsAction(SemanticsActions.OnClick)
            seen(hasText("2 selected"))
        }
        select()
        tap("bulk_Assign")
        tap("bulk_assign_2")
        stored { leads[3]!!.optInt("assigned_to") == 2 && leads[13]!!.optInt("assigned_to") == 2 }
        seen(hasTestTag("lead_13") and hasText("RK"))   // Ravi Kumar's avatar

        select()
        tap("bulk_Status")
        tap("bulk_status_contacted")
        seen(hasTestTag("lead_13") and hasText("Contacted"))
        assertEquals(listOf("contacted", "contacted"), backend.db { listOf(leads[3]!!.getString("status"), leads[13]!!.getString("status")) })

        select()
        tap("bulk_Delete")
        // The dialog's Delete, not the bulk bar's button with the same label.
        tap(hasText("Delete") and hasClickAction() and !hasTestTag("bulk_Delete"))
        stored { leads[3] == null && leads[13] == null }
        ui.until { shownLeads().none { it == 3 || it == 13 } }
    }

    @Test
    fun addsALeadWithACustomFieldEditsItKeepingItsStatusAndDeletesIt() {
        // Marks the project's first custom column as required, so a save without it is refused.
        backend.db { projects[1]!!.getJSONArray("columns").getJSONObject(0).put("required", true) }   // Budget
        leads()
        tap("add_lead")
        type("lead_name", "Kiran Desai")
        type("lead_phone", "+91 98000 00001")
        at(hasTestTag("custom_501"))   // the status row, above it, in view
        // Matched inside the sheet that holds lead_save, so no status chip elsewhere on screen is
        // picked.
        tap(hasText("Interested") and hasAnyAncestor(hasAnyDescendant(hasTestTag("lead_save"))))   // in the sheet
        tap("lead_save")
        ui.tag("custom_error").assertTextEquals("Budget is required")
        // The refused save wrote nothing to the server.
        assertNull(backend.db { leads.values.firstOrNull { it.optString("name") == "Kiran Desai" } })
        type("custom_501", "90 L")
        tap("lead_save")
        stored { leads.values.any { it.optString("name") == "Kiran Desai" } }
        val id = backend.db { leads.values.single { it.optString("name") == "Kiran Desai" }.id }
        seen(hasTestTag("lead_$id"))
        // The custom value is stored under its column id, 501.
        backend.db { leads[id]!! }.let { assertEquals("interested", it.getString("status")); assertEquals("90 L", it.getJSONObject("custom").getString("501")) }

        open(id)
        tap("lead_menu")
        tap(hasText("Edit lead"))
        type("lead_city", "Nagpur")
        type("custom_501", "1 Cr")
        tap("lead_save")
        stored { leads[id]!!.optString("city") == "Nagpur" }
        seen(hasText("Nagpur") and hasAnyAncestor(hasTestTag("details_card")))
        // Editing keeps the status chosen when the lead was created.
        backend.db { leads[id]!! }.let { assertEquals("1 Cr", it.getJSONObject("custom").getString("501")); assertEquals("interested", it.getString("status")) }

        tap("lead_menu")
        tap(hasText("Delete lead"))
        tap(hasText("Delete") and hasClickAction())
        stored { leads[id] == null }
        // Deleting from the lead page returns to Home, and the row is gone.
        ui.until { vm.screen == Screen.Home && id !in shownLeads() }
    }

    @Test
    fun leadPageChangesStatusAndAssigneeAndCallsMessagesOrMails() {
        open(1)
        // The status chip on the lead page.
        tap(hasText("Contacted") and hasClickAction())
        stored { leads[1]!!.getString("status") == "contacted" }
        tap("assign_row")
        tap(hasText("Asha Rao") and hasClickAction())
        stored { leads[1]!!.optInt("assigned_to") == 1 }
        seen(hasTestTag("assign_row") and hasText("Asha Rao"))

        tap("lead_call")
        // Dialling also records an app-made call for lead 1 in Prefs.
        assertEquals("tel:+919812345601", started(Intent.ACTION_DIAL).dataString)
        assertEquals(1, Prefs(ctx).appCall?.first)
        tap("lead_whatsapp")
        // The chat button opens a chat link and logs a call with a whatsapp outcome.
        assertEquals("wa.me", started(Intent.ACTION_VIEW).data?.host)
        stored { calls.values.any { it.optInt("lead_id") == 1 && it.optString("outcome") == "whatsapp" } }
        ui.onNodeWithContentDescription("Email").performClick()
        assertEquals("mailto:rahul.mehta@mail.test", started(Intent.ACTION_SENDTO).dataString)
        // Back returns to the list, where the row shows the new status.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        seen(hasTestTag("lead_1") and hasText("Contacted"))
    }

    @Test
    fun notesAreAddedStarredAndSavedWithTheFollowUpTheirTextNames() {
        open(3)
        tap("note_open_add")
        type("note_input", "Budget 80 L, wants a 2BHK")
        // Waits for the note on the server and grabs its id for the star tag.
        tap("add_note")
        stored { notes.values.any { it.optInt("lead_id") == 3 && it.optString("body") == "Budget 80 L, wants a 2BHK" } }
        val note = backend.db { notes.values.single { it.optString("body") == "Budget 80 L, wants a 2BHK" }.id }
        tap("note_star_$note")
        stored { notes[note]!!.optBoolean("important") }

        type("note_input", "Call tomorrow 5pm about the loan")
        tap("note_important")
        tap("note_follow_up")
        // The text names tomorrow at 5pm, so the reminder is 17:00 tomorrow in the device zone, in
        // epoch seconds.
        val at = LocalDate.now().plusDays(1).atTime(17, 0).atZone(ZoneId.systemDefault()).toEpochSecond()
        stored { notes.values.any { it.optString("body") == "Call tomorrow 5pm about the loan" && it.optBoolean("important") } }
        stored { reminders.values.any { it.optInt("lead_id") == 3 && it.optLong("remind_at") == at } }
        seen(hasAnyAncestor(hasTestTag("reminders_section")) and hasText("Call tomorrow 5pm about the loan"))
    }

    @Test
    fun remindersOnALeadAreAddedDoneAndDeleted() {
        open(3)
        // The reminder dialog holds a text field and never goes idle under Robolectric: this is what its Save calls.
        val due = System.currentTimeMillis() / 1000 + 3 * 3600
        scenario.onActivity { vm.addReminder(3, due, "Send the price list") }
        stored { reminders.values.any { it.optInt("lead_id") == 3 && it.optLong("remind_at") == due } }
        val r = backend.db { reminders.values.single { it.optInt("lead_id") == 3 } }
        seen(hasText("1 upcoming") and hasAnyAncestor(hasTestTag("reminders_section")))
        seen(hasText("Send the price list") and hasAnyAncestor(hasTestTag("reminder_${r.id}")))

        // The reminder row's done control: any clickable inside the row except its delete button.
        tap(hasClickAction() and hasAnyAncestor(hasTestTag("reminder_${r.id}")) and !hasTestTag("delete_reminder_${r.id}"))
        stored { reminders[r.id]!!.optBoolean("done") }
        // A done reminder no longer counts as upcoming.
        ui.until { ui.onAllNodes(hasText("1 upcoming")).fetchSemanticsNodes().isEmpty() }
        tap("delete_reminder_${r.id}")
        stored { reminders[r.id] == null }
        ui.until { ui.onAllNodes(hasTestTag("reminder_${r.id}")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aCallOutcomeLogsTheCallWithItsFollowUpAndACallTakesANote() {
        open(3)
        tap("log_call")
        tap("outcome_no_answer")
        tap("follow_Tomorrow")
        tap("call_outcome_save")
        // The Tomorrow chip for a call follow-up sets 10:00 tomorrow.
        val tomorrow10 = LocalDate.now().plusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault()).toEpochSecond()
        stored { reminders.values.any { it.optInt("lead_id") == 3 && it.optLong("remind_at") == tomorrow10 } }
        val call = backend.db { calls.values.single { it.optInt("lead_id") == 3 } }
        assertEquals("no_answer", call.getString("outcome"))

        seen(hasTestTag("call_add_note_${call.id}"))
        // The call-note dialog holds a text field and never goes idle under Robolectric: this is what its Save calls.
        scenario.onActivity { vm.updateCallNote(vm.detail!!.calls!!.single { it.id == call.id }, "Rang twice, try after lunch") {} }
        stored { calls[call.id]!!.optString("note") == "Rang twice, try after lunch" }
        ui.tag("call_note_${call.id}").assertTextEquals("Rang twice, try after lunch")
    }

    @Test
    fun visitsArePlannedEditedAndTheirOutcomeRecorded() {
        open(3)
        tap("plan_visit")
        type("visit_location", "Green Valley site office")
        tap("visit_save")
        stored { visits.values.any { it.optInt("lead_id") == 3 } }
        val v = backend.db { visits.values.single { it.optInt("lead_id") == 3 } }
        // Planning a visit moves the lead to site_visit.
        assertEquals("site_visit", backend.db { leads[3]!!.getString("status") })
        seen(hasTestTag("visit_${v.id}") and hasText("Green Valley site office", substring = true))

        tap("visit_edit_${v.id}")
        type("visit_location", "Sample flat, tower B")
        tap("visit_save")
        stored { visits[v.id]!!.optString("location") == "Sample flat, tower B" }

        // Waits for the edit sheet to close before tapping the card under it.
        ui.until { ui.onAllNodes(hasTestTag("visit_save")).fetchSemanticsNodes().isEmpty() }
        at(hasTestTag("visit_${v.id}")).performTouchInput { click(percentOffset(0.5f, 0.1f)) }   // the card, not its pills
        tap("visit_outcome_liked")
        tap(hasText("Save") and hasClickAction())
        // Recording an outcome also marks the visit done.
        stored { visits[v.id]!!.optString("outcome") == "liked" && visits[v.id]!!.optString("status") == "done" }
        seen(hasTestTag("visit_${v.id}") and hasText("Liked"))
    }

    @Test
    fun aiBriefsTheLeadAndDraftsAWhatsAppThatIsSent() {
        open(6)
        tap("ai_brief")
        seen(hasText("Neha Gupta · Interested in Green Valley Villas.") and hasAnyAncestor(hasTestTag("ai_brief_text")))
        // The brief is saved on the server for lead 6.
        assertTrue(backend.db { briefs[6] != null })

        tap("ai_whatsapp")
        tap("ai_lang_en")
        tap("ai_whatsapp_draft")
        seen(hasTestTag("ai_whatsapp_text") and hasText("Hi Neha, this is Asha from Talve Realty, ", substring = true))
        tap("ai_whatsapp_open")
        // The draft is URL-encoded into the link the app opens.
        assertTrue(started(Intent.ACTION_VIEW).dataString!!.contains("Hi%20Neha"))
        // Sending logs a chat call whose note starts with the draft.
        stored { calls.values.any { it.optInt("lead_id") == 6 && it.optString("outcome") == "whatsapp" && it.optString("note").startsWith("Hi Neha") } }
    }
}
