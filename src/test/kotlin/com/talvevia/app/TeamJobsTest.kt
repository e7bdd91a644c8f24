/*
 * Exercises the Team tab on full MainActivity instances built with Robolectric: a viewer's limited
 * view, the invite form with its checks, editing and cancelling an invite, and a member's report,
 * role change and removal. Each test first edits backend records through backend.db, then opens
 * the app with team(), drives it by test tags and checks both the screen and the backend records.
 * Activities built in team() are kept in opened so that settle() can tear them down after each
 * test.
 */
package com.talvevia.app

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.talvevia.app.data.Api
import com.talvevia.app.data.Prefs
import com.talvevia.stub.i
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Team and members: the team and your access, invites, the member report, roles and removal. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class TeamJobsTest {
    /**
     * The viewer test overrides this by writing another user's token into Prefs before it opens
     * the app.
     */
    @get:Rule(order = 0)
    val backend = Backend(signedInAs = "owner@talvevia.test")

    /**
     * An empty rule launches no activity, so team() can build MainActivity itself and reach its
     * AppViewModel.
     */
    @get:Rule(order = 1)
    val ui = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun settle() {
        // runCatching stops one failed teardown from skipping the rest. The repeated idles let
        // work posted during an earlier pass run before the next test.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
    }

    /** Opens the app, once its first loads are in, on the Team tab. */
    private fun team() {
        // The provider over the built activity returns the AppViewModel held by that activity,
        // whose settled flag gates the next step.
        val vm = ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get())[AppViewModel::class.java]
        ui.until { vm.settled }
        ui.tag("nav_Team").performClick()
        ui.tag("team_list")
    }

    /**
     * runCatching turns a failed scroll to a node that is not there yet into false, so ui.until
     * keeps polling.
     */
    private fun scrollTo(t: String) = ui.until { runCatching { ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag(t)) }.isSuccess }
    /**
     * The unmerged tree finds tagged nodes even when they are merged into a clickable parent.
     */
    private fun tap(t: String) = scrollTo(t).also { ui.onNodeWithTag(t, true).performClick() }

    /**
     * Matches only text inside team_summary, so a seat count shown elsewhere does not pass.
     */
    private fun seats(text: String) = ui.shows(hasAnyAncestor(hasTestTag("team_summary")) and hasText(text))
    /**
     * Null when no invite carries this email, which is how the cancel step is checked.
     */
    private fun invite(email: String) = backend.db { invites.values.firstOrNull { it.optString("email") == email } }

    @Test
    fun aViewerSeesTheTeamAndTheirOwnAccess() {
        // Limits user 2 to the viewer role on project 2, then logs in as agent with a real
        // request, so the app starts as that user.
        backend.db { members.values.first { it.i("user_id") == 2 }.put("role", "viewer").put("all_projects", false).put("project_ids", JSONArray(listOf(2))) }
        Prefs(ctx).token = runBlocking { Api(Prefs(ctx)).login("agent@talvevia.test", "secret123").token }
        team()
        ui.shows(hasText("Talve Realty · 2 members"))
        ui.shows(hasAnyAncestor(hasTestTag("member_1")) and hasText("Asha Rao"))
        ui.shows(hasAnyAncestor(hasTestTag("member_2")) and hasText("Ravi Kumar (you)"))
        tap("your_access")
        ui.shows(hasAnyAncestor(hasTestTag("your_access")) and hasText("Viewer"))
        ui.shows(hasAnyAncestor(hasTestTag("your_access")) and hasText("Projects: Skyline Towers"))
        // A viewer gets neither the invite button nor the seat summary.
        ui.onNodeWithTag("invite_open").assertDoesNotExist()
        ui.onNodeWithTag("team_summary").assertDoesNotExist()
    }

    @Test
    fun inviteRefusesABadEmailThenEditsAndCancelsTheInvite() {
        // Plan 2 gives 10 seats here, while the other tests see 2.
        backend.db { workspaces[1]!!.put("plan_id", 2) }
        team()
        seats("2 of 10 used")
        ui.tag("invite_open").performClick()
        // Without a domain ending, the address is refused with a message and no invite is stored;
        // appending ".test" to the same field fixes it.
        ui.tag("invite_email").performTextInput("sam@talvevia")
        ui.tag("access_save").performClick()
        ui.shows(hasText("Enter a valid email address"))
        assertEquals(0, backend.db { invites.values.count { it.i("ws_id") == 1 } })
        ui.onNodeWithTag("invite_email", true).performTextInput(".test")
        ui.tag("role_manager").performClick()
        ui.tag("access_save").performClick()
        ui.until { invite("sam@talvevia.test") != null }
        // The invite's id builds the invite_ and invite_cancel_ tags used below.
        val id = invite("sam@talvevia.test")!!.let { assertEquals("manager", it.getString("role")); it.getInt("id") }
        assertTrue(backend.server.mails().last().startsWith("sam@talvevia.test: Asha Rao invited you to Talve Realty"))
        ui.shows(hasText("Pending invitations · 1"))
        ui.shows(hasText("Invited · All projects"))

        tap("invite_$id")
        ui.shows(hasText("Edit invite"))
        ui.tag("role_viewer").performClick()
        // Switching all projects off and then picking project 1 saves project_ids as [1].
        ui.tag("all_projects").performClick()
        ui.tag("project_pick_1").performClick()
        ui.tag("access_save").performClick()
        ui.shows(hasText("Invited · Green Valley Villas"))
        invite("sam@talvevia.test")!!.let {
            assertEquals("viewer", it.getString("role"))
            assertEquals("[1]", it.getJSONArray("project_ids").toString())
        }

        tap("invite_cancel_$id")
        ui.until { invite("sam@talvevia.test") == null }
        // Both the backend record and the screen row must go.
        ui.until { ui.onAllNodesWithTag("invite_$id", true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun memberReportByRangeThenRoleChangeAndRemovalFreeASeat() {
        // Moving call 4 back 20 days keeps it out of the first range shown, where the total is 5,
        // but inside Last30, where it is 6.
        backend.db { calls[4]!!.put("created_at", now() - 20 * 86400) }
        team()
        seats("2 of 2 used")
        tap("member_2")
        ui.shows(hasAnyAncestor(hasTestTag("calls_total")) and hasText("5"))
        ui.tag("range_Last30").performClick()
        ui.shows(hasAnyAncestor(hasTestTag("calls_total")) and hasText("6"))
        scrollTo("recent_4")

        tap("member_edit")
        ui.tag("role_manager").performClick()
        ui.tag("access_save").performClick()
        // Saving is asynchronous, so the backend role is polled before the screen is checked.
        ui.until { backend.db { members.values.first { it.i("user_id") == 2 }.getString("role") } == "manager" }
        ui.shows(hasAnyAncestor(hasTestTag("member_screen")) and hasText("Manager"))
        ui.tag("member_back").performClick()
        ui.shows(hasAnyAncestor(hasTestTag("member_2")) and hasText("Manager"))

        tap("member_2")
        ui.tag("member_edit").performClick()
        ui.tag("access_remove").performClick()
        ui.tag("remove_confirm").performClick()
        // Once the member is gone from the backend and the list, the seat count drops from 2 to 1.
        ui.until { backend.db { member(1, 2) } == null }
        ui.until { ui.onAllNodesWithTag("member_2", true).fetchSemanticsNodes().isEmpty() }
        seats("1 of 2 used")
    }
}
