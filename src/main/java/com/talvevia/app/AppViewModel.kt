/*
 * Holds every screen's state as Compose state and turns every screen action into calls on Api,
 * with Prefs for the values kept between launches. A session starts in start: the token is stored,
 * account state is reset, then boot reads the account and signedIn begins the loads for projects,
 * team, stats, leads and Today. A few helpers fix how each call behaves. quiet drops failures
 * unless the session has died, busy raises a busy flag for the length of a call, and fail routes
 * an error to the toast or to sign-out. reset runs before each new sign-in and each workspace
 * switch, so screens never show data from the previous account.
 */
package com.talvevia.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.talvevia.app.data.AiCard
import com.talvevia.app.data.AiChatEvent
import com.talvevia.app.data.AiErrors
import com.talvevia.app.data.AiMessage
import com.talvevia.app.data.AiStatus
import com.talvevia.app.data.AiThread
import com.talvevia.app.data.Access
import com.talvevia.app.data.Api
import com.talvevia.app.data.ApiException
import com.talvevia.app.data.AuthResult
import com.talvevia.app.data.Bulk
import com.talvevia.app.data.CalendarData
import com.talvevia.app.data.CallEntry
import com.talvevia.app.data.CallOutcome
import com.talvevia.app.data.CapiQuick
import com.talvevia.app.data.CapiStatus
import com.talvevia.app.data.Connection
import com.talvevia.app.data.CustomColumn
import com.talvevia.app.data.Industry
import com.talvevia.app.data.Invitation
import com.talvevia.app.data.Invite
import com.talvevia.app.data.KeystoreSealer
import com.talvevia.app.data.Lead
import com.talvevia.app.data.LeadDetail
import com.talvevia.app.data.LeadFilters
import com.talvevia.app.data.LeadSource
import com.talvevia.app.data.Mapping
import com.talvevia.app.data.Me
import com.talvevia.app.data.MemberReport
import com.talvevia.app.data.MetaForm
import com.talvevia.app.data.MetaOverview
import com.talvevia.app.data.MetaPageForm
import com.talvevia.app.data.Note
import com.talvevia.app.data.OfflineStore
import com.talvevia.app.data.PhoneUtils
import com.talvevia.app.data.PlanItem
import com.talvevia.app.data.Prefs
import com.talvevia.app.data.Preview
import com.talvevia.app.data.Project
import com.talvevia.app.data.ProjectBrief
import com.talvevia.app.data.ProjectUsage
import com.talvevia.app.data.Reminder
import com.talvevia.app.data.SavedBrief
import com.talvevia.app.data.SheetFile
import com.talvevia.app.data.SheetLinks
import com.talvevia.app.data.SourcePicker
import com.talvevia.app.data.Stats
import com.talvevia.app.data.Status
import com.talvevia.app.data.Team
import com.talvevia.app.data.TimeChoice
import com.talvevia.app.data.TodayData
import com.talvevia.app.data.TodayPlan
import com.talvevia.app.data.User
import com.talvevia.app.data.Visit
import com.talvevia.app.data.VisitForm
import com.talvevia.app.data.VisitLogic
import com.talvevia.app.data.WaitingLead
import com.talvevia.app.data.Webhook
import com.talvevia.app.data.WhatsAppOptions
import com.talvevia.app.reminders.ReminderSync
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The app's state holder: every screen reads its state here and calls its actions, and it is the
 * one bridge from the screens to [Api]. State the screens read is Compose state.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Supplies the token and country code read at construction, and receives the push token,
     * project usage record and last in-app call written by this class.
     */
    val prefs = Prefs(app)

    // ── Network ─────────────────────────────────────────────────────────────
    var offline by mutableStateOf(false); private set
    /**
     * Filled by Api's network callback: the time the offline copy in use was saved, or null when
     * the server answered or when no copy was saved (-1).
     */
    var offlineSavedAt by mutableStateOf<Long?>(null); private set
    /** Answers come from the saved copy although the phone has a network: the server is too slow. */
    var slowNetwork by mutableStateOf(false); private set

    /**
     * The offline store is attached while Api is being built, before boot makes its first call.
     * The callback covers three cases. With at = null, all three network fields clear. With at =
     * -1, offline is true and offlineSavedAt stays null. With a positive time, both are set, and
     * slowNetwork is true only when ConnectivityManager reports an active network.
     */
    val api = Api(prefs).apply {
        offline = OfflineStore(File(app.filesDir, "offline"), KeystoreSealer())
        // null = the server answered; otherwise when the copy in use was saved (-1: none saved).
        onNetwork = { at ->
            this@AppViewModel.offline = at != null
            offlineSavedAt = at?.takeIf { it > 0 }
            slowNetwork = at != null && app.getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
        }
    }

    /**
     * Minutes east of UTC, recomputed on every read so a daylight-saving change is picked up. For
     * example, an offset of +05:30 is 19800 s / 60 = 330. It is sent with Today, brief, draft,
     * report and AI calls.
     */
    private val utcOffset get() = ZoneId.systemDefault().rules.getOffset(Instant.now()).totalSeconds / 60

    // ── Session and boot ────────────────────────────────────────────────────
    var token by mutableStateOf(prefs.token); private set
    /**
     * Null before boot succeeds and after sign-out. retryOnline uses this to choose between a full
     * boot and a refresh in place.
     */
    var me by mutableStateOf<Me?>(null); private set
    var booting by mutableStateOf(false); private set
    var bootError by mutableStateOf<String?>(null); private set
    /**
     * Non-null only while sign-in waits for a second-factor code. submitTwoFactor sends the code
     * together with this value.
     */
    var twoFactorChallenge by mutableStateOf<String?>(null); private set
    var showForgot by mutableStateOf(false); private set
    var authBusy by mutableStateOf(false); private set
    var authError by mutableStateOf<String?>(null); private set
    var authInfo by mutableStateOf<String?>(null); private set
    var prefillEmail by mutableStateOf(""); private set
    var industries by mutableStateOf<List<Industry>?>(null); private set
    var ai by mutableStateOf<AiStatus?>(null); private set
    /** Set by MainActivity: whether the automatic call log is running on this phone. */
    var autoCallLogActive: () -> Boolean = { false }

    /**
     * Without a loaded account, access falls back to Access.forRole with an empty role, so screens
     * can read it before boot ends.
     */
    val access: Access get() = me?.access ?: Access.forRole("")
    /**
     * Private Compose state behind countryCode. The setter writes both here and to prefs, so a
     * change recomposes the screens and is also stored.
     */
    private var cc by mutableStateOf(prefs.countryCode)
    var countryCode: String
        get() = cc
        set(v) { cc = v; prefs.countryCode = v }

    /**
     * Reads the account for the stored token, using the quick read. A rejected session goes
     * through fail, which signs out. Any other error is kept in bootError. booting is reset in
     * finally however the call ends, and CancellationException is rethrown so a cancelled scope
     * stays cancelled.
     */
    private fun boot() {
        booting = true
        bootError = null
        viewModelScope.launch {
            try {
                // The quick read answers from the saved account at once when the server is slow.
                signedIn(api.me(quick = true))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (e is ApiException && e.unauthorized) fail(e) else bootError = e.message
            } finally {
                booting = false
            }
        }
    }

    /**
     * Runs after each successful account read, both at boot and on a workspace change. runCatching
     * keeps a failure in the messaging library from stopping sign-in. Projects load inside one
     * quiet block because the onboarding check needs the loaded list. The remaining loads start
     * alongside it without waiting.
     */
    private fun signedIn(m: Me) {
        me = m
        ai = m.ai
        runCatching { FirebaseMessaging.getInstance().token.addOnSuccessListener { viewModelScope.launch { registerPushToken(it) } } }
        ReminderSync.requestSync(getApplication())
        // An owner with no project yet starts with the onboarding step.
        quiet { loadProjects(); if (projects.isEmpty() && m.user.isOwner) push(Screen.NewProject(first = true)) }
        loadTeam()
        refreshStats()
        refreshLeads()
        refreshToday(first = true)
    }

    /**
     * Lets Api try the network again, then runs the whole boot again, which also clears bootError.
     */
    fun retryBoot() {
        api.tryNetworkAgain()
        boot()
    }

    /** Report a failed call on the toast; a dead session signs out instead. */
    internal fun fail(e: Exception) {
        // The token check matters: once signed out, a late unauthorized error does not sign out
        // again and falls through to the toast instead.
        if (e is ApiException && e.unauthorized && token != null) {
            signOut(expired = true)
            authError = "Your session has ended. Please sign in again."
        } else message = e.message ?: "Something went wrong"
    }

    /** Refreshes are quiet: the offline banner tells of the network; only a dead session speaks, while signed in. */
    private fun quiet(block: suspend () -> Unit): Job = viewModelScope.launch {
        // Every error except a dead session is dropped, since the offline banner already reports
        // network trouble. The returned Job lets refreshLeads cancel a refresh and pullRefresh
        // join it.
        try { block() } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (e is ApiException && e.unauthorized && token != null) fail(e)
        }
    }

    /**
     * The flag goes true before the block and false in finally, so it drops again on failure or
     * cancellation.
     */
    private fun busy(set: (Boolean) -> Unit, block: suspend () -> Unit) = launch {
        set(true)
        try { block() } finally { set(false) }
    }

    // ── Auth ────────────────────────────────────────────────────────────────
    private fun auth(call: suspend () -> AuthResult) {
        // Shared by login, signup and two-factor. A challenge in the reply opens the code step,
        // and a token starts the session. A reply with neither is reported as an error.
        authBusy = true
        authError = null
        authInfo = null
        viewModelScope.launch {
            try {
                val r = call()
                when {
                    r.challenge != null -> twoFactorChallenge = r.challenge
                    r.token != null -> start(r.token)
                    else -> authError = "Something went wrong"
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                authError = e.message
            } finally {
                authBusy = false
            }
        }
    }

    /**
     * The order matters. The token is saved and the old account's state is reset before the token
     * state changes and boot runs, so screens never pair the new token with the old lists.
     */
    private fun start(t: String) {
        prefs.token = t
        twoFactorChallenge = null
        clearAuthMessages()
        showForgot = false
        reset()
        token = t
        boot()
    }

    /**
     * The email is kept so the form can show it again after an error or a round trip through
     * forgot-password.
     */
    fun login(email: String, password: String) {
        prefillEmail = email
        auth { api.login(email, password) }
    }

    fun signup(name: String, email: String, password: String, industry: String) {
        prefillEmail = email
        auth { api.signup(name, email, password, industry) }
    }

    fun submitTwoFactor(code: String) {
        // With no pending challenge there is nothing to answer, so the call does nothing.
        val c = twoFactorChallenge ?: return
        auth { api.twoFactor(c, code) }
    }

    fun cancelTwoFactor() {
        twoFactorChallenge = null
        clearAuthMessages()
    }

    fun clearAuthMessages() {
        authError = null
        authInfo = null
    }

    fun openForgot(email: String) {
        prefillEmail = email
        clearAuthMessages()
        showForgot = true
    }

    /**
     * withPassword marks a completed password reset. The info line then asks the user to sign in
     * with the new password.
     */
    fun closeForgot(email: String, withPassword: Boolean) {
        prefillEmail = email
        clearAuthMessages()
        if (withPassword) authInfo = "Password changed. Sign in with your new password."
        showForgot = false
    }

    /**
     * Unlike auth, only ApiException is caught and shown in authError. Other errors pass out of
     * the block, and authBusy still clears.
     */
    private fun authCall(block: suspend () -> Unit) = busy({ authBusy = it }) {
        authError = null
        try { block() } catch (e: ApiException) { authError = e.message }
    }

    /**
     * done receives the reply's resendAfter value, so the screen can hold back another request.
     */
    fun sendResetCode(email: String, done: (Int) -> Unit) = authCall { done(api.forgotPassword(email).resendAfter) }

    fun verifyResetCode(email: String, code: String, done: (String) -> Unit): Unit = verifyResetCode(done, email, code)

    /**
     * done runs only after the server has accepted the new password.
     */
    fun resetPassword(resetToken: String, password: String, done: () -> Unit) = authCall {
        api.resetPassword(resetToken, password)
        done()
    }

    /**
     * Fetched once and then kept. reset leaves industries alone, so the list survives sign-out.
     */
    fun loadIndustries() = quiet { if (industries == null) industries = api.industries() }

    /** Google sign-in and Google linking come back as talvevia://auth?token=… | ?error=… and talvevia://google. */
    fun handleDeepLink(uri: Uri) {
        // Links with any other scheme are ignored. For auth, a token starts the session; without
        // one, the error parameter or a default text shows on the sign-in form. For google, an
        // error goes to the toast; otherwise the account is reread so the link shows.
        if (uri.scheme != "talvevia") return
        val error = uri.getQueryParameter("error")
        when (uri.host) {
            "auth" -> uri.getQueryParameter("token")?.let(::start) ?: run { authError = error ?: "Google sign-in didn't finish" }
            "google" -> if (error != null) message = error else quiet {
                me = api.me()
                message = "Google account connected"
            }
        }
    }

    /** Sign out here at once; the server detach follows in the background. */
    fun signOut(expired: Boolean = false) {
        // The old push token is captured before prefs forget it, then handed to the background
        // detach. Local state, the offline copy and ReminderSync are all cleared before that call
        // starts, so the phone is signed out whatever the network does.
        val push = prefs.pushToken
        // Forgotten at once, so no reminder pass tells the server about this phone again while it is detached.
        prefs.pushToken = null
        token = null
        me = null
        reset()
        // Clears the saved offline answers, so the next account can't be served this one's copy.
        api.offline?.clear()
        ReminderSync.clear(getApplication())
        viewModelScope.launch { this@AppViewModel.signOut(push, expired) }
    }

    /** Drops what belongs to the account on screen, so the next one starts clean on Home. */
    private fun reset() {
        // Covers navigation, filters, lists, selections and the AI chat. The session fields token
        // and me are left to callers, which set them themselves.
        stack = listOf(Screen.Home); tab = HomeTab.Projects
        projectFilter = null; filters = LeadFilters(); query = ""; selected = emptySet()
        leads = emptyList(); totalLeads = 0; detail = null; today = null; stats = null; team = null
        projects = emptyList(); reminders = emptyList(); calendar = null; leadSources = null; meta = null
        // newAiChat also bumps aiGen, so a reply still streaming for the old account stops
        // writing.
        aiThreads = emptyList(); newAiChat()
    }

    // ── Navigation and shell ────────────────────────────────────────────────
    var stack by mutableStateOf<List<Screen>>(listOf(Screen.Home)); private set
    /**
     * The stack never runs empty: pop keeps the last entry, and every reset and push opener puts
     * Home back.
     */
    val screen: Screen get() = stack.last()
    var tab by mutableStateOf(HomeTab.Projects)
    /**
     * A single toast slot, so a later message replaces one that has not been dismissed yet.
     */
    var message by mutableStateOf<String?>(null)

    /**
     * The property setters of tab and message already compile to setTab and setMessage on the JVM.
     * The JvmName renames keep these functions from clashing with those setters.
     */
    @JvmName("changeTab")
    fun setTab(t: HomeTab) { tab = t }

    @JvmName("showMessage")
    fun setMessage(text: String) { message = text }

    /**
     * A screen equal to the one on top is not pushed again, so repeated taps don't stack copies.
     */
    fun push(s: Screen) { if (screen != s) stack = stack + s }

    /**
     * Back from the root does nothing, so Home always stays.
     */
    fun pop() { if (stack.size > 1) stack = stack.dropLast(1) }

    /**
     * Without an account, the whole boot runs. Otherwise the account, leads, stats and Today
     * refresh in place, and an open lead view reloads its detail too.
     */
    fun retryOnline() {
        api.tryNetworkAgain()
        if (me == null) return boot()
        quiet { me = api.me() }
        refreshLeads()
        refreshStats()
        refreshToday()
        (screen as? Screen.LeadView)?.let { loadDetail(it.id) }
    }

    /** Back from the dialer: without the automatic call log, ask how the call went. */
    fun returnedAfter(ms: Long) {
        // The pending lead is cleared first, so a later resume doesn't ask again. When the
        // automatic call log is running, no outcome sheet opens and the call is left to that log.
        val id = calledLead ?: return
        calledLead = null
        if (!autoCallLogActive()) callOutcomeFor = id
    }

    /**
     * Only offline state triggers a retry, so a normal resume costs no requests.
     */
    fun onAppResumed() { if (offline) retryOnline() }

    // ── Push openers ────────────────────────────────────────────────────────
    private fun inWorkspace(ws: Int?, then: () -> Unit) {
        // Push taps are ignored when signed out. A push for another workspace switches first and
        // runs then after the switch, which has already reset to Home. For the current workspace,
        // or none, then runs at once.
        if (token == null) return
        if (ws == null || me?.workspaceId == ws) then() else workspace(then) { api.switchWorkspace(ws) }
    }

    fun openLeadFromPush(leadId: Int, workspaceId: Int?) = inWorkspace(workspaceId) { openLead(leadId) }

    fun openMyLeadsFromPush(workspaceId: Int?) = inWorkspace(workspaceId) {
        // The stack is set to Home only, so the leads tab opens at the root whatever was open.
        stack = listOf(Screen.Home)
        tab = HomeTab.Leads
        applyFilters(LeadFilters(assignee = "me"))
    }

    fun openTodayFromPush(workspaceId: Int?) = inWorkspace(workspaceId) {
        stack = listOf(Screen.Home)
        tab = HomeTab.Today
    }

    // ── Projects ────────────────────────────────────────────────────────────
    var projects by mutableStateOf<List<Project>>(emptyList()); private set
    var stats by mutableStateOf<Stats?>(null); private set
    var team by mutableStateOf<Team?>(null); private set

    /**
     * Returns null for an id that is not in the loaded projects.
     */
    fun project(id: Int): Project? = projects.firstOrNull { it.id == id }
    fun projectOf(lead: Lead): Project? = lead.projectId?.let(::project)
    /**
     * Goes through knownLead, so it works only for a lead held in detail, the list or Today.
     */
    fun projectOf(leadId: Int): Project? = knownLead(leadId)?.let(::projectOf)

    internal suspend fun loadProjects() {
        // The server's list is ordered by ProjectUsage.sort, using the usage record decoded from
        // prefs and the current epoch second. used writes that record.
        projects = ProjectUsage.sort(api.projects(), ProjectUsage.decode(prefs.projectUsage), Instant.now().epochSecond)
    }

    fun refreshProjects() = quiet { loadProjects() }
    /**
     * Stats follow the current project filter; a null filter asks for all projects.
     */
    fun refreshStats() = quiet { stats = api.stats(projectFilter) }

    private fun used(projectId: Int) {
        // Decodes the stored record, adds a visit for the project at the current second, then
        // encodes and stores it again.
        prefs.projectUsage = ProjectUsage.encode(ProjectUsage.visit(ProjectUsage.decode(prefs.projectUsage), projectId, Instant.now().epochSecond))
    }

    /**
     * The project becomes the leads filter before its screen opens, so the list loads for that
     * project.
     */
    fun openProject(id: Int) {
        used(id)
        selectProject(id)
        push(Screen.ProjectLeads(id))
    }

    /**
     * Connections load in the background, so the settings screen opens at once.
     */
    fun openProjectSettings(id: Int) {
        used(id)
        push(Screen.ProjectSettings(id))
        quiet { loadConnections() }
    }

    fun openLeadSources(id: Int, fresh: Boolean = false) {
        // Sources and Meta load in two separate quiet jobs, so one failing leaves the other.
        push(Screen.LeadSources(id, fresh))
        quiet { leadSources = api.sources() }
        quiet { meta = api.meta() }
    }

    /**
     * Swaps in the server's copy by id and keeps list order. An id that isn't in the list adds
     * nothing.
     */
    private fun replace(p: Project) { projects = projects.map { if (it.id == p.id) p else it } }

    fun createProject(name: String, color: String, description: String, industry: String, done: (Project) -> Unit) = busy({ projectBusy = it }) {
        val p = api.createProject(name, color, description, industry)
        // The new project goes to the front without a reload, ahead of the usage order.
        projects = listOf(p) + projects
        done(p)
    }

    /**
     * Shared by every project create, edit, save and delete below.
     */
    var projectBusy by mutableStateOf(false); private set

    fun updateProject(id: Int, name: String, color: String, description: String, done: () -> Unit) = busy({ projectBusy = it }) {
        replace(api.updateProject(id, name, color, description)); done()
    }

    fun updateProjectBrief(id: Int, brief: ProjectBrief, done: () -> Unit) = busy({ projectBusy = it }) {
        replace(api.updateProjectBrief(id, brief)); done()
    }

    fun saveStatuses(projectId: Int, statuses: List<Status>, done: () -> Unit) = busy({ projectBusy = it }) {
        // The reply is not used. Projects are reloaded so the list reflects the saved statuses.
        api.saveStatuses(projectId, statuses); loadProjects(); done()
    }

    fun saveColumns(projectId: Int, columns: List<CustomColumn>, done: () -> Unit) = busy({ projectBusy = it }) {
        api.saveColumns(projectId, columns); loadProjects(); done()
    }

    fun saveRouting(projectId: Int, mode: String, userIds: Collection<Int>, slaMinutes: Int?, done: () -> Unit) = busy({ projectBusy = it }) {
        replace(api.saveRouting(projectId, mode, userIds, slaMinutes)); done()
    }

    fun deleteProject(id: Int) = busy({ projectBusy = it }) {
        api.deleteProject(id)
        projects = projects.filterNot { it.id == id }
        // && binds tighter than ||, so both the settings screen and the leads screen of that
        // project leave the stack, wherever they sit.
        stack = stack.filterNot { it is Screen.ProjectSettings && it.projectId == id || it is Screen.ProjectLeads && it.projectId == id }
    }

    /**
     * With rotate, the server issues a new webhook; without it, the current one is fetched.
     */
    fun webhook(projectId: Int, rotate: Boolean = false, done: (Webhook) -> Unit) = launch {
        done(if (rotate) api.rotateWebhook(projectId) else api.webhook(projectId))
    }

    // ── Leads list, filters and bulk ────────────────────────────────────────
    var leads by mutableStateOf<List<Lead>>(emptyList()); private set
    var totalLeads by mutableIntStateOf(0); private set
    var leadsLoading by mutableStateOf(false); private set
    var refreshing by mutableStateOf(false); private set
    var loadingMore by mutableStateOf(false); private set
    var loadMoreError by mutableStateOf<String?>(null); private set
    /**
     * True while the last page request failed. Both retries go through loadMore.
     */
    val loadMoreFailed: Boolean get() = loadMoreError != null
    var query by mutableStateOf(""); private set
    var filters by mutableStateOf(LeadFilters()); private set
    var projectFilter by mutableStateOf<Int?>(null); private set
    var selected by mutableStateOf<Set<Int>>(emptySet()); private set
    val selecting: Boolean get() = selected.isNotEmpty()
    var bulkBusy by mutableStateOf(false); private set
    var leadBusy by mutableStateOf(false); private set
    /**
     * The load in flight. Each new refresh cancels it, so only the latest view writes leads.
     */
    private var leadsJob: Job? = null
    /**
     * The filters, query and project triple that the current leads belong to. Only equality is
     * needed, so the type is Any?.
     */
    private var leadsView: Any? = null

    fun refreshLeads() {
        // Cancelling first means a fast run of keystrokes leaves only the last query's load
        // running.
        leadsJob?.cancel()
        leadsLoading = true
        // A refresh of the view shown reloads as many leads as were loaded; another view starts at page one.
        val view = Triple(filters, query, projectFilter)
        // Example: with the same view, 60 leads loaded and 45 leads now in total, min(60, 45) =
        // 45. Pages are then fetched from the current list size until 45 are in.
        val keep = if (view == leadsView) leads.size else 0
        leadsJob = quiet {
            try {
                var (list, total) = api.leads(filters, query, 0, projectFilter)
                // Each page starts at the current list size. An empty page breaks the loop, so a
                // shrinking result can't make it spin.
                while (list.size < minOf(keep, total)) list = list + api.leads(filters, query, list.size, projectFilter).first.ifEmpty { break }
                leads = list
                // The view is recorded only after a complete load, along with the total and the
                // cleared page error.
                leadsView = view
                totalLeads = total
                loadMoreError = null
            } finally {
                // A search typed meanwhile cancelled this load; its own load owns the spinner now.
                if (currentCoroutineContext().isActive) leadsLoading = false
            }
        }
    }

    fun pullRefresh() {
        refreshing = true
        refreshStats()
        refreshLeads()
        // This runs after refreshLeads has replaced leadsJob, so the join waits on this refresh's
        // load. Stats are not waited for.
        viewModelScope.launch { leadsJob?.join(); refreshing = false }
    }

    fun loadMore() {
        // Skips while a page is loading or once every lead is in.
        if (loadingMore || leads.size >= totalLeads) return
        loadingMore = true
        loadMoreError = null
        viewModelScope.launch {
            try {
                val (more, total) = api.leads(filters, query, leads.size, projectFilter)
                // The page starts at the current count. distinctBy removes leads that shifted into
                // this page after new ones arrived at the top.
                leads = (leads + more).distinctBy { it.id }
                totalLeads = total
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                loadMoreError = e.message ?: "Couldn't load more"
            } finally { loadingMore = false }
        }
    }

    fun loadMoreLeads() = loadMore()
    fun retryLoadMore() = loadMore()

    /**
     * Each keystroke reloads, and the earlier load is cancelled by refreshLeads.
     */
    fun updateQuery(q: String) {
        query = q
        refreshLeads()
    }

    fun applyFilters(f: LeadFilters) {
        filters = f
        // The selection is cleared because the selected ids may not appear in the new list.
        selected = emptySet()
        refreshLeads()
    }

    fun clearFilters() = applyFilters(LeadFilters())
    /**
     * A null key gives an empty set, which clears the status filter.
     */
    fun selectStatus(key: String?) = applyFilters(filters.copy(statuses = setOfNotNull(key)))
    /**
     * Choosing the active assignee again clears the assignee filter.
     */
    fun selectAssignee(a: String) = applyFilters(filters.copy(assignee = if (filters.assignee == a) null else a))

    fun selectProject(id: Int?) {
        projectFilter = id
        // Statuses are saved per project, so a status filter is cleared whenever the project
        // changes.
        filters = filters.copy(statuses = emptySet())
        refreshStats()
        applyFilters(filters)
    }

    fun startSelect(id: Int) { selected = selected + id }
    /**
     * Toggling goes through Bulk.toggle; startSelect only ever adds.
     */
    fun toggleSelect(id: Int) { selected = Bulk.toggle(selected, id) }
    fun toggleSelected(id: Int) = toggleSelect(id)
    fun clearSelection() { selected = emptySet() }
    /**
     * Only the leads loaded so far, not all totalLeads, are selected.
     */
    fun selectAllLoaded() { selected = leads.map { it.id }.toSet() }
    /**
     * Only loaded leads count, so a selected lead that isn't loaded adds no project.
     */
    fun selectedProjectIds(): Set<Int> = leads.filter { it.id in selected }.mapNotNull { it.projectId }.toSet()
    fun selectedProjects(): List<Project> = selectedProjectIds().let { ids -> projects.filter { it.id in ids } }

    /**
     * Sends the selected ids with the action. The reply's updated and skipped counts become the
     * toast through Bulk.resultMessage. The selection clears before done runs, then the leads and
     * stats reload.
     */
    private fun bulk(action: String, verb: String, assignedTo: Int? = null, status: String? = null, done: () -> Unit) = busy({ bulkBusy = it }) {
        val r = api.bulk(selected, action, assignedTo, status)
        message = Bulk.resultMessage(r.updated, r.skipped, verb)
        selected = emptySet()
        done()
        refreshLeads()
        refreshStats()
    }

    fun bulkAssign(user: User?, done: () -> Unit) = bulk("assign", "assigned", assignedTo = user?.id, done = done)
    fun bulkStatus(status: Status, done: () -> Unit) = bulk("status", "moved", status = status.key, done = done)
    fun bulkMoveStatus(status: Status, done: () -> Unit) = bulkStatus(status, done)
    fun bulkDelete(done: () -> Unit) = bulk("delete", "deleted", done = done)

    /** Puts a changed lead everywhere it shows. */
    private fun changed(l: Lead) {
        // The list copy is replaced by id. detail changes only when it shows the same lead;
        // otherwise it stays as it was.
        leads = leads.map { if (it.id == l.id) l else it }
        detail = detail?.takeIf { it.lead.id == l.id }?.copy(lead = l) ?: detail
    }

    /**
     * Sends only the fields in body and puts the returned lead everywhere it shows before done
     * runs.
     */
    private fun patch(leadId: Int, body: JSONObject, done: () -> Unit = {}) = busy({ leadBusy = it }) {
        changed(api.updateLead(leadId, body))
        done()
        refreshStats()
    }

    /**
     * A null assignee is sent as JSONObject.NULL, because JSONObject.put with a null value removes
     * the key instead of sending null.
     */
    fun reassignLead(leadId: Int, toId: Int?, done: () -> Unit) = patch(leadId, JSONObject().put("assigned_to", toId ?: JSONObject.NULL), done)
    fun moveLeadStatus(leadId: Int, key: String, done: () -> Unit) = patch(leadId, JSONObject().put("status", key), done)

    /** An appointment is a follow-up at [at], optionally with a move to [status]. */
    fun setLeadAppointment(leadId: Int, at: LocalDateTime, status: String?, done: () -> Unit) = busy({ leadBusy = it }) {
        // The local date-time becomes epoch seconds in the phone's zone. For example, 10:00 at
        // UTC+2 is 08:00 UTC. The reminder is saved before the status move, so a failed move still
        // leaves the appointment.
        api.addReminder(leadId, at.atZone(ZoneId.systemDefault()).toEpochSecond(), "Appointment")
        if (status != null) changed(api.updateLead(leadId, JSONObject().put("status", status)))
        done()
        refreshToday()
    }

    fun deleteLead(lead: Lead): Unit = deleteLead(lead.id) {}

    /**
     * The total is kept at zero or above, and the lead's view leaves the stack wherever it sits.
     */
    fun deleteLead(leadId: Int, done: () -> Unit) = busy({ leadBusy = it }) {
        api.deleteLead(leadId)
        leads = leads.filterNot { it.id == leadId }
        totalLeads = (totalLeads - 1).coerceAtLeast(0)
        stack = stack.filterNot { it == Screen.LeadView(leadId) }
        message = "Lead deleted"
        done()
        refreshStats()
    }

    fun createLead(
        projectId: Int?, name: String, phone: String, email: String, city: String,
        status: String?, custom: Map<Int, String>, done: () -> Unit,
    ) = busy({ leadBusy = it }) {
        // The new lead goes to the front and the total grows by one, with no reload of the list.
        val l = api.createLead(projectId, name, phone, email, city, status, custom, null, false)
        leads = listOf(l) + leads
        totalLeads++
        message = "Lead added"
        done()
        refreshStats()
    }

    fun updateLead(
        lead: Lead, projectId: Int?, name: String, phone: String, email: String, city: String,
        status: String?, custom: Map<Int, String>, done: () -> Unit,
    ) {
        // Custom values are keyed by column id turned to a string, since JSON object keys are
        // strings.
        val body = JSONObject().put("name", name).put("phone", phone).put("email", email).put("city", city)
            .put("custom", JSONObject(custom.mapKeys { it.key.toString() }))
        if (status != null) body.put("status", status)
        // project_id is sent only when the lead really moves, and status only when one is given.
        if (projectId != null && projectId != lead.projectId) body.put("project_id", projectId)
        patch(lead.id, body, done)
    }

    /**
     * Keeps the lead's project and status, and turns missing custom values into empty strings.
     */
    fun editLead(lead: Lead, name: String, phone: String, email: String, city: String, custom: Map<Int, String?>, done: () -> Unit) =
        updateLead(lead, lead.projectId, name, phone, email, city, null, custom.mapValues { it.value.orEmpty() }, done)

    // ── Lead detail ─────────────────────────────────────────────────────────
    var detail by mutableStateOf<LeadDetail?>(null); private set
    /** The lead id whose detail couldn't be had offline. */
    var detailOffline by mutableStateOf<Int?>(null); private set
    /**
     * Id of the lead whose call-outcome sheet is open, or null when none is.
     */
    var callOutcomeFor by mutableStateOf<Int?>(null); private set
    var callBusy by mutableStateOf(false); private set
    var visitBusy by mutableStateOf(false); private set
    /**
     * Set by callStarted and read once by returnedAfter, which clears it.
     */
    private var calledLead: Int? = null

    fun openLead(lead: Lead): Unit = openLead(lead.id)

    fun openLead(id: Int) {
        push(Screen.LeadView(id))
        loadDetail(id)
    }

    /**
     * Checks the open detail first, then the loaded list, then Today's plan and call-now entries.
     * It returns null if the lead is in none of them.
     */
    fun knownLead(id: Int): Lead? = detail?.lead?.takeIf { it.id == id } ?: leads.firstOrNull { it.id == id }
        ?: today?.plan?.firstOrNull { it.lead.id == id }?.lead ?: today?.callNow?.firstOrNull { it.lead.id == id }?.lead

    fun loadDetail(id: Int) {
        // detailOffline is cleared before each load. A lead with no offline copy records its id
        // there, and other errors go to fail.
        detailOffline = null
        viewModelScope.launch {
            try {
                detail = api.leadDetail(id)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (e is ApiException && e.offline) detailOffline = id else fail(e)
            }
        }
    }

    /**
     * Only reloads when that lead's detail is the one shown.
     */
    private suspend fun reloadDetail(leadId: Int) {
        if (detail?.lead?.id == leadId) detail = api.leadDetail(leadId)
    }

    fun callStarted(lead: Lead) {
        // prefs keep the lead id and the start time in milliseconds, while calledLead is what
        // returnedAfter reads.
        prefs.appCall = lead.id to System.currentTimeMillis()
        calledLead = lead.id
    }

    fun whatsappSent(lead: Lead, text: String? = null) = quiet {
        // A WhatsApp message is logged as a call with the WhatsApp outcome. The reply replaces
        // detail only when that lead is open.
        val d = api.logCall(lead.id, CallOutcome.WhatsApp, text.orEmpty())
        if (detail?.lead?.id == lead.id) detail = d
    }

    fun setStatus(lead: Lead, key: String) = moveLeadStatus(lead.id, key) {}
    fun assign(lead: Lead, userId: Int) = reassignLead(lead.id, userId) {}

    fun setReminderDone(r: Reminder, done: Boolean): Unit = setReminderDone(r.id, done)

    fun setReminderDone(id: Int, done: Boolean) = launch {
        api.setReminderDone(id, done)
        remindersChanged()
    }

    fun deleteReminder(r: Reminder): Unit = deleteReminder(r.id)

    fun deleteReminder(id: Int) = launch {
        api.deleteReminder(id)
        remindersChanged()
    }

    /**
     * After any reminder change, the open detail, the reminders list with the current done filter,
     * and Today reload, in that order.
     */
    private suspend fun remindersChanged() {
        detail?.let { reloadDetail(it.lead.id) }
        reminders = api.reminders(showDoneReminders)
        refreshToday()
    }

    fun addReminder(lead: Lead, atSec: Long, text: String, done: () -> Unit): Unit = addReminder(lead.id, atSec, text, done)

    /**
     * done runs after the detail reload and before Today is refreshed.
     */
    fun addReminder(leadId: Int, atSec: Long, text: String, done: () -> Unit = {}) = launch {
        api.addReminder(leadId, atSec, text)
        reloadDetail(leadId)
        done()
        refreshToday()
    }

    fun addNote(lead: Lead, text: String, followUpAt: Long?, done: () -> Unit): Unit = addNote(lead.id, text, false, followUpAt, done)

    fun addNote(leadId: Int, text: String, important: Boolean, followUpAt: Long? = null, done: () -> Unit) = launch {
        api.addNote(leadId, text, important)
        // The note is saved first. A follow-up reminder reuses the note text cut to 200
        // characters.
        if (followUpAt != null) api.addReminder(leadId, followUpAt, text.take(200))
        reloadDetail(leadId)
        done()
    }

    /**
     * The chosen time becomes epoch seconds in the phone's zone, the same way as in
     * setLeadAppointment.
     */
    fun addNoteWithFollowUp(lead: Lead, text: String, at: LocalDateTime, done: () -> Unit) =
        addNote(lead.id, text, false, at.atZone(ZoneId.systemDefault()).toEpochSecond(), done)

    fun addNoteWithFollowUp(leadId: Int, text: String, important: Boolean, at: Long, done: () -> Unit) = addNote(leadId, text, important, at, done)

    /** Notes can't be deleted on the server; the notes sheet's star button lands here and flips the star. */
    fun deleteNote(lead: Lead, note: Note) = setNoteImportant(lead.id, note, !note.important)

    fun setNoteImportant(leadId: Int, note: Note, important: Boolean) = launch {
        val n = api.setNoteImportant(note.id, important)
        // Only the changed note is swapped inside the open detail. A detail for another lead is
        // left alone.
        detail = detail?.takeIf { it.lead.id == leadId }?.let { d -> d.copy(notes = d.notes.map { if (it.id == n.id) n else it }) } ?: detail
    }

    fun openCallSheet(lead: Lead) { callOutcomeFor = lead.id }
    fun dismissCallSheet() { callOutcomeFor = null }

    /**
     * The reply holds the whole detail. Its lead also updates the list, and the outcome sheet
     * closes only after a successful call.
     */
    fun logCall(leadId: Int, outcome: CallOutcome, note: String, status: String?, remindAt: Long?) = busy({ callBusy = it }) {
        val d = api.logCall(leadId, outcome, note, status, remindAt)
        if (detail?.lead?.id == leadId) detail = d
        changed(d.lead)
        callOutcomeFor = null
        refreshToday()
    }

    fun updateCallNote(entry: CallEntry, text: String, done: () -> Unit) = busy({ callBusy = it }) {
        detail = api.updateCall(entry.id, text, null, null)
        done()
    }

    fun noteCall(entry: CallEntry, text: String, done: () -> Unit) = updateCallNote(entry, text, done)

    fun createVisit(lead: Lead, form: VisitForm, moveStatus: Boolean, done: () -> Unit) = planVisit(lead.id, form, moveStatus, done)

    /**
     * clashWith, when set, is added to the toast so the user sees what the new visit overlaps.
     */
    fun planVisit(leadId: Int, form: VisitForm, moveStatus: Boolean, done: () -> Unit) = busy({ visitBusy = it }) {
        val s = api.addVisit(leadId, form, moveStatus)
        changed(s.lead)
        reloadDetail(leadId)
        message = s.clashWith?.let { "Visit planned · clashes with $it" } ?: "Visit planned"
        done()
        refreshToday()
    }

    /** Edits a visit or records how it went; [patch] holds the visit fields to change. */
    fun updateVisit(visit: Visit, patch: JSONObject, done: () -> Unit = {}) = busy({ visitBusy = it }) {
        changed(api.updateVisit(visit.id, patch).lead)
        reloadDetail(visit.leadId)
        done()
        refreshToday()
        // The calendar reloads only if it has been opened, so this never triggers its first load.
        if (calendar != null) loadCalendar()
    }

    // ── AI brief and WhatsApp draft ─────────────────────────────────────────
    private var briefs by mutableStateOf<Map<Int, SavedBrief>>(emptyMap())
    /**
     * Briefs generated during this session are kept by lead id and take precedence over the brief
     * that came with the detail.
     */
    var briefBusy by mutableStateOf(false); private set
    private var draft by mutableStateOf<String?>(null)
    val whatsappDraft: String? get() = draft
    var draftBusy by mutableStateOf(false); private set
    var whatsappOptions by mutableStateOf<WhatsAppOptions?>(null); private set

    fun briefFor(detail: LeadDetail): SavedBrief? = briefs[detail.lead.id] ?: detail.aiBrief
    /**
     * With a brief already shown, the server is asked to refresh it; with none, it is asked for a
     * first one.
     */
    fun generateBrief(lead: Lead, brief: SavedBrief?) = loadBrief(lead.id, brief != null)

    fun loadBrief(leadId: Int, refresh: Boolean) = busy({ briefBusy = it }) {
        briefs = briefs + (leadId to api.leadBrief(leadId, utcOffset, refresh))
    }

    fun setWhatsappDraft(text: String?) { draft = text }

    fun draftWhatsapp(lead: Lead, lang: String, goal: String, purpose: String?): Unit = draftWhatsapp(lead.id, lang, goal, purpose)

    /**
     * The draft replaces any earlier draft; setWhatsappDraft(null) clears it.
     */
    fun draftWhatsapp(leadId: Int, lang: String, goal: String, purpose: String?) = busy({ draftBusy = it }) {
        draft = api.leadWhatsapp(leadId, lang, goal, utcOffset, purpose)
    }

    /**
     * Loaded quietly, so a failure leaves the previous options in place.
     */
    fun loadWhatsappOptions(leadId: Int) = quiet { whatsappOptions = api.whatsappOptions(leadId, utcOffset) }

    // ── Today, reminders and calendar ───────────────────────────────────────
    var today by mutableStateOf<TodayData?>(null); private set
    /**
     * Set after a plan item is completed and cleared by setNextFollowUp or dismissNextFollowUp.
     */
    var nextFollowUpFor by mutableStateOf<Lead?>(null); private set
    var reminders by mutableStateOf<List<Reminder>>(emptyList()); private set
    var showDoneReminders by mutableStateOf(false); private set
    var calendarMonth by mutableStateOf(YearMonth.now())
    var calendarDay by mutableStateOf(LocalDate.now())
    var calendar by mutableStateOf<CalendarData?>(null); private set

    /** The first load after sign-in lands on Today when the plan has follow-ups waiting. */
    fun refreshToday(first: Boolean = false) = quiet {
        // Only the first load after sign-in may switch the tab, so later refreshes never move the
        // user.
        val t = api.today(utcOffset)
        today = t
        if (first && TodayPlan.shouldOpenOnLaunch(t)) tab = HomeTab.Today
    }

    fun loadToday() = refreshToday()

    /**
     * An item without a reminder is not changed on the server, but its lead is still offered a
     * next follow-up.
     */
    fun completePlanItem(item: PlanItem) = launch {
        item.reminderId?.let { api.setReminderDone(it, true) }
        nextFollowUpFor = item.lead
        refreshToday()
    }

    fun moveFollowUp(item: PlanItem, t: TimeChoice) = launch {
        // Moves the item's reminder to the chosen time, or creates a new follow-up reminder when
        // the item has none.
        item.reminderId?.let { api.moveReminder(it, t.atSec) } ?: api.addReminder(item.lead.id, t.atSec, "Follow up")
        refreshToday()
    }

    /**
     * The prompt closes before the reminder is saved.
     */
    fun setNextFollowUp(target: Lead, t: TimeChoice) {
        nextFollowUpFor = null
        addReminder(target.id, t.atSec, "Follow up")
    }

    fun dismissNextFollowUp() { nextFollowUpFor = null }

    fun firstWaitingResponse(wl: WaitingLead) = openCallSheet(wl.lead)
    fun showSendMessage(lead: Lead) = openLead(lead)

    fun sendBid(lead: Lead, ctx: Context) {
        // Without a phone, nothing happens. The greeting uses the first word of the name, so a
        // name "A B" gives "Hi A, ".
        val url = lead.phone?.let { PhoneUtils.whatsappUrl(it, countryCode, "Hi ${lead.name.substringBefore(' ')}, ") } ?: return
        // The message is logged before the chat opens. runCatching keeps a missing handler for the
        // link from crashing.
        whatsappSent(lead)
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    fun loadReminders() = quiet { reminders = api.reminders(showDoneReminders) }

    fun toggleDoneReminders() {
        showDoneReminders = !showDoneReminders
        // The list empties first, so rows from the old filter don't show under the new one.
        reminders = emptyList()
        loadReminders()
    }

    fun onReminderTapped(r: Reminder) = openLead(r.leadId)

    fun syncNow() = quiet {
        val n = api.sync()
        if (n > 0) {
            // Example: n = 1 gives "1 new lead" and n = 3 gives "3 new leads". Leads reload only
            // when new ones arrived.
            message = "$n new lead${if (n == 1) "" else "s"}"
            refreshLeads()
        }
    }

    fun setMorningBrief(on: Boolean) = launch {
        val v = api.setMorningBrief(on)
        // Stores the value the server returns, not the one asked for.
        me = me?.copy(morningBrief = v)
    }

    /**
     * A negative delta moves back; the load runs for the month that results.
     */
    fun moveCalendar(delta: Int) {
        calendarMonth = calendarMonth.plusMonths(delta.toLong())
        loadCalendar()
    }

    fun loadCalendar() = quiet {
        val month = calendarMonth
        // The month's range is worked out in the phone's zone before asking for its visits.
        val (from, to) = VisitLogic.monthRange(month, ZoneId.systemDefault())
        // A slow answer for a month already left behind (quick taps) must not replace the one shown.
        api.calendar(from, to).let { if (month == calendarMonth) calendar = it }
    }

    // ── Google Sheets setup and mapping ─────────────────────────────────────
    private var connections by mutableStateOf<List<Connection>>(emptyList())
    /**
     * The project that the Sheets setup belongs to. initSetup restarts only when this changes, so
     * returning to the same setup keeps its picks.
     */
    private var setupProject: Int? = null
    var sheets by mutableStateOf<List<SheetFile>>(emptyList()); private set
    var selectedSheet by mutableStateOf<SheetFile?>(null); private set
    var tabs by mutableStateOf<List<String>>(emptyList()); private set
    var selectedTabs by mutableStateOf<List<String>>(emptyList()); private set
    var activeTab by mutableStateOf<String?>(null); private set
    /**
     * Previews and mappings are keyed by worksheet tab name.
     */
    private var previews by mutableStateOf<Map<String, Preview>>(emptyMap())
    private var mappings by mutableStateOf<Map<String, Mapping>>(emptyMap())
    var previewLoading by mutableStateOf(false); private set
    var notifyOn by mutableStateOf(true)
    var connecting by mutableStateOf(false); private set
    var connectedCount by mutableIntStateOf(0); private set
    var importedCount by mutableIntStateOf(0); private set
    var limitReached by mutableStateOf(false); private set

    val preview: Preview? get() = activeTab?.let { previews[it] }
    /**
     * False with no tab picked; otherwise true once every picked tab has a preview.
     */
    val sourcesReady: Boolean get() = selectedTabs.isNotEmpty() && selectedTabs.all { it in previews }
    val allMappingsValid: Boolean get() = SourcePicker.allValid(selectedTabs, mappings)

    /** The active worksheet's mapping. */
    var mapping: Mapping
        get() = mappingOf(activeTab.orEmpty())
        set(v) { activeTab?.let { mappings = mappings + (it to v) } }

    fun previewOf(tab: String): Preview? = previews[tab]
    /**
     * A tab without a mapping gets an empty one, never null.
     */
    fun mappingOf(tab: String): Mapping = mappings[tab] ?: Mapping(emptyMap(), emptySet())
    fun connection(id: Int): Connection? = connections.firstOrNull { it.id == id }
    /**
     * Tab names already connected from that spreadsheet, across every connection loaded.
     */
    fun connectedTabs(sheetId: String): Collection<String> = connections.filter { it.spreadsheetId == sheetId }.map { it.tab }

    internal suspend fun loadConnections() {
        connections = api.connections()
        // The sheet list is built from the existing connections, one entry per spreadsheet, under
        // its stored name.
        sheets = connections.distinctBy { it.spreadsheetId }.map { SheetFile(it.spreadsheetId, it.spreadsheetName) }
    }

    fun startSetup(projectId: Int) {
        restartSetup(projectId)
        push(Screen.Setup(projectId))
    }

    /**
     * Re-entering the setup for the same project keeps the current picks and mappings.
     */
    fun initSetup(projectId: Int) { if (setupProject != projectId) restartSetup(projectId) }

    /**
     * Clears every pick, preview and mapping, and turns notifyOn back on, before connections
     * reload.
     */
    fun restartSetup(projectId: Int) {
        setupProject = projectId
        selectedSheet = null
        tabs = emptyList()
        selectedTabs = emptyList()
        activeTab = null
        previews = emptyMap()
        mappings = emptyMap()
        notifyOn = true
        quiet { loadConnections() }
    }

    fun finishSetup() {
        setupProject = null
        // Every setup screen leaves the stack, and projects reload to pick up the new connections.
        stack = stack.filterNot { it is Screen.Setup }
        refreshProjects()
    }

    /**
     * Returns null, and does nothing, when the id is not among the known sheets.
     */
    fun pickSheet(id: String): Unit? = sheets.firstOrNull { it.id == id }?.let(::pickSheet)

    fun pickSheet(sheet: SheetFile) {
        // State is cleared at once so the previous sheet's tabs don't show while the info loads.
        selectedSheet = sheet
        tabs = emptyList()
        selectedTabs = emptyList()
        activeTab = null
        previews = emptyMap()
        mappings = emptyMap()
        launch {
            val info = api.sheetInfo(sheet.id)
            // The server's name replaces the one passed in. When the sheet came from a link, the
            // passed name is the id.
            selectedSheet = SheetFile(sheet.id, info.name)
            tabs = info.tabs
            // The default selection takes the already connected tabs into account, and the first
            // picked tab then loads its preview.
            selectedTabs = SourcePicker.defaultSelection(info.tabs, connectedTabs(sheet.id).toSet())
            selectedTabs.firstOrNull()?.let(::showTab)
        }
    }

    fun pickSheetFromLink(text: String) {
        // A link without a sheet id only shows a toast.
        val id = SheetLinks.extractId(text) ?: return setMessage("That doesn't look like a Google Sheets link")
        pickSheet(SheetFile(id, id))
    }

    fun toggleTab(tab: String) {
        // SourcePicker.toggle decides the new selection from all tabs and the tabs already
        // connected.
        selectedTabs = SourcePicker.toggle(selectedTabs, tabs, tab, connectedTabs(selectedSheet?.id.orEmpty()).toSet())
        // A newly picked tab becomes active and loads. Unpicking the active tab moves focus to the
        // first remaining tab, or to null.
        if (tab in selectedTabs) showTab(tab) else if (activeTab == tab) activeTab = selectedTabs.firstOrNull()
    }

    fun showTab(tab: String) {
        activeTab = tab
        // The tab becomes active even when no sheet is picked, but nothing is loaded then.
        val sheet = selectedSheet ?: return
        // Each tab's preview is fetched once.
        if (tab in previews) return
        busy({ previewLoading = it }) {
            val p = api.preview(sheet.id, tab, setupProject)
            previews = previews + (tab to p)
            // The suggested mapping, or an empty one, is used only when the tab has no mapping
            // yet, so user edits survive a reload.
            if (tab !in mappings) mappings = mappings + (tab to (p.suggested ?: Mapping(emptyMap(), emptySet())))
        }
    }

    fun connectSheet(done: () -> Unit) {
        // Without a setup project and a sheet, nothing is sent.
        val pid = setupProject ?: return
        val sheet = selectedSheet ?: return
        busy({ connecting = it }) {
            // Each picked tab is sent with its mapping. The counts and the limit flag are stored
            // before done runs, so the next screen can show them.
            val r = api.connect(pid, sheet.id, selectedTabs.map { it to mappingOf(it) }, notifyOn)
            connectedCount = r.connected
            importedCount = r.imported
            limitReached = r.limitReached
            done()
            loadConnections()
            loadProjects()
            refreshLeads()
        }
    }

    /** Opens the column mapping of an existing connection, with its sheet's preview. */
    fun openMapColumns(projectId: Int, connectionId: Int) {
        val c = connection(connectionId) ?: return
        activeTab = c.tab
        // The mapping is seeded from the saved connection before the screen opens, and the preview
        // loads after.
        mappings = mapOf(c.tab to c.mapping)
        previews = emptyMap()
        push(Screen.MapColumns(projectId, connectionId))
        busy({ previewLoading = it }) { previews = mapOf(c.tab to api.preview(c.spreadsheetId, c.tab, projectId)) }
    }

    fun saveMapping(connectionId: Int) = busy({ connecting = it }) {
        // Saves the active tab's mapping, which openMapColumns set, then leaves the screen.
        api.updateConnection(connectionId, mapping = mapping)
        loadConnections()
        message = "Columns saved"
        pop()
    }

    // ── Lead sources, Meta and CAPI ─────────────────────────────────────────
    var leadSources by mutableStateOf<List<LeadSource>?>(null); private set
    var sourceBusy by mutableStateOf(false); private set
    /**
     * The source whose detail is open. source sets it from what its block returns.
     */
    private var openedSource by mutableStateOf<LeadSource?>(null)
    val openSource: LeadSource? get() = openedSource
    private var facebookProject by mutableStateOf<Int?>(null)
    val facebookFor: Int? get() = facebookProject
    var meta by mutableStateOf<MetaOverview?>(null); private set
    var metaError by mutableStateOf<String?>(null); private set
    var metaPageForms by mutableStateOf<Pair<String, List<MetaPageForm>>?>(null); private set
    var metaPageFormsError by mutableStateOf<String?>(null); private set
    var metaBusy by mutableStateOf(false); private set
    var capi by mutableStateOf<Pair<Int, CapiStatus>?>(null); private set
    var capiNeeds by mutableStateOf<CapiQuick?>(null); private set
    var capiBusy by mutableStateOf(false); private set

    fun setOpenSource(s: LeadSource?) { openedSource = s }
    fun setFacebookFor(projectId: Int?) { facebookProject = projectId }

    private fun source(block: suspend () -> LeadSource?) = busy({ sourceBusy = it }) {
        // Sources load before and after the block. A null return from the block leaves
        // openedSource as the block left it.
        leadSources = api.sources()
        block()?.let { s -> openedSource = s }
        leadSources = api.sources()
    }

    fun addSource(projectId: Int, kind: String) = source { api.createSource(kind, projectId) }
    /**
     * The toast is set inside the block, so it shows only when the test call succeeds.
     */
    fun sendTestLead(src: LeadSource) = source { api.testSource(src.id).also { message = "Test lead sent" } }
    fun setSourceActive(src: LeadSource, active: Boolean) = source { api.updateSource(src.id, active = active) }

    fun removeSource(src: LeadSource) = source {
        api.deleteSource(src.id)
        openedSource = null
        null
    }

    /**
     * The Meta overview and the project's CAPI status load in parallel.
     */
    fun openFacebook(projectId: Int) {
        facebookProject = projectId
        loadMeta()
        quiet { capi = projectId to api.capi(projectId) }
    }

    /**
     * Errors are kept in metaError for the screen instead of going to the toast.
     */
    fun loadMeta() = viewModelScope.launch {
        metaError = null
        try { meta = api.meta() } catch (e: Exception) {
            if (e is CancellationException) throw e
            metaError = e.message
        }
    }

    fun connectFacebook(projectId: Int, open: (String) -> Unit) = launch { open(api.metaConnectUrl(projectId)) }

    /**
     * The page id is kept with the forms, so the screen can tell which page they belong to.
     */
    fun loadPageForms(pageId: String) = viewModelScope.launch {
        metaPageFormsError = null
        try { metaPageForms = pageId to api.metaPageForms(pageId) } catch (e: Exception) {
            if (e is CancellationException) throw e
            metaPageFormsError = e.message
        }
    }

    /**
     * Every Meta change reloads the overview afterwards, so counts and states stay current.
     */
    private fun metaCall(block: suspend () -> Unit) = busy({ metaBusy = it }) {
        block()
        meta = api.meta()
    }

    fun connectMetaForm(projectId: Int, pageId: String, form: MetaPageForm, importDays: Int, notify: Boolean) = metaCall {
        // The server suggests the mapping and the form is connected with it unchanged. The reply's
        // imported count fills the toast.
        val mapping = api.metaSuggestedMapping(form.formId, pageId, projectId)
        val (_, n) = api.metaConnectForm(projectId, pageId, form.formId, mapping, notify, importDays)
        message = "Form connected · $n lead${if (n == 1) "" else "s"} imported"
        // The page's forms reload so the newly connected form no longer shows as available.
        metaPageForms = pageId to api.metaPageForms(pageId)
    }

    fun syncMetaForm(f: MetaForm) = metaCall {
        val n = api.metaSyncForm(f.id).first
        message = "$n new lead${if (n == 1) "" else "s"}"
    }

    /**
     * Both the page's forms and the overview reload after the change.
     */
    fun setMetaFormActive(f: MetaForm, active: Boolean) = metaCall { api.metaUpdateForm(f.id, active = active); loadPageForms(f.pageId) }
    fun removeMetaForm(f: MetaForm) = metaCall { api.metaDeleteForm(f.id); loadPageForms(f.pageId) }

    fun capiTurnOn(projectId: Int, datasetId: String, datasetName: String?, create: Boolean, events: String, all: Boolean) = busy({ capiBusy = it }) {
        // An empty dataset id is sent as null.
        val q = api.capiQuick(projectId, datasetId.ifEmpty { null }, datasetName, create, all = all)
        capi = projectId to q.status
        // capiNeeds holds the reply only when it names something still needed; otherwise it is
        // null.
        capiNeeds = q.takeIf { it.needs != null }
    }

    fun capiCheck(projectId: Int) = busy({ capiBusy = it }) { capi = projectId to api.capiCheck(projectId) }

    fun capiSetEnabled(projectId: Int, on: Boolean) = busy({ capiBusy = it }) {
        // Reuses the status already held for this project; otherwise the status is fetched first.
        val s = capi?.takeIf { it.first == projectId }?.second ?: api.capi(projectId)
        capi = projectId to api.capiSetEnabled(projectId, s, on)
    }

    // ── AI assistant ────────────────────────────────────────────────────────
    var aiThreads by mutableStateOf<List<AiThread>>(emptyList()); private set
    /**
     * Null for a new conversation until the server's Thread event gives the id.
     */
    var aiThreadId by mutableStateOf<Int?>(null); private set
    var aiMessages by mutableStateOf<List<AiMessage>>(emptyList()); private set
    var aiSteps by mutableStateOf<List<String>>(emptyList()); private set
    /**
     * True while any reply is still streaming, and sendAi refuses new questions then.
     */
    val aiBusy: Boolean get() = aiMessages.any { it.streaming }
    /**
     * Ids of action cards with a call in flight; aiAction adds to it.
     */
    var aiBusyActions by mutableStateOf<Set<Int>>(emptySet())
    /** Bumped whenever the conversation on screen changes, so a superseded stream stops writing. */
    var aiGen = 0; private set
    /**
     * Counts down from 0, so local message ids are negative until the Done event swaps in the
     * server's id.
     */
    private var aiLocalId = 0

    fun openAi() {
        push(Screen.AiChat())
        quiet { aiThreads = api.aiThreads() }
        quiet { ai = api.aiStatus() }
    }

    fun newAiChat() {
        // Every reset of the conversation invalidates the running stream's generation.
        aiGen++
        aiThreadId = null
        aiMessages = emptyList()
        aiSteps = emptyList()
    }

    fun openAiThread(thread: AiThread) {
        // Called first so a stream for the old conversation stops, and the thread's messages then
        // load in the background.
        newAiChat()
        aiThreadId = thread.id
        launch { aiMessages = api.aiThread(thread.id).messages }
    }

    fun deleteAiThread(thread: AiThread) = launch {
        api.deleteAiThread(thread.id)
        aiThreads = aiThreads.filterNot { it.id == thread.id }
        if (aiThreadId == thread.id) newAiChat()
    }

    fun sendAi(text: String) {
        // Blank text is ignored, and so is any send while a reply is still streaming.
        if (text.isBlank() || aiBusy) return
        // Example: with aiLocalId at 0, gen is the bumped generation, q = -1 and r = -2.
        val gen = ++aiGen
        val q = --aiLocalId
        val r = --aiLocalId
        aiSteps = emptyList()
        // The question and an empty streaming reply show at once, before the server answers.
        aiMessages = aiMessages + AiMessage(q, AiMessage.USER, text.trim()) + AiMessage(r, AiMessage.ASSISTANT, "", streaming = true)
        viewModelScope.launch {
            try {
                api.aiChat(text.trim(), aiThreadId, utcOffset) { handleAiEvent(gen, q, r, it) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // A thrown error becomes an Error event, so it takes the same path as one sent by
                // the server.
                handleAiEvent(gen, q, r, AiChatEvent.Error(e.message ?: AiErrors.GENERIC, (e as? ApiException)?.code))
            }
        }
    }

    /** Sends a failed question again. */
    fun retryAi(question: AiMessage) {
        // The failed question is removed before it is sent again, so it doesn't show twice.
        aiMessages = aiMessages.filterNot { it.id == question.id }
        sendAi(question.content)
    }

    /**
     * Only the message with that id is changed, and list order is kept.
     */
    private fun updateAi(id: Int, f: (AiMessage) -> AiMessage) { aiMessages = aiMessages.map { if (it.id == id) f(it) else it } }

    internal fun onAiEvent(questionId: Int, replyId: Int, event: AiChatEvent) {
        when (event) {
            is AiChatEvent.Thread -> if (aiThreadId == null) {
                // Only the first Thread event of a new chat sets the id, and the thread list then
                // reloads.
                aiThreadId = event.threadId
                quiet { aiThreads = api.aiThreads() }
            }
            is AiChatEvent.Delta -> updateAi(replyId) { it.copy(content = it.content + event.text) }
            is AiChatEvent.Card -> updateAi(replyId) { it.copy(cards = it.cards + event.card) }
            is AiChatEvent.Step -> aiSteps = aiSteps + event.text
            is AiChatEvent.Done -> {
                // The server's message id replaces the local one when given, and streaming ends.
                updateAi(replyId) { it.copy(id = event.messageId ?: it.id, streaming = false) }
                aiSteps = emptyList()
                // The remaining count is kept when the event carries none.
                ai = ai?.copy(left = event.left ?: ai?.left)
            }
            is AiChatEvent.Error -> {
                // The failure shows on the question, which offers Retry when the code allows it.
                aiMessages = aiMessages.filterNot { it.id == replyId }
                // The empty reply is removed, and the question carries the error text and whether
                // it may be retried.
                updateAi(questionId) { it.copy(error = AiErrors.message(event.code, event.message), retryable = AiErrors.retryable(event.code)) }
                aiSteps = emptyList()
                if (AiErrors.changesStatus(event.code)) quiet { ai = api.aiStatus() }
            }
        }
    }

    /**
     * Replaces the card by id across every message.
     */
    internal fun replaceAiCard(card: AiCard.Action) {
        aiMessages = aiMessages.map { m -> m.copy(cards = m.cards.map { if (it is AiCard.Action && it.id == card.id) card else it }) }
    }

    private fun aiAction(card: AiCard.Action, call: suspend (Int) -> AiCard.Action) {
        // The card id is marked busy before the call, then the updated card replaces it and leads
        // and Today reload.
        aiBusyActions = aiBusyActions + card.id
        aiActionCall(card) {
            replaceAiCard(call(card.id))
            refreshLeads()
            refreshToday()
        }
    }

    fun confirmAiAction(card: AiCard.Action) = aiAction(card) { api.confirmAiAction(it).action }
    fun cancelAiAction(card: AiCard.Action) = aiAction(card) { api.cancelAiAction(it) }
    fun undoAiAction(card: AiCard.Action) = aiAction(card) { api.undoAiAction(it).action }

    fun rateAiAnswer(messageId: Int, up: Boolean, note: String = "", done: (() -> Unit)? = null) = launch {
        val vote = api.rateAiAnswer(messageId, if (up) "up" else "down", note)
        // The vote stored is the one the server returns.
        updateAi(messageId) { it.copy(feedback = vote) }
        done?.invoke()
    }

    // ── Team ────────────────────────────────────────────────────────────────
    var teamBusy by mutableStateOf(false); private set
    var memberReport by mutableStateOf<MemberReport?>(null); private set

    /**
     * Loaded quietly, so a failure keeps the team already shown.
     */
    fun loadTeam() = quiet { team = api.team() }

    private fun teamCall(done: () -> Unit = {}, block: suspend () -> Team) = busy({ teamBusy = it }) {
        team = block()
        // The team reply replaces the team, the account is reread in the background, and done
        // follows without waiting for that reread.
        quiet { me = api.me() }
        done()
    }

    fun invite(email: String, role: String, allProjects: Boolean, projectIds: Collection<Int>, done: () -> Unit) =
        teamCall(done) { api.invite(email, role, allProjects, projectIds) }

    fun updateInvite(invite: Invite, role: String, allProjects: Boolean, projectIds: Collection<Int>, done: () -> Unit) =
        teamCall(done) { api.updateInvite(invite.id, role, allProjects, projectIds) }

    /**
     * Cancelling an invite takes no done callback.
     */
    fun cancelInvite(invite: Invite) = teamCall { api.cancelInvite(invite.id) }

    fun updateMember(user: User, role: String, allProjects: Boolean, projectIds: Collection<Int>, done: () -> Unit) =
        teamCall(done) { api.updateMember(user.id, role, allProjects, projectIds) }

    fun removeMember(user: User, done: () -> Unit) = teamCall(done) { api.removeMember(user.id) }

    fun openMember(user: User) {
        // The old report is cleared first, so another member's numbers never show under this one.
        memberReport = null
        push(Screen.Member(user.id))
    }

    /** The member's report for [from]..[to] (epoch seconds). */
    fun loadMemberReport(userId: Int, from: Long, to: Long) = launch { memberReport = api.memberReport(userId, from, to, utcOffset) }

    // ── Settings and workspaces ─────────────────────────────────────────────
    var webSignIn by mutableStateOf<Api.WebSignIn?>(null); private set
    /**
     * Shared by workspace changes and account deletion.
     */
    var accountBusy by mutableStateOf(false); private set
    var accountError by mutableStateOf<String?>(null); private set

    /**
     * The industry changes locally only after the server accepts it.
     */
    fun setIndustry(key: String) = launch {
        api.setIndustry(key)
        me = me?.copy(industry = key)
    }

    /**
     * Holds the pending web sign-in request until answerWebSignIn.
     */
    fun scanWebSignIn(code: String) = launch { webSignIn = api.scanWebSignIn(code) }

    fun answerWebSignIn(approve: Boolean) {
        val w = webSignIn ?: return
        // The request is cleared before the reply is sent, so the prompt closes at once and can't
        // be answered twice.
        webSignIn = null
        launch {
            api.answerWebSignIn(w.qr, approve)
            message = if (approve) "Signed in on ${w.browser}" else "Sign-in declined"
        }
    }

    /** Any change of workspace starts the signed-in app afresh on Home. */
    private fun workspace(then: () -> Unit = {}, block: suspend () -> Me) = busy({ accountBusy = it }) {
        // reset runs before signedIn, and then runs last, once the new account's loads have been
        // started but not finished.
        val m = block()
        reset()
        signedIn(m)
        then()
    }

    fun switchWorkspace(id: Int) = workspace { api.switchWorkspace(id) }
    fun createWorkspace(name: String) = workspace { api.createWorkspace(name) }
    fun leaveWorkspace(id: Int) = workspace { api.leaveWorkspace(id) }
    fun acceptInvitation(inv: Invitation, code: String = "") = workspace { api.acceptInvitation(inv.id, code) }

    /**
     * The account is reread so the declined invitation drops off the list.
     */
    fun declineInvitation(inv: Invitation) = launch {
        api.declineInvitation(inv.id)
        me = api.me()
    }

    fun deleteAccount(password: String?) = busy({ accountBusy = it }) {
        accountError = null
        // The error is shown and then rethrown, so signOut is skipped when deletion fails.
        try { api.deleteAccount(password) } catch (e: ApiException) { accountError = e.message; throw e }
        signOut()
    }

    init {
        // Only a stored token boots at creation; without one, nothing loads until start.
        if (token != null) boot()
    }
}
