package com.talvevia.app

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talvevia.app.data.Api
import com.talvevia.app.data.Prefs
import com.talvevia.app.ui.InputFocus
import com.talvevia.stub.id
import com.talvevia.stub.obj
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings: invitations, workspaces, deleting the account, plan, country code, morning brief, web sign-in, call log. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class SettingsJobsTest {
    @get:Rule(order = 0)
    val backend = Backend(signedInAs = "owner@talvevia.test")

    @get:Rule(order = 1)
    val ui = createEmptyComposeRule()

    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()
    private lateinit var activity: MainActivity
    private val vm get() = ViewModelProvider(activity)[AppViewModel::class.java]

    @After
    fun settle() {
        opened.forEach { it.close() }
        repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
    }

    /** Opens the app on the Settings tab, once it shows workspace [ws] (and has opened Today, if it does). */
    private fun settings(ws: Int = 1) {
        if (opened.isEmpty()) opened += ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        ui.until { vm.me?.workspaceId == ws && vm.settled }
        ui.tag("nav_Settings").performClick()
        ui.tag("settings_main")
    }

    /** On the settings [page], scrolls to the row tagged [row] and taps it. */
    private fun tap(page: String, row: String) {
        ui.tag("settings_$page").performScrollToNode(hasTestTag(row))
        ui.onNodeWithTag(row).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun text(t: String) = ui.shows(hasText(t))

    private fun frame() { Thread.sleep(5); ui.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Runs [action], then advances frames by hand until [done] and Compose has no work left. Under
     * Robolectric a dialog that holds text fields never has window focus, and once it changes,
     * Compose's own wait for idle never ends; advanced by hand, it settles. Each check first hands
     * Compose the state changes made so far, so that none is left for its own wait to find.
     */
    private fun byHand(done: () -> Boolean = { true }, action: () -> Unit) {
        ui.mainClock.autoAdvance = false
        action()
        repeat(2000) { Snapshot.sendApplyNotifications(); if (!done() || Recomposer.runningRecomposers.value.any { it.hasPendingWork }) frame() }
        ui.mainClock.autoAdvance = true
    }

    /**
     * Taps [row] on [page] to open a dialog that holds text fields, and takes away the focus its first
     * field takes, which would keep Compose from going idle. As text can't be put in its fields here
     * (see [byHand]), the test then calls the AppViewModel action that the dialog's button calls.
     */
    private fun openWithFields(page: String, row: String) {
        ui.tag("settings_$page").performScrollToNode(hasTestTag(row))
        val main = InputFocus.manager
        ui.mainClock.autoAdvance = false
        ui.onNodeWithTag(row).performSemanticsAction(SemanticsActions.OnClick)
        repeat(100) { if (InputFocus.manager === main) frame() }
        repeat(10) { frame() }
        byHand { InputFocus.manager?.clearFocus(true) }
    }

    @Test
    fun invitationsAcceptOneWhoseWorkspaceIsThenSwitchableAndDeclineAnother() {
        val other = backend.db {
            val ws = add("workspaces", obj("name" to "Kumar Estates", "industry" to "", "plan_id" to 1)).id
            add("members", obj("ws_id" to ws, "user_id" to 2, "role" to "owner", "joined_at" to now()))
            add("invites", obj("ws_id" to ws, "email" to "owner@talvevia.test", "role" to "agent", "invited_by" to 2, "created_at" to now())).id
        }
        settings()
        text("2 invitations to join a workspace")
        tap("main", "profile_header")
        text("Ravi Kumar invited you to join Kumar Estates as an agent")
        ui.onNode(hasText("Decline") and hasAnyAncestor(hasTestTag("invitation_$other"))).performClick()
        ui.until { backend.db { other !in invites } && ui.onAllNodesWithTag("invitation_$other").fetchSemanticsNodes().isEmpty() }

        text("Meera Shah invited you to join Shah Homes as a manager")
        ui.onNodeWithTag("invitation_accept").performClick()
        ui.until { backend.db { member(2, 1)?.getString("role") == "manager" && users[1]!!.getInt("active_ws") == 2 && invites.isEmpty() } }
        settings(2)
        text("Shah Homes")
        tap("main", "section_account")
        ui.shows(hasText("You belong to 2 workspaces"))
        tap("account", "switch_workspace")
        text("Shah Homes · Manager")
        text("Talve Realty · Owner")
    }

    @Test
    fun workspacesSwitchLeaveAndCreate() {
        // As the agent, who owns no workspace (so may start one), and belongs to Shah Homes as well.
        Prefs(ctx).token = runBlocking { Api(Prefs(ctx)).login("agent@talvevia.test", "secret123").token }
        backend.db { add("members", obj("ws_id" to 2, "user_id" to 2, "role" to "manager", "joined_at" to now())) }
        settings()
        tap("main", "section_account")
        tap("account", "switch_workspace")
        ui.onNode(hasText("Shah Homes · Manager")).performClick()
        ui.until { backend.db { users[2]!!.getInt("active_ws") } == 2 }
        settings(2)
        text("Shah Homes")

        tap("main", "section_account")
        tap("account", "leave_workspace")
        ui.tag("leave_confirm").performClick()
        ui.until { backend.db { member(2, 2) == null && users[2]!!.getInt("active_ws") == 1 } }
        settings()
        text("Talve Realty")

        tap("main", "section_account")
        openWithFields("account", "create_own_workspace")
        ui.tag("name_field")
        vm.createWorkspace("Ravi Homes")   // as its Create button does
        ui.until { backend.db { users[2]!!.getInt("active_ws").let { workspaces[it]?.getString("name") == "Ravi Homes" && member(it, 2)?.getString("role") == "owner" } } }
        text("Create your first project")   // an owner whose workspace has no project starts with one
    }

    @Test
    fun deleteAccountRefusesAWrongPasswordThenDeletes() {
        settings()
        tap("main", "section_account")
        openWithFields("account", "delete_account")
        ui.tag("delete_confirm")
        byHand({ !vm.accountBusy }) { vm.deleteAccount("not-my-password1") }   // as "Delete forever" does
        ui.shows(hasText("Wrong password") and hasAnyAncestor(isDialog()))   // in the dialog, not only on the toast behind it
        assertNotNull(backend.db { users[1] })

        byHand({ vm.me == null }) { vm.deleteAccount("secret123") }
        text("Welcome back")
        backend.db { assertTrue(users[1] == null && workspaces[1] == null && 1 !in sessions.values) }
        assertNull(Prefs(ctx).token)
        ui.until { !vm.leadsLoading }   // the leaving Home's last load has its answer
        ui.onNodeWithText("sign in again", substring = true, ignoreCase = true).assertDoesNotExist()
    }

    @Test
    fun planUsageCountryCodeAndMorningBrief() {
        val (leads, members) = backend.db { leadsOf(1).size to membersOf(1).size }
        settings()
        text("Free · $leads of 100 leads")
        tap("main", "section_plan")
        ui.tag("plan_usage")
        text("$leads of 100")
        text("$members of 2")
        ui.onNodeWithTag("settings_back").performClick()

        tap("main", "section_whatsapp")
        ui.tag("country_code").performTextClearance()
        ui.onNodeWithTag("country_code").performTextInput("44")
        assertEquals("44", Prefs(ctx).countryCode)
        ui.onNodeWithTag("settings_back").performClick()
        ui.shows(hasText("Country code +44", substring = true))

        tap("main", "section_reminders")
        ui.tag("morning_brief").performSemanticsAction(SemanticsActions.OnClick)
        ui.until { backend.db { !users[1]!!.getBoolean("morning_brief") } }
        ui.shows(isToggleable() and hasAnyAncestor(hasTestTag("morning_brief")) and isOff())
    }

    /** Taps "Sign in on a computer", which scans the code the browser's page shows; returns that code. */
    private fun scanWebSignIn(): String {
        val before = backend.db { qrs.keys.toSet() }
        tap("main", "web_signin")
        ui.tag("web_signin_dialog")
        val qr = backend.db { qrs.keys - before }.single()
        ui.onNodeWithTag("web_signin_browser", true).assertTextEquals(backend.db { qrs[qr]!!.getString("browser") })
        return qr
    }

    /** What the browser waiting on [qr] reads from the stand-in. */
    private fun browserSees(qr: String) = JSONObject(URL("${backend.server.baseUrl}/qr/status?qr=$qr").readText())

    @Test
    fun webSignInIsApprovedAndAnotherDeclined() {
        settings()
        val approved = scanWebSignIn()
        ui.onNodeWithTag("web_signin_approve").performClick()
        ui.shows(hasText("Signed in on ", substring = true))
        val seen = browserSees(approved)
        assertEquals("approved", seen.getString("status"))
        assertEquals(1, backend.db { sessions[seen.getString("token")] })

        val declined = scanWebSignIn()
        ui.onNodeWithTag("web_signin_decline").performClick()
        text("Sign-in declined")
        browserSees(declined).let { assertEquals("denied", it.getString("status")); assertFalse(it.has("token")) }
    }

    @Test
    fun autoCallLogSwitchedOnAsksForThePermissionsItLists() {
        settings()
        tap("main", "section_calls")
        ui.tag("call_log_switch").performClick()
        ui.tag("call_log_missing")
        val listed = ui.onAllNodes(SemanticsMatcher("call_perm_*") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("call_perm_") == true })
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag].removePrefix("call_perm_") }
        assertEquals(listOf("phone", "calllog", "contacts", "notifications", "overlay"), listed)
        // Asked for all but "show over other apps", which has a settings page of its own.
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
            Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(Prefs(ctx).callSettings.enabled)
    }
}
