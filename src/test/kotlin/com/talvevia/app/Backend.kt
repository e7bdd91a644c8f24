package com.talvevia.app

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.talvevia.app.data.Api
import com.talvevia.app.data.Prefs
import com.talvevia.app.data.TodayPlan
import com.talvevia.stub.CodeScannerStandIn
import com.talvevia.stub.Db
import com.talvevia.stub.KeystoreStandIn
import com.talvevia.stub.StubServer
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The backend stand-in on the port of BuildConfig.API_BASE_URL, where the app looks for it, with
 * the keystore and code scanner stand-ins in place as a device has them. A restart is a fresh
 * seed with no sessions.
 * With [signedInAs], that seeded account's session is saved in Prefs, as after an earlier sign-in,
 * so the app starts signed in.
 */
class Backend(private val signedInAs: String? = null) : ExternalResource() {
    private val port = BuildConfig.API_BASE_URL.substringAfterLast(':').toInt()
    lateinit var server: StubServer.Running

    public override fun before() {
        // One Application per process on a phone; under Robolectric each test has its own, but the
        // view-model factory keeps the first one it saw (and its prefs): let it take this test's.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Compose's main-thread dispatcher posts one task at a time; one posted after the last test's
        // final idle (a state write from a call the stopped stand-in failed) was dropped with that
        // test's looper, and every later state change would wait on it: post it again.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(n: String) = AndroidUiDispatcher::class.java.getDeclaredField(n).apply { isAccessible = true }.get(main)
        if (field("scheduledTrampolineDispatch") == true) (field("handler") as Handler).post(field("dispatchCallback") as Runnable)
        server = StubServer.start(port)
        KeystoreStandIn.install()
        CodeScannerStandIn.install(server.baseUrl)
        signedInAs?.let { email ->
            val prefs = Prefs(ApplicationProvider.getApplicationContext())
            prefs.token = runBlocking { Api(prefs).login(email, "secret123").token }
        }
    }

    public override fun after() = server.stop()

    fun restart() {
        after()
        before()
    }

    /** Reads or changes the stand-in's data, as its request threads do, under its lock. */
    fun <T> db(f: Db.() -> T): T = synchronized(server.db) { server.db.f() }
}

/** Whether the loads that follow a sign-in are in: Today's, and the switch to its tab when it opens on launch. */
val AppViewModel.settled get() = today?.let { tab == HomeTab.Today || !TodayPlan.shouldOpenOnLaunch(it) } == true

/** Waits up to [ms], running the main thread's queue (where the app's coroutines resume), until [ok]. */
fun ComposeTestRule.until(ms: Long = 15_000, ok: () -> Boolean) = waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); ok() }

/** Waits until a node (merged or not) matches [m]; on a timeout, prints the screen's tree. */
fun ComposeTestRule.shows(m: SemanticsMatcher) = try {
    until { runCatching { onAllNodes(m, true).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false) }
} catch (e: Throwable) {
    println("Not shown: ${m.description}\n" + runCatching { onAllNodes(isRoot(), true).let { c ->
        c.fetchSemanticsNodes().indices.joinToString("\n") { c[it].printToString() } } }.getOrElse { it.toString() })
    throw e
}

/** Whether a node matching [m] shows a spinner: a loading button ignores taps. */
fun ComposeTestRule.loading(m: SemanticsMatcher) = onAllNodes(hasAnyAncestor(m) and hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()

/** The node tagged [t], once it is shown with no spinner. */
fun ComposeTestRule.tag(t: String): SemanticsNodeInteraction = onNodeWithTag(t, true).also { shows(hasTestTag(t)); until { !loading(hasTestTag(t)) } }
