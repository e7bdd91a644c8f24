/*
 * Drives AppViewModel directly under Robolectric, against the test backend that the Backend rule
 * starts before each test. Each test calls a view-model method whose work finishes asynchronously,
 * then polls with until, which idles the main looper so posted resumptions run, until the expected
 * state shows. The view model is lazy, so it is built inside a test body, after the rule has
 * started the server and reset the view-model factory.
 */
package com.talvevia.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules AppViewModel adds over Api, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppViewModelTest {
    @get:Rule
    val backend = Backend()
    private val vm by lazy { AppViewModel(ApplicationProvider.getApplicationContext()) }

    /**
     * Tries up to 300 times with a 50 ms sleep between tries, about 15 seconds in all. The main
     * looper is idled before each check, the helper returns at the first true check, and on a
     * timeout it fails naming what it waited for.
     */
    private fun until(what: String, done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    @Test
    fun twoFactorLoginSetsChallengeAndNoToken() {
        vm.login("2fa@talvevia.test", "secret123")
        until("challenge") { vm.twoFactorChallenge != null }
        assertNull(vm.token)
        assertNull(vm.prefs.token)
        // The code is read from the server's own data for that account, so the test needs no other
        // channel to learn it.
        vm.submitTwoFactor(backend.server.twoFactorCode("2fa@talvevia.test"))
        until("sign-in") { vm.me != null }
        assertNotNull(vm.prefs.token)
        assertNull(vm.twoFactorChallenge)
    }

    @Test
    fun deadSessionSignsOut() {
        vm.login("owner@talvevia.test", "secret123")
        until("sign-in") { vm.me != null }
        // A fresh stand-in knows no session: the next call answers 401.
        backend.restart()
        vm.retryOnline()
        until("sign-out") { vm.token == null }
        assertNull(vm.prefs.token)
        assertEquals("Your session has ended. Please sign in again.", vm.authError)
    }

    @Test
    fun stackPopsBackToHome() {
        vm.push(Screen.Calendar)
        vm.push(Screen.LeadView(3))
        // Pushing the screen already on top adds nothing, so the stack stays at three entries.
        vm.push(Screen.LeadView(3))
        assertEquals(listOf(Screen.Home, Screen.Calendar, Screen.LeadView(3)), vm.stack)
        // Two pops reach Home; the third leaves Home in place, so the root is never popped.
        repeat(3) { vm.pop() }
        assertEquals(listOf<Screen>(Screen.Home), vm.stack)
    }
}
