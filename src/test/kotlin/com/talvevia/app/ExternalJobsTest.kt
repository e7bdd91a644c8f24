/*
 * Tests what the app does outside its own screens, under Robolectric: the AI chat, phone-state and
 * call-log handling, the chat bubble and chat card, and push messages. The Backend rule runs first
 * (order 0), so the server is up and an owner session is saved in Prefs before the empty compose
 * rule (order 1) attaches to the activities a test launches. Tests fire real intents, broadcasts,
 * binder messages and provider queries, then poll with until, idling the main looper where the
 * app's coroutines resume. Results are checked on screen and in the server's database under its
 * lock; every launched activity is recorded so settle can end it.
 */
package com.talvevia.app

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.TelephonyManager
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.talvevia.app.calls.CallPopupActivity
import com.talvevia.app.data.*
import com.talvevia.app.data.CallLogic.Action
import com.talvevia.app.helper.HelperService
import com.talvevia.app.push.PushService
import com.talvevia.app.whatsapp.ChatCardActivity
import com.talvevia.app.whatsapp.ChatResolver
import com.talvevia.stub.Db
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowSettings

/** The jobs done outside the app's screens: AI chat, phone calls, the WhatsApp bubble and card, push. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class ExternalJobsTest {
    /**
     * Order 0, so the server is running and the session is in Prefs before the compose rule starts
     * or any activity reads Prefs.
     */
    @get:Rule(order = 0)
    val backend = Backend(signedInAs = "owner@talvevia.test")

    /**
     * An empty compose rule hosts no activity of its own. It finds the compose content of whatever
     * activities the test launches, including the bubble's window.
     */
    @get:Rule(order = 1)
    val ui = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Built on first use inside a test body, after Backend.before has run for this test.
     */
    private val prefs by lazy { Prefs(ctx) }
    private val api by lazy { Api(prefs) }

    /**
     * Same lock as Backend.db. The server's request threads change db while holding that monitor,
     * so a read here never sees a half-applied request.
     */
    private fun <T> db(f: Db.() -> T): T = synchronized(backend.server.db) { backend.server.db.f() }
    /** Waits, running the main thread's queue, where the app's coroutines resume. */
    private fun until(ms: Long = 15_000, ok: () -> Boolean) = ui.waitUntil(timeoutMillis = ms) { shadowOf(Looper.getMainLooper()).idle(); ok() }
    /**
     * Gives an empty list instead of throwing when there is no compose root yet, as before an
     * activity has set its content or after the bubble is gone.
     */
    private fun nodes(m: SemanticsMatcher) = runCatching { ui.onAllNodes(m, true).fetchSemanticsNodes() }.getOrDefault(emptyList())
    /**
     * On a timeout it prints every root's semantics tree, then rethrows, so a failing run shows
     * what was on screen.
     */
    private fun shows(m: SemanticsMatcher) = try { until { nodes(m).isNotEmpty() } } catch (e: Throwable) {
        println("DEBUG missing ${m.description}\n" + runCatching { ui.onAllNodes(isRoot(), true).let { c -> c.fetchSemanticsNodes().indices.joinToString("\n") { c[it].printToString() } } }.getOrElse { it.toString() }); throw e }
    /**
     * Returns the interaction at once. The also-block only blocks until the tagged node exists in
     * the unmerged tree.
     */
    private fun tag(t: String) = ui.onNodeWithTag(t, true).also { shows(hasTestTag(t)) }
    /**
     * Polls Robolectric's queue of started activities until one is there. Each call consumes the
     * intent it returns, so two starts need two calls.
     */
    private fun startedActivity(): Intent { var i: Intent? = null; until { shadowOf(ctx).nextStartedActivity?.also { i = it } != null }; return i!! }
    private fun notifications() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Every controller built by launch is kept here, so settle can pause, stop and destroy it.
     * setup() takes the activity through create, start and resume.
     */
    private val opened = mutableListOf<ActivityController<*>>()
    private fun <T : Activity> launch(c: Class<T>, i: Intent?) = Robolectric.buildActivity(c, i).setup().also { opened += it }
    private fun main(intent: Intent? = null) = launch(MainActivity::class.java, intent)

    /**
     * Ends what the test opened and runs what is still queued on the main thread: Compose's global
     * snapshot manager waits for its queued task, and one dropped with the test's looper would leave
     * every later test's state changes unapplied.
     */
    @After
    fun settle() {
        // Each teardown runs under runCatching, so an activity the test already finished does not
        // keep the rest from ending.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        // Three passes also run tasks that an earlier pass posted.
        repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
    }
    /**
     * The view model scoped to that activity, the same instance its screens read.
     */
    private fun vmOf(a: MainActivity) = ViewModelProvider(a)[AppViewModel::class.java]

    /**
     * Sends the system phone-state broadcast the app reacts to. The main looper is then idled, so
     * the handling and the work it posts run before the test goes on.
     */
    private fun phone(state: String, number: String? = null) {
        ctx.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A content provider standing in for the phone's call log or contacts: every query gets [rows]. */
    private fun provider(authority: String, vararg rows: Array<Any?>) = ShadowContentResolver.registerProviderInternal(authority,
        object : ContentProvider() {
            override fun onCreate() = true
            // Ignores selection and order. The columns are the caller's projection, so each row's
            // values must follow that projection's order and count, or addRow throws.
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(p).apply { rows.forEach(::addRow) }
            override fun getType(u: Uri) = null
            override fun insert(u: Uri, v: ContentValues?) = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })

    /**
     * Opens MainActivity, which starts signed in from the saved session, switches to the Today tab
     * and opens the AI chat from there. The view model is returned so the test can check state
     * directly.
     */
    private fun openAi(): AppViewModel {
        val vm = vmOf(main().get())
        tag("nav_Today").performClick()
        tag("ask_ai").performClick()
        return vm
    }

    /**
     * Waits for the input, clears it and types, so each question is sent on its own.
     */
    private fun ask(q: String) {
        tag("ai_input").performTextClearance(); ui.onNodeWithTag("ai_input", true).performTextInput(q)
        ui.onNodeWithTag("ai_send", true).performClick()
    }

    @Test
    fun aiChatStreamsAnswersWhoseChangesAreConfirmedUndoneOrCancelledRatedAndOpenLeads() {
        val vm = openAi()
        // A concurrent set, because the global write observer runs on whatever thread writes
        // snapshot state.
        val steps = ConcurrentHashMap.newKeySet<String>()
        // Records the progress steps after every snapshot write, so steps that appear and vanish
        // while the answer streams are still caught.
        val watch = Snapshot.registerGlobalWriteObserver { steps += vm.aiSteps }
        ask("move Rahul to Interested")
        shows(hasText("Here is the change. Confirm it to apply."))
        watch.dispose()
        // The step was seen while streaming, even though no steps remain once the answer is shown.
        assertTrue(steps.toString(), "Finding the leads…" in steps)
        assertTrue(vm.aiSteps.isEmpty())
        tag("ai_confirm").performClick()
        shows(hasText("Done: 1 lead updated"))
        // Confirming applies the change on the server: lead 1 goes from new to interested, and
        // undo puts it back.
        assertEquals("interested", db { leads[1]!!.getString("status") })
        tag("ai_undo").performClick()
        shows(hasText("Undone"))
        assertEquals("new", db { leads[1]!!.getString("status") })
        // The first thumbs-up button. The feedback is checked only on the server, by any message
        // carrying it.
        ui.onAllNodesWithTag("ai_up", true)[0].performClick()
        until { db { msgs.values.any { it.optString("feedback") == "up" } } }

        ask("move Amit to Contacted")
        // Cancelling the proposed change marks the latest action cancelled and leaves lead 3
        // unchanged.
        ui.onNodeWithText("Cancel", useUnmergedTree = true).also { shows(hasText("Cancel")) }.performClick()
        until { db { actions.values.last().getString("status") } == "cancelled" }
        assertEquals("new", db { leads[3]!!.getString("status") })

        ask("find Neha")
        // A lead chip in the answer pushes that lead's page.
        tag("ai_lead_6").performClick()
        until { vm.screen == Screen.LeadView(6) }
        tag("lead_name").assertTextEquals("Neha Gupta")
    }

    @Test
    fun aiChatRetriesAFailedTurnKeepsThreadsAndDropsASupersededStream() {
        val vm = openAi()
        // The server fails this turn once.
        val plans = db { LinkedHashMap(plans).also { plans.clear() } }
        ask("how many leads by status")
        tag("ai_retry")
        db { this.plans.putAll(plans) }
        ui.onNodeWithTag("ai_retry", true).performClick()
        shows(hasText("You have ", substring = true))
        // Set once a turn is answered; this is the thread the later checks refer to.
        val first = vm.aiThreadId!!

        // A new chat started while an answer streams gets none of it.
        ui.runOnUiThread { vm.sendAi("who should I call first"); vm.newAiChat() }
        ask("leads waiting for a first call")
        shows(hasText("waiting for a first call.", substring = true))
        // Only this chat's question and answer; nothing of the dropped stream.
        assertEquals(2, vm.aiMessages.size)
        // The server keeps both threads, in creation order. The new chat did not replace the first
        // thread.
        assertEquals(listOf(first, vm.aiThreadId), db { threads.keys.toList() })

        tag("ai_threads").performClick()
        tag("ai_thread_$first").performClick()
        // Reopening the first thread loads its stored messages, four of them, from the server.
        until { vm.aiThreadId == first && vm.aiMessages.size == 4 }
        tag("ai_threads").performClick()
        // The delete icon is matched inside that thread's row. The row is waited for first, since
        // the thread list fills asynchronously.
        ui.onNode(useUnmergedTree = true, matcher = hasContentDescription("Delete") and hasAnyAncestor(hasTestTag("ai_thread_$first"))).also { shows(hasTestTag("ai_thread_$first")) }.performClick()
        // Deleting the open thread removes it on the server, empties the open chat and drops it
        // from the list.
        until { db { first !in threads } && vm.aiMessages.isEmpty() && vm.aiThreads.none { it.id == first } }
    }

    @Test
    fun ringingFromAKnownNumberShowsTheCallerCardThatOpensTheLead() {
        // Call handling on and overlays allowed, so the app shows its caller card. The
        // unknown-number test below turns overlays off and gets a notification instead.
        prefs.callSettings = CallSettings(enabled = true)
        ShadowSettings.setCanDrawOverlays(true)
        // Written with a space and no country code, yet it finds seeded lead 4.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "98123 45604")
        tag("caller_name").assertTextEquals("Sneha Iyer")
        // The starred note shows with its star prefix on the card.
        ui.onNodeWithText("★ Wants a corner plot, call after 6 pm", useUnmergedTree = true).assertExists()
        // Going idle keeps the card on screen and switches it to its after-call state.
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        shows(hasText("Call ended"))
        ui.onNodeWithTag("caller_open", true).performClick()
        val open = startedActivity()
        // The open button starts MainActivity with the lead id as a string extra, and the card
        // then closes.
        assertEquals(MainActivity::class.java.name to "4", open.component!!.className to open.getStringExtra("lead_id"))
        until { nodes(hasTestTag("caller_card")).isEmpty() }
    }

    @Test
    fun aCallWithALeadIsLoggedAndTheNoteCardSavesNoteStatusAndFollowUp() {
        prefs.callSettings = CallSettings(enabled = true)
        ShadowSettings.setCanDrawOverlays(true)
        // With call-log access, the duration and direction come from the log row below rather than
        // from the broadcast.
        shadowOf(ctx).grantPermissions(android.Manifest.permission.READ_CALL_LOG)
        val started = System.currentTimeMillis() - 70_000
        // The row's values are number, type, duration in seconds and start time in ms, in the
        // order the app queries its columns. The start is 70 seconds ago.
        provider(CallLog.AUTHORITY, arrayOf("+919812345604", CallLog.Calls.INCOMING_TYPE, 65, started))
        // Off-hook then idle is an answered call that ended. The broadcasts carry no number, so
        // the lead is found from the log row.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        val card = startedActivity()
        // A known lead's connected call opens the note card.
        assertEquals("lead_note", card.getStringExtra("mode"))
        val call = db { calls.values.last() }
        // Logged automatically, with the log's 65 seconds and incoming direction.
        assertEquals(listOf(4, "connected", "in", 65, true), listOf(call.getInt("lead_id"), call.getString("outcome"),
            call.getString("direction"), call.getInt("duration"), call.getBoolean("auto")))
        // The app stores the start time of the last log row it handled.
        assertEquals(started, prefs.lastCallHandledMs)

        // Launches the card from the very intent the app started.
        launch(CallPopupActivity::class.java, card)
        tag("popup_lead_name").assertTextEquals("Sneha Iyer")
        ui.onNodeWithTag("popup_note", true).performTextInput("Wants the price list")
        // performScrollTo, because these controls sit below the fold on the 860dp-high test
        // screen.
        ui.onNodeWithTag("popup_status_interested", true).performScrollTo().performClick()
        ui.onNodeWithTag("popup_follow_Tomorrow", true).performScrollTo().performClick()
        ui.onNodeWithTag("popup_save", true).performScrollTo().performClick()
        shows(hasText("Note and follow-up added to Sneha Iyer"))
        // The note is saved on the logged call itself.
        assertEquals("Wants the price list", db { calls[call.getInt("id")]!!.getString("note") })
        assertEquals("interested", db { leads[4]!!.getString("status") })
        // The follow-up reminder carries the note text.
        assertTrue(db { reminders.values.any { it.getInt("lead_id") == 4 && it.optString("text") == "Wants the price list" } })
    }

    @Test
    fun aCallWithAnUnknownNumberOffersANewLeadThroughTheNotification() {
        prefs.callSettings = CallSettings(enabled = true)
        // Without overlay permission, the offer to add the number arrives as a notification on the
        // call_ask channel.
        ShadowSettings.setCanDrawOverlays(false)
        shadowOf(ctx).grantPermissions(android.Manifest.permission.READ_CALL_LOG)
        provider(CallLog.AUTHORITY, arrayOf("+91 98000 12345", CallLog.Calls.INCOMING_TYPE, 40, System.currentTimeMillis() - 50_000))
        // Counted before the call: an unknown number's call logs nothing until it becomes a lead.
        val callsBefore = db { calls.size }
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+91 98000 12345")
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        until { notifications().isNotEmpty() }
        val n = notifications().single()
        assertEquals("call_ask", n.channelId)
        assertEquals("Add this number as a lead?", n.extras.getCharSequence("android.text").toString())
        assertEquals(callsBefore, db { calls.size })

        // Opens the popup from the intent saved inside the notification's PendingIntent, as a tap
        // would.
        launch(CallPopupActivity::class.java, shadowOf(n.contentIntent).savedIntent)
        // Opening the popup cancels the notification.
        assertTrue(notifications().isEmpty())
        tag("popup_number")
        ui.onNodeWithTag("popup_name", true).performTextInput("Kiran Rao")
        ui.onNodeWithTag("popup_project_2", true).performScrollTo().performClick()
        ui.onNodeWithTag("popup_add", true).performScrollTo().performClick()
        shows(hasText("Kiran Rao added"))
        val lead = db { leads.values.single { it.getString("name") == "Kiran Rao" } }
        // The number is normalised to +91 and digits, the chosen project is kept, the source names
        // the phone call, and the lead is assigned to user 1.
        assertEquals(listOf("+919800012345", 2, "Phone call", 1), listOf(lead.getString("phone"), lead.getInt("project_id"),
            lead.getString("source"), lead.getInt("assigned_to")))
        // The earlier call is logged on the new lead with the log's 40 seconds.
        assertEquals(40, db { calls.values.single { it.getInt("lead_id") == lead.getInt("id") }.getInt("duration") })
        ui.onNodeWithTag("popup_open_lead", true).performClick()
        assertEquals(lead.getInt("id").toString(), startedActivity().getStringExtra("lead_id"))
    }

    @Test
    fun withoutCallLogAccessAnAppDialledCallAsksForTheOutcome() {
        prefs.callSettings = CallSettings(enabled = true)
        ShadowSettings.setCanDrawOverlays(true)
        val dialled = System.currentTimeMillis() - 30_000
        // Marks a call the app itself dialled to lead 2 thirty seconds ago. No call-log permission
        // is granted, so this mark is all the app has to go on.
        prefs.appCall = 2 to dialled
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        val card = startedActivity()
        // The card asks for the outcome of the app-dialled call. The mark is cleared, so it is
        // used once.
        assertEquals("outcome" to 2, card.getStringExtra("mode") to card.getIntExtra("lead_id", 0))
        assertNull(prefs.appCall)
        launch(CallPopupActivity::class.java, card)
        tag("outcome_no_answer").performClick()
        ui.onNodeWithTag("call_outcome_note", true).performTextInput("Try again tonight")
        ui.onNodeWithTag("call_outcome_save", true).performClick()
        // No answer suggests a follow-up in three hours.
        shows(hasText("Follow-up set for Priya Sharma"))
        assertTrue(db { reminders.values.any { it.getInt("lead_id") == 2 && it.optString("text") == "Try again tonight" } })
        val call = db { calls.values.last() }
        // The duration is 0, as no log supplies one. The key is app- plus the dial time in
        // seconds: a dial at 90,500 ms would give app-90.
        assertEquals(listOf(2, "no_answer", "out", 0, "app-${dialled / 1000}", "Try again tonight"), listOf(call.getInt("lead_id"),
            call.getString("outcome"), call.getString("direction"), call.getInt("duration"), call.getString("call_key"), call.getString("note")))
    }

    @Test
    fun theHelperDrivesTheChatBubbleOnlyWhenItIsTrusted() {
        prefs.chatBubble = ChatBubbleSettings(enabled = true)
        ShadowSettings.setCanDrawOverlays(true)
        val pm = shadowOf(ctx.packageManager)
        // Gives the app one signing certificate and installs the helper with another, so the
        // helper is not trusted yet.
        pm.getInternalMutablePackageInfo(ctx.packageName).signatures = arrayOf(Signature("a1b2"))
        pm.installPackage(PackageInfo().apply { packageName = "com.talvevia.helper"; signatures = arrayOf(Signature("c3d4")) })
        // Binder calls now appear to come from uid 10077, which the package manager maps to the
        // helper.
        pm.setPackagesForUid(10077, "com.talvevia.helper")
        ShadowBinder.setCallingUid(10077)
        // Binds the service and wraps its binder in a Messenger, as the helper app would.
        val helper = Messenger(Robolectric.setupService(HelperService::class.java).onBind(Intent()))
        // Each message's what code picks the request, and every message carries the chat
        // capability flag and lead 6's number.
        fun say(what: Int) = helper.send(Message.obtain(null, what).apply { data = bundleOf("cap_chats" to true, "number" to "+919812345606") })
        val whatsapps = { db { calls.values.count { it.getInt("lead_id") == 6 && it.getString("outcome") == "whatsapp" } } }

        say(2)
        ui.waitForIdle()
        // From an untrusted sender the message changes nothing: no entry in the helper prefs and
        // no compose root.
        assertFalse(ctx.getSharedPreferences("talvevia_helper", 0).contains("seen"))
        assertTrue(nodes(isRoot()).isEmpty())

        // Matching certificates make the helper trusted, and the same message now puts up the
        // bubble as the only root.
        pm.getInternalMutablePackageInfo("com.talvevia.helper").signatures = arrayOf(Signature("a1b2"))
        say(2)
        until { nodes(isRoot()).size == 1 }
        // Repeats the message until one chat call is logged for lead 6. A further send then adds
        // no second one.
        until { say(4); whatsapps() == 1 }
        say(4)
        ui.waitForIdle()
        assertEquals(1, whatsapps())
        // Tapping the bubble opens the chat card with the number and lead id.
        ui.onNode(isRoot()).performClick()
        val card = startedActivity()
        assertEquals(listOf(ChatCardActivity::class.java.name, "+919812345606", 6),
            listOf(card.component!!.className, card.getStringExtra("number"), card.getIntExtra("lead_id", 0)))
    }

    @Test
    fun theChatCardStarsNotesAndSavesANoteStatusAndFollowUpOnTheChatsLead() {
        // A spaced number without the country code still resolves to lead 6.
        launch(ChatCardActivity::class.java, Intent(ctx, ChatCardActivity::class.java).putExtra("number", "98123 45606"))
        tag("chat_lead_name").assertTextEquals("Neha Gupta")
        // The star of the lead's existing note 2.
        ui.onNode(useUnmergedTree = true, matcher = hasContentDescription("Mark important") and hasAnyAncestor(hasTestTag("chat_note_2"))).performClick()
        until { db { notes[2]!!.getBoolean("important") } }
        shows(hasContentDescription("Important"))
        ui.onNodeWithTag("chat_note", true).performTextInput("Liked the corner villa")
        // The new note is also marked important and given a status and a follow-up, all sent by
        // one save.
        ui.onNodeWithTag("chat_important", true).performScrollTo().performClick()
        ui.onNodeWithTag("chat_status_site_visit", true).performScrollTo().performClick()
        ui.onNodeWithTag("chat_follow_Tomorrow", true).performScrollTo().performClick()
        ui.onNodeWithTag("chat_save", true).performScrollTo().performClick()
        shows(hasText("Note, status, follow-up saved on Neha Gupta"))
        assertTrue(db { notes.values.any { it.getInt("lead_id") == 6 && it.optString("body") == "Liked the corner villa" && it.getBoolean("important") } })
        assertEquals("site_visit", db { leads[6]!!.getString("status") })
        assertTrue(db { reminders.values.any { it.getInt("lead_id") == 6 && it.optString("text") == "Liked the corner villa" } })
    }

    @Test
    fun theChatCardAddsAnUnknownChatAsALeadAndPicksAmongSameNamedLeads() {
        fun card(extra: String, value: String) =
            launch(ChatCardActivity::class.java, Intent(ctx, ChatCardActivity::class.java).putExtra(extra, value))
        // A number with no lead shows the new-lead form.
        card("number", "+919800055555")
        tag("chat_new_name").performTextInput("Kiran Rao")
        ui.onNodeWithTag("chat_project_2", true).performScrollTo().performClick()
        ui.onNodeWithTag("chat_new_note", true).performScrollTo().performTextInput("Wants a 2BHK")
        ui.onNodeWithTag("chat_new_add", true).performScrollTo().performClick()
        shows(hasText("Kiran Rao added"))
        val lead = db { leads.values.single { it.getString("name") == "Kiran Rao" } }
        // The new lead is tagged with the chat as its source.
        assertEquals(listOf("+919800055555", 2, "WhatsApp"), listOf(lead.getString("phone"), lead.getInt("project_id"), lead.getString("source")))
        assertTrue(db { notes.values.any { it.getInt("lead_id") == lead.getInt("id") && it.optString("body") == "Wants a 2BHK" } })

        // A second lead with lead 6's name, so the name lookup below finds two and offers a
        // choice.
        runBlocking { api.createLead(2, "Neha Gupta", "+919800066666", "", "", null, emptyMap(), null, false) }
        // Lower case still matches both same-named leads.
        card("name", "neha gupta")
        tag("chat_pick_6").performClick()
        tag("chat_lead_name").assertTextEquals("Neha Gupta")
        ui.onNodeWithTag("chat_open", true).performScrollTo().performClick()
        assertEquals("6", startedActivity().getStringExtra("lead_id"))
    }

    @Test
    fun aPushNotifiesOnTheLeadsChannelAndItsTapOpensTheLeadTodayOrMyLeads() {
        // Calls the messaging service directly with a data-only message carrying title, body, lead
        // id and workspace id.
        Robolectric.setupService(PushService::class.java).onMessageReceived(RemoteMessage.Builder("app@fcm").setMessageId("m1")
            .setData(mapOf("title" to "New lead: Neha Gupta", "body" to "From Facebook", "lead_id" to "6", "workspace_id" to "1")).build())
        val n = notifications().single()
        assertEquals("leads" to "New lead: Neha Gupta", n.channelId to n.extras.getCharSequence("android.title").toString())
        // Launching from the notification's saved intent opens that lead's page.
        val main = main(shadowOf(n.contentIntent).savedIntent)
        val vm = vmOf(main.get())
        tag("lead_name").assertTextEquals("Neha Gupta")
        // newIntent on the running activity: open=today returns the stack to Home on the Today
        // tab.
        main.newIntent(Intent(ctx, MainActivity::class.java).putExtra("open", "today").putExtra("workspace_id", "1"))
        until { vm.stack == listOf(Screen.Home) && vm.tab == HomeTab.Today }
        main.newIntent(Intent(ctx, MainActivity::class.java).putExtra("open", "mine"))
        // open=mine shows the Leads tab filtered to the signed-in user.
        until { vm.tab == HomeTab.Leads && vm.filters.assignee == "me" }
        // The activity's intent no longer carries the open extra once it is handled.
        assertNull(main.get().intent.getStringExtra("open"))
    }

    @Test
    fun callLogicDecidesWhatAFinishedCallBecomes() {
        // A real lead from the server, so the expected actions compare against the same object.
        val lead = runBlocking { api.leadDetail(4) }.lead
        val on = CallSettings(enabled = true)
        val known = NumberLookup(lead, false)
        val nobody = NumberLookup(null, false)
        // Every call shares the fixed timestamp 12,345,999 ms, which the key check at the end
        // relies on.
        fun call(type: PhoneCallType, sec: Int, number: String = "+91 98000 12345") = PhoneCall(number, type, sec, 12_345_999)
        val talk = call(PhoneCallType.Incoming, 60)
        fun decide(c: PhoneCall = talk, f: NumberLookup = nobody, s: CallSettings = on, ignored: Boolean = false, contact: Boolean = false) =
            CallLogic.decide(c, f, s, ignored, contact)
        // With handling off, even a known lead's call gives nothing.
        assertEquals(Action.Nothing, decide(f = known, s = on.copy(enabled = false)))
        // For a known lead, a 6-second outgoing call asks for a note, while a 5-second incoming
        // one is only logged.
        assertEquals(Action.LogAndAsk(lead), decide(call(PhoneCallType.Outgoing, 6), known))
        assertEquals(Action.LogQuietly(lead), decide(call(PhoneCallType.Incoming, 5), known))
        assertEquals(Action.LogQuietly(lead), decide(f = known, s = on.copy(askAfterLeadCalls = false)))
        // A known lead's call is logged even when the number is ignored and saved as a contact.
        assertEquals(Action.LogQuietly(lead), decide(call(PhoneCallType.Missed, 0), known, ignored = true, contact = true))
        assertEquals(Action.Nothing, decide(f = NumberLookup(null, true)))
        // An unknown number is offered as a new lead unless it is ignored, offers are off, or it
        // is a contact while contacts are skipped.
        assertEquals(Action.OfferNewLead, decide())
        assertEquals(Action.Nothing, decide(ignored = true))
        assertEquals(Action.Nothing, decide(s = on.copy(offerNewNumbers = false)))
        assertEquals(Action.Nothing, decide(contact = true))
        assertEquals(Action.OfferNewLead, decide(s = on.copy(skipContacts = false), contact = true))
        // A short number like 12-34 gets nothing, even with every other input at its default.
        assertEquals(Action.Nothing, decide(call(PhoneCallType.Incoming, 60, "12-34")))
        // A 60-second incoming call is connected, a 5-second outgoing one is not answered, and a
        // 5-second incoming one is missed. A rejected call counts as missed whatever its length.
        assertEquals(listOf(CallOutcome.Connected, CallOutcome.NoAnswer, CallOutcome.Missed, CallOutcome.Missed),
            listOf(talk, call(PhoneCallType.Outgoing, 5), call(PhoneCallType.Incoming, 5), call(PhoneCallType.Rejected, 60)).map(CallLogic::outcome))
        // 60 seconds reads 1m and 3 seconds reads 3s. A 0-second outgoing call reads not answered.
        assertEquals(listOf("Incoming · 1m", "Outgoing · not answered", "Declined call", "Incoming · 3s", "Missed call"),
            listOf(talk, call(PhoneCallType.Outgoing, 0), call(PhoneCallType.Rejected, 9),
                call(PhoneCallType.Incoming, 3), call(PhoneCallType.Missed, 0)).map(CallLogic::summary))
        // 12,345,999 ms divided by 1000 is 12345; the number drops +91 and spaces to 9800012345;
        // the two are joined with a dash.
        assertEquals("12345-9800012345", CallLogic.key(talk))
    }

    @Test
    fun callerCardAndChatResolverRules() = runBlocking {
        // Neha: a plain note and a call note of the same moment; the plain note is the headline.
        val neha = CallerLogic.info(api.leadDetail(6), System.currentTimeMillis() / 1000)
        // The headline is the plain note, not marked important.
        assertEquals("Budget 1.2 Cr, loan pre-approved" to false, neha.headline to neha.headlineImportant)
        // Vikram: no notes; the last talk is the last connected call, not the latest call.
        val vikram = CallerLogic.info(api.leadDetail(5), System.currentTimeMillis() / 1000)
        assertNull(vikram.headline)
        // The line ends with 1m 35s, that is 95 seconds, and the name of the user on the call.
        assertTrue(vikram.lastTalk!!, vikram.lastTalk!!.startsWith("Last talk ") && vikram.lastTalk!!.endsWith(" · 1m 35s · Asha Rao"))
        assertTrue(vikram.followUpOverdue)
        // Two calls, one connected, 95 seconds of talk.
        assertEquals("2 calls · 1 connected · 1m 35s talk", CallerLogic.statsLine(vikram.stats))

        val resolver = ChatResolver(ctx, api)
        // Without contact access a name is matched whole against the leads; a part of a name is no match.
        assertEquals(6, resolver.resolve(ChatTarget.Name(" neha gupta ")).lead?.id)
        assertEquals(ChatResolver.Result(null, null), resolver.resolve(ChatTarget.Name("Neha")))
        // With it, the phone book's numbers for that name are looked up first.
        shadowOf(ctx).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        // Every contacts query returns these two spellings of lead 6's number, which both
        // normalise to the same digits.
        provider(ContactsContract.AUTHORITY, arrayOf("+91 98123-45606"), arrayOf("098123 45606"))
        // The result pairs the lead with the normalised number.
        assertEquals(ChatResolver.Result(api.lookupNumber("+919812345606").lead, "+919812345606"), resolver.resolve(ChatTarget.Name("Neha")))
        // A number not in the leads is handed back for a new lead.
        assertEquals(ChatResolver.Result(null, "+919800077777"), resolver.resolve(ChatTarget.Number("+919800077777")))
    }
}
