/*
 * Drives MainActivity through ActivityScenario against a StubServer and checks projects and their
 * lead sources both on screen and in the server's db. Some tests seed the db before launch, and
 * each one starts from projectsTab or its Skyline wrappers. Controls are found by test tag: tap
 * waits until a control is enabled and scrolls it into view, and serverHas re-checks a db
 * predicate until it holds, because saves happen asynchronously. texts and assertShows read a
 * card's texts in tree order, and post sends JSON to lead links as an outside tool would. settle
 * closes every scenario that was launched.
 */
package com.talvevia.app

import android.app.Application
import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talvevia.stub.appendRow
import com.talvevia.stub.id
import com.talvevia.stub.obj
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Projects and their lead sources, through MainActivity against the stand-in, signed in as the
 * owner of Talve Realty (Green Valley Villas, 16 leads, and Skyline Towers, 10 leads).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class ProjectJobsTest {
    /**
     * The lower order makes the backend the outer rule, live for the whole of the compose rule.
     */
    @get:Rule(order = 0)
    val backend = Backend(signedInAs = "owner@talvevia.test")

    @get:Rule(order = 1)
    val ui = createEmptyComposeRule()

    /**
     * Each projectsTab call launches another scenario, and settle closes all of them.
     */
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()
    private val sheet = "1TvDemoGreenValleyEnquiries2025x"

    @After
    fun settle() {
        // The UI is left idle before the scenarios close.
        ui.waitForIdle()
        opened.forEach { it.close() }
        repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun projectsTab() {
        lateinit var vm: AppViewModel
        // vm is set inside onActivity, before ui.until reads it.
        opened += ActivityScenario.launch(MainActivity::class.java).onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        ui.until { vm.settled }
        ui.tag("nav_Projects").performClick()
        // A project_2 card means the project list has loaded.
        ui.shows(hasTestTag("project_2"))
    }

    /** Taps the node tagged [tag] once it is enabled, scrolled into view where it scrolls. */
    private fun tap(tag: String) {
        ui.tag(tag)
        // assertIsEnabled throws while the control is disabled, so the check returns false until
        // the control is enabled.
        ui.until { runCatching { ui.onNodeWithTag(tag, true).assertIsEnabled() }.isSuccess }
        scrolled(tag).performClick()
    }
    /**
     * performScrollTo fails for nodes with no scrollable parent; that failure is ignored and the
     * node is returned as found.
     */
    private fun scrolled(tag: String) = ui.tag(tag).apply { runCatching { performScrollTo() } }
    private fun gone(tag: String) = ui.onAllNodesWithTag(tag, true).fetchSemanticsNodes().isEmpty()
    private fun type(tag: String, text: String) = scrolled(tag).performTextReplacement(text)
    /**
     * Goes back through the dispatcher of the newest activity, then lets the UI settle.
     */
    private fun back() { opened.last().onActivity { it.onBackPressedDispatcher.onBackPressed() }; ui.waitForIdle() }
    private fun serverHas(ok: com.talvevia.stub.Db.() -> Boolean) = ui.until { backend.db(ok) }
    /**
     * Parsing the JSON string returns a new object detached from the db's own.
     */
    private fun project(id: Int) = backend.db { JSONObject(projects[id].toString()) }

    /** The texts under the node tagged [tag], in order. */
    private fun texts(tag: String): List<String> {
        // Pre-order walk: the node itself, then each child's subtree in order.
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        // Nodes with no Text contribute nothing, and a node with several texts contributes them
        // all in order.
        return ui.tag(tag).fetchSemanticsNode().all().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
    }
    private fun assertShows(tag: String, vararg run: String) =
        assertTrue(texts(tag).toString(), Collections.indexOfSubList(texts(tag), run.toList()) >= 0)

    /** Posts [json] to a lead link as an outside tool does; the HTTP status. */
    private fun post(url: String, json: String) = (URL(url).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write(json.toByteArray()) }
        // The status is read before the connection is closed.
        responseCode.also { disconnect() }
    }

    /** Skyline Towers' lead sources, from its card (it has none yet). */
    private fun skylineSources() {
        // Skyline Towers starts with no sources, so its card offers add_source.
        projectsTab()
        tap("project_toggle_2")
        tap("add_source")
        ui.shows(hasTestTag("lead_sources"))
    }

    private fun skylineFacebook() {
        skylineSources()
        tap("source_tile_facebook")
        ui.shows(hasTestTag("facebook_connected"))
    }

    @Test
    fun projectsTabCountsTheWorkspaceAndEachProjectFromItsLeads() {
        backend.db { leads[3]!!.put("status", "won") }
        projectsTab()
        // The workspace figures are the sums of the project figures below: 16 + 10 = 26 leads, 4 +
        // 3 = 7 new, 2 + 1 = 3 booked.
        assertShows("dashboard", "All leads", "26", "in 2 projects", "7", "New", "3", "Booked", "12%", "Win rate")
        assertShows("project_toggle_1", "Green Valley Villas", "16 leads · 4 new")
        assertShows("project_toggle_2", "Skyline Towers", "10 leads · 3 new")
        tap("projects_expand_all")
        assertShows("project_1", "16", "Leads", "4", "New", "2", "Booked")
        // project_2's open_leads is scrolled into view first, so the card's figures are composed
        // before they are read.
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("open_leads") and hasAnyAncestor(hasTestTag("project_2")))
        assertShows("project_2", "10", "Leads", "3", "New", "1", "Booked")
        ui.onNode(hasTestTag("open_leads") and hasAnyAncestor(hasTestTag("project_2")), true).performScrollTo().performClick()
        // Opening leads from Skyline Towers lists only its 10.
        ui.shows(hasText("10 leads"))
    }

    @Test
    fun newProjectNeedsANameAndOpensItsLeadSources() {
        projectsTab()
        tap("new_project")
        // Create stays disabled until a name is typed.
        ui.tag("create_project").assertIsNotEnabled()
        type("project_name", "Lake View")
        tap("color_teal")
        tap("industry_education")
        tap("create_project")
        ui.shows(hasText("Lake View is ready"))
        val p = backend.db { projects.values.single { it.optString("name") == "Lake View" } }
        // ws_id 1 is the signed-in owner's workspace, and teal comes from the colour tapped above.
        assertEquals(1 to "teal", p.getInt("ws_id") to p.getString("color"))
        // With the education industry, the third status has the key counselling.
        assertEquals("counselling", p.getJSONArray("statuses").getJSONObject(2).getString("key"))
        tap("sources_later")
        // Two seeded projects plus Lake View make 3.
        ui.shows(hasText("Projects · 3"))
    }

    @Test
    fun projectSettingsSaveEachSectionRegenerateTheWebhookAndDelete() {
        backend.db { add("conns", obj("ws_id" to 1, "project_id" to 2, "spreadsheet_id" to sheet, "tab" to "Walk-ins", "mapping" to obj("name" to 0), "imported_rows" to 3)) }
        projectsTab()
        tap("project_toggle_2")
        tap("project_settings")

        type("settings_name", "Skyline Heights")
        // The details save has no tag, so it is found by its text.
        ui.onNodeWithText("Save details").performScrollTo().performClick()
        serverHas { projects[2]!!.getString("name") == "Skyline Heights" }

        type("add_status", "Token paid")
        tap("add_status_button")
        tap("save_pipeline")
        // Status name "Token paid" is saved with key token_paid and marked custom.
        serverHas { statuses(projects[2]!!).any { it.optString("key") == "token_paid" && it.optBoolean("custom") } }
        ui.shows(hasTestTag("status_token_paid"))

        type("add_column", "Facing")
        tap("add_column_button")
        tap("save_columns")
        // Two columns means Skyline had one before; the tag below uses the new column's db id.
        serverHas { projects[2]!!.getJSONArray("columns").length() == 2 }
        ui.shows(hasTestTag("column_${project(2).getJSONArray("columns").getJSONObject(1).getInt("id")}") and hasText("Facing"))

        tap("routing_round_robin")
        tap("route_person_2")
        tap("sla_15")
        tap("routing_save")
        ui.shows(hasText("Round robin · Ravi"))
        val r = project(2).getJSONObject("routing")
        // user_ids [2] comes from tapping route_person_2, and 15 comes from sla_15.
        assertEquals(listOf("round_robin", "[2]", 15), listOf(r.getString("mode"), r.getJSONArray("user_ids").toString(), r.getInt("sla_minutes")))

        tap("brief_toggle")
        type("brief_text", "Ready 2 BHK flats near Baner")
        type("brief_price", "90 L to 1.1 Cr")
        tap("brief_save")
        ui.shows(hasText("Used in WhatsApp drafts"))
        assertEquals("90 L to 1.1 Cr", project(2).getJSONObject("brief").getString("price_range"))

        val old = "${backend.server.baseUrl}/hook/${project(2).getString("hook")}"
        tap("toggle_script")
        ui.tag("script_text").assert(hasText(old, substring = true))
            .assert(hasText("function setup() {\n  ScriptApp.newTrigger('onFormSubmit')", substring = true))
        tap("regenerate_link")
        tap("confirm_regenerate")
        // The hook key has changed; substringAfterLast('/') extracts the old key from the old
        // link.
        serverHas { projects[2]!!.getString("hook") != old.substringAfterLast('/') }
        val link = "${backend.server.baseUrl}/hook/${project(2).getString("hook")}"
        ui.shows(hasTestTag("script_text") and hasText(link, substring = true))
        tap("copy_link")
        val clip = ApplicationProvider.getApplicationContext<Application>().getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(link, clip.getItemAt(0).text)
        // The old link now answers 404, while the new one accepts leads.
        assertEquals(404, post(old, """{"name": "Old link"}"""))
        assertEquals(200, post(link, """{"name": "New link"}"""))

        tap("delete_project")
        tap("confirm_delete_project")
        ui.shows(hasText("Projects · 1"))
        // Deleting the project also removes every lead that had project_id 2.
        assertTrue(backend.db { projects[2] == null && leads.values.none { it.optInt("project_id") == 2 } })
    }

    @Test
    fun sheetsWizardConnectsTwoWorksheetsRemapsAndTakesNewRowsOnHome() {
        skylineSources()
        tap("source_tile_sheets")
        // A full sheet URL is pasted instead of a search term.
        type("sheet_search", "https://docs.google.com/spreadsheets/d/$sheet/edit#gid=0")
        tap("use_link")
        tap("worksheet_Walk-ins")
        tap("setup_continue")
        tap("switch_Form responses")
        tap("map_col_6")
        // Column 6 of Form responses is skipped on import.
        ui.tag("map_option_Skip this column").performClick()
        tap("setup_continue")
        tap("setup_connect")
        ui.shows(hasText("2 worksheets connected successfully"))
        ui.shows(hasText("7 existing leads imported.", substring = true))
        // Custom values are keyed by the column id as a string; the first column holds the budget.
        val budget = project(2).getJSONArray("columns").getJSONObject(0).getInt("id").toString()
        val conn = backend.db { conns.values.single { it.getString("tab") == "Form responses" }.getInt("id") }
        val ankit = backend.db { leads.values.single { it.optString("name") == "Ankit Tiwari" } }
        assertEquals(listOf(2, conn, "1.3 Cr", false), listOf(ankit.getInt("project_id"), ankit.getInt("conn_id"),
            ankit.getJSONObject("custom").getString(budget), ankit.getJSONObject("extra").has("Message")))
        // All 7 imported leads have a conn_id.
        assertEquals(7, backend.db { leads.values.count { it.has("conn_id") } })

        tap("setup_open_project")
        tap("project_settings")
        tap("map_columns_$conn")
        tap("map_col_6")
        ui.tag("map_option_Keep as detail").performClick()
        tap("save_mapping")
        // Remapping column 6 to "Keep as detail" stores it as extra [6].
        serverHas { conns[conn]!!.getJSONObject("mapping").getJSONArray("extra").toString() == "[6]" }
        ui.shows(hasTestTag("map_columns_$conn"))

        // Three backs return from the mapping screen to the project list.
        repeat(3) { back() }
        ui.shows(hasTestTag("project_2"))
        // Row values are positional; index 6, "Wants a 2 BHK", is the column now kept as detail.
        backend.server.db.appendRow(sheet, "Form responses", listOf("", "Kiran Rao", "+919900112209", "", "Pune", "", "Wants a 2 BHK"))
        ui.mainClock.advanceTimeBy(30_000)
        serverHas { leads.values.any { it.optString("name") == "Kiran Rao" && it.optInt("conn_id") == conn } }
        tap("nav_Leads")
        ui.shows(hasText("Kiran Rao"))
    }

    @Test
    fun leadSourceLinkTakesLeadsSendsATestLeadPausesAndIsRemoved() {
        skylineSources()
        tap("source_tile_webhook")
        serverHas { sources.values.any { it.optInt("project_id") == 2 } }
        val src = backend.db { sources.values.single { it.optInt("project_id") == 2 } }
        val link = "${backend.server.baseUrl}/hook/${src.getString("key")}"
        ui.tag("source_url").assertTextEquals(link)
        // full_name is sent as an array to check that the link accepts that form.
        assertEquals(200, post(link, """{"full_name": ["Zoya Ali"], "phone": "+919811122233"}"""))
        tap("source_test")
        ui.shows(hasText("→ Skyline Towers · 2 leads"))
        // The posted lead comes before the test lead sent by source_test.
        assertEquals(listOf("Zoya Ali", "Test lead (Webhook)"), backend.db { leads.values.filter { it.optInt("source_id") == src.id }.map { it.getString("name") } })

        tap("source_active")
        ui.shows(hasText("Switched off: leads sent now are refused."))
        assertFalse(backend.db { sources[src.id]!!.getBoolean("active") })
        // A switched-off source refuses posts with 403.
        assertEquals(403, post(link, """{"name": "Late lead"}"""))

        tap("source_remove")
        tap("confirm_source_remove")
        serverHas { sources[src.id] == null }
        // Both the source sheet and the source's connected card must be gone.
        ui.until { gone("source_sheet") && gone("connected_source_${src.id}") }
    }

    @Test
    fun facebookFormBringsItsLeadsAndIsFreeAgainOnceRemoved() {
        skylineFacebook()
        tap("facebook_add_870011223344")
        tap("facebook_confirm_add")
        serverHas { mforms.values.any { it.getInt("project_id") == 2 } }
        val form = backend.db { mforms.values.single().getInt("id") }
        // Adding the page form imports its three leads under the new mform id.
        assertEquals(listOf("Vivek Chandra", "Tanya Bhalla", "Sameer Kohli"), backend.db { leads.values.filter { it.optInt("mform_id") == form }.map { it.getString("name") } })
        ui.shows(hasText("3 leads", substring = true) and hasAnyAncestor(hasTestTag("facebook_form_$form")))
        ui.shows(hasText("Connected") and hasAnyAncestor(hasTestTag("facebook_page_form_870011223344")))

        tap("facebook_remove_$form")
        tap("facebook_confirm_remove")
        serverHas { mforms.isEmpty() }
        // Once removed, the form can be added again.
        ui.shows(hasTestTag("facebook_add_870011223344"))
    }

    @Test
    fun conversionsApiCardCountsOtherProjectsWithoutItTurnsOnAndChecks() {
        // Lake View is seeded with Conversions API already on, using dataset 77.
        backend.db { initProject(add("projects", obj("ws_id" to 1, "name" to "Lake View", "industry" to "real_estate",
            "capi" to obj("enabled" to true, "dataset_id" to "77", "dataset_name" to "Old pixel")))) }
        skylineFacebook()
        // Green Valley is the only other project without it; Lake View already has it on.
        ui.shows(hasText("Also for my 1 other project"))
        tap("capi_turn_on")
        ui.shows(hasText("Sending to Talve Realty pixel"))
        val datasets = backend.db { projectsOf(1).map { it.getJSONObject("capi").let { c -> c.getBoolean("enabled") to c.getString("dataset_id") } } }
        // Turning it on sets both Green Valley and Skyline to the workspace pixel's dataset, while
        // Lake View keeps 77.
        assertEquals(listOf(true to "1122334455", true to "1122334455", true to "77"), datasets)
        tap("capi_check")
        ui.shows(hasTestTag("capi_counts") and hasText("0 sent this week · checked", substring = true))
        // Running the check records last_ok_at on the project.
        assertTrue(project(2).getJSONObject("capi").has("last_ok_at"))
    }
}
