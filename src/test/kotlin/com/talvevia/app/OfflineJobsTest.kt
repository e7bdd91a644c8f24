/*
 * Runs MainActivity under Robolectric against a StubServer to check that a lead opened online can
 * be reopened offline. It opens lead_3 online and goes back, then stops the server and renames the
 * lead in its db. Reopening then shows the old name with the offline pill. The server is restarted
 * on the same port with the same db, and tapping the pill loads the new name and clears the pill.
 * Last, the test checks that the session stored for the token is kept.
 */
package com.talvevia.app

import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.talvevia.app.data.Prefs
import com.talvevia.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Offline: a screen opened before shows its saved copy and the banner; retry brings the new data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class OfflineJobsTest {
    /**
     * Order 0 makes this the outer rule, so the server is up before the compose rule starts and
     * stays up until it ends.
     */
    @get:Rule(order = 0)
    val backend = Backend(signedInAs = "owner@talvevia.test")

    @get:Rule(order = 1)
    val ui = createEmptyComposeRule()
    /**
     * Null until the test calls setup, so a test that fails earlier leaves settle nothing to tear
     * down.
     */
    private var opened: ActivityController<MainActivity>? = null

    @After
    fun settle() {
        // Errors from driving an already-torn-down activity are swallowed so the looper idling
        // below still runs.
        opened?.let { runCatching { it.pause().stop().destroy() } }
        // Several passes run work that teardown posts to the main looper before the next test.
        repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
    }

    /** The same stand-in back on its port after a stop, with its data and sessions. */
    private fun restartKeepingData() {
        // The same port keeps the app's server address working, and reusing the db keeps the
        // renamed lead and the session table.
        backend.server = StubServer.start(backend.server.port, keep = backend.server.db)
    }

    private fun openLead(name: String) {
        // Scrolling throws while the list or lead_3 is not there yet, so runCatching turns each
        // try into a false until it succeeds.
        ui.until { runCatching { ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("lead_3")) }.isSuccess }
        ui.onNodeWithTag("lead_3").performClick()
        ui.shows(hasTestTag("lead_name") and hasText(name))
    }

    @Test
    fun aLeadOpenedBeforeShowsItsSavedCopyOfflineAndRetryShowsTheNewData() {
        opened = Robolectric.buildActivity(MainActivity::class.java).setup()
        val vm = ViewModelProvider(opened!!.get())[AppViewModel::class.java]
        ui.until { vm.settled }   // the first loads may land on Today
        ui.tag("nav_Leads").performClick()
        openLead("Amit Verma")
        // The Back description sits on an inner node merged into its clickable parent, hence the
        // unmerged tree.
        ui.onNodeWithContentDescription("Back", useUnmergedTree = true).performClick()

        backend.server.stop()
        // The name is changed only after the stop, so the app cannot have fetched it.
        backend.db { leads[3]!!.put("name", "Amit K. Verma") }
        openLead("Amit Verma")
        ui.shows(hasAnyAncestor(hasTestTag("offline_pill")) and hasText("saved", substring = true))

        restartKeepingData()
        // Tapping the offline pill is the retry.
        ui.tag("offline_pill").performClick()
        ui.shows(hasTestTag("lead_name") and hasText("Amit K. Verma"))
        ui.until { ui.onAllNodesWithTag("offline_pill", true).fetchSemanticsNodes().isEmpty() }
        // Prefs' token still maps to user 1 in sessions, so the retry did not sign the app out.
        assertEquals(1, backend.db { sessions[Prefs(ApplicationProvider.getApplicationContext()).token] })   // still signed in
    }
}
