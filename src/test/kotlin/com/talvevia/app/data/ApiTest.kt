/*
 * Runs the app's Api under Robolectric against the server held by the Backend rule. The @Before
 * step signs in and stores the token in Prefs, so every test starts with an authenticated Api. The
 * tests check four things: lead listing and status filtering, how error bodies become
 * ApiException, how a chat stream becomes AiChatEvent callbacks, and how the OfflineStore answers
 * reads once the server has been stopped.
 */
package com.talvevia.app.data

import androidx.test.core.app.ApplicationProvider
import com.talvevia.app.Backend
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's own Api against the backend stand-in, at the address BuildConfig points it to. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiTest {
    @get:Rule
    val backend = Backend()
    private lateinit var prefs: Prefs
    private lateinit var api: Api

    @Before
    fun signIn() = runBlocking {
        prefs = Prefs(ApplicationProvider.getApplicationContext())
        api = Api(prefs)
        // Only the token is kept; later Api calls read it back through the same Prefs instance.
        prefs.token = api.login("owner@talvevia.test", "secret123").token
    }

    @Test
    fun signsInAndListsComputedLeads() = runBlocking {
        assertNotNull(prefs.token)
        val (all, total) = api.leads(LeadFilters(), "", 0)
        assertEquals(total, all.size)
        val (won, wonTotal) = api.leads(LeadFilters(statuses = setOf("won")), "", 0)
        // A status filter must narrow the list without emptying it, so with 20 leads in total,
        // wonTotal must fall between 1 and 19.
        assertTrue(wonTotal in 1 until total)
        assertTrue(won.all { it.status == "won" })
    }

    @Test
    fun errorBodyBecomesApiException() = runBlocking {
        try {
            api.login("owner@talvevia.test", "wrong")
            fail("wrong password accepted")
        } catch (e: ApiException) {
            assertEquals(401, e.status)
            assertEquals("invalid_credentials", e.code)
        }
        // A two-factor account answers with a challenge and no token.
        val r = api.login("2fa@talvevia.test", "secret123")
        assertNull(r.token)
        assertNotNull(r.challenge)
    }

    @Test
    fun chatStreamBecomesEvents() = runBlocking {
        val events = mutableListOf<AiChatEvent>()
        // Passing null as the thread starts a new chat, and the callback receives each event in
        // arrival order.
        api.aiChat("How many leads do I have?", null) { events += it }
        assertTrue(events.first() is AiChatEvent.Thread)
        assertTrue(events.any { it is AiChatEvent.Delta })
        assertTrue(events.last() is AiChatEvent.Done)
    }

    @Test
    fun savedCopyAnswersWhileServerIsDown() = runBlocking {
        // Reversing the bytes makes open undo seal, so the store can round-trip data without real
        // encryption.
        val flip = object : Sealer {
            override fun seal(plain: ByteArray) = plain.reversedArray()
            override fun open(sealed: ByteArray) = sealed.reversedArray()
        }
        api.offline = OfflineStore(File.createTempFile("offline", "").apply { delete(); mkdirs() }, flip)
        // The value starts at 0L, so null can only come from onNetwork having been called while
        // the server was up.
        var network: Long? = 0L
        api.onNetwork = { network = it }
        api.me()
        val names = api.projects().map { it.name }
        assertNull(network)
        backend.server.stop()
        // With the server stopped, projects() must come back from the copy saved by the earlier
        // online call.
        assertEquals(names, api.projects().map { it.name })
        assertTrue(network!! > 0)
        try {
            api.team()
            fail("no copy of the team is kept")
        } catch (e: ApiException) {
            assertTrue(e.offline)
        }
        // This restarts the server through the rule, since this test stopped it partway through.
        backend.before()
    }
}
