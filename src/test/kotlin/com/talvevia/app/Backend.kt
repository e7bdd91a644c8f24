package com.talvevia.app

import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.talvevia.app.data.Api
import com.talvevia.app.data.Prefs
import com.talvevia.stub.Db
import com.talvevia.stub.KeystoreStandIn
import com.talvevia.stub.StubServer
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The backend stand-in on the port of BuildConfig.API_BASE_URL, where the app looks for it, with
 * the keystore stand-in in place as a device has it. A restart is a fresh seed with no sessions.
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
        // A state write from an earlier test's leftover work can leave Compose's UI dispatcher waiting
        // on a message dropped with that test's looper, and no later change would reach a screen: run it.
        AndroidUiDispatcher.Main[ContinuationInterceptor]!!.let { d ->
            (d.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(d) as Runnable).run()
        }
        server = StubServer.start(port)
        KeystoreStandIn.install()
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

/** The node tagged [t], once it is shown. */
fun ComposeTestRule.tag(t: String): SemanticsNodeInteraction = onNodeWithTag(t, true).also { shows(androidx.compose.ui.test.hasTestTag(t)) }
