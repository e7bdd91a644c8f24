/*
 * Runs the sign-up, log-in, two-factor, reset, Google and sign-out flows through MainActivity
 * under Robolectric against the Backend rule. Each test checks both the screen and the backend's
 * data, such as sessions, users, workspaces and devices. Activities are started only through main,
 * which records them so settle can tear them down after each test, or partway through one. type,
 * submit and logIn fill the sign-in form by test tag. customTab and browse replay the browser leg
 * of Google sign-in by reading the URL the app opened and handing its redirect back to the
 * activity as a deep link.
 */
package com.talvevia.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.talvevia.app.data.Api
import com.talvevia.app.data.Prefs
import com.talvevia.app.push.PushService
import com.talvevia.app.reminders.ReminderSync
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The account jobs: sign up, log in, the two-factor step, password reset, Google, sign out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class AccountJobsTest {
    /**
     * Order 0 places the backend rule outside the compose rule.
     */
    @get:Rule(order = 0)
    val backend = Backend()

    /**
     * The empty rule launches no activity; tests call main themselves, so signedIn can store a
     * token before the app starts.
     */
    @get:Rule(order = 1)
    val ui = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val prefs by lazy { Prefs(ctx) }
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun settle() {
        // Failures while tearing down are ignored. The main looper is then idled three times so
        // posted work can finish before the next test or the next main.
        opened.onEach { runCatching { it.pause().stop().destroy() } }.clear()
        repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * setup runs create, start and resume before the test continues.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }
    /** Saves the account's session, as after an earlier sign-in on this phone. */
    private fun signedIn(email: String) { prefs.token = runBlocking { Api(prefs).login(email, "secret123").token } }
    /**
     * The field is cleared first so new text does not add onto old input.
     */
    private fun type(tag: String, text: String) = ui.tag(tag).run { performTextClearance(); performTextInput(text) }
    private fun submit() = ui.tag("auth_submit").performScrollTo().performClick()
    private fun logIn(email: String, password: String) { type("auth_email", email); type("auth_password", password); submit() }
    private fun home() = ui.shows(hasTestTag("nav_Projects"))
    /**
     * Session tokens whose user id matches that email's user; the !! fails the test if no such
     * user exists.
     */
    private fun sessionOf(email: String) = backend.db { sessions.filterValues { it == userByEmail(email)!!.getInt("id") }.keys }
    private fun openSettings(row: String) {
        // Navigation waits for the latest activity's AppViewModel to settle.
        ui.until { ViewModelProvider(opened.last().get())[AppViewModel::class.java].settled }
        ui.tag("nav_Settings").performClick()
        ui.tag("settings_main").performScrollToNode(hasTestTag(row))
        ui.tag(row).performClick()
    }

    /** The URL the app opened in a custom tab. */
    private fun customTab(): String {
        var url: Uri? = null
        // The data of the next started activity is the URL the app opened.
        ui.until { shadowOf(ctx).nextStartedActivity?.data?.also { url = it } != null }
        return url.toString()
    }

    /** Opens [url] as the browser does and hands the deep link it ends on back to the app. */
    private fun browse(main: ActivityController<MainActivity>, url: String) {
        // Redirects are off, so the Location of the first response, the deep link, is read rather
        // than followed; a missing header fails the test.
        val link = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(url).build()).execute().use { it.header("Location")!! }
        // newIntent delivers the link to the already running activity.
        main.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    @Test
    fun signUpAsksForTheIndustryThenStartsWithTheFirstProject() {
        val email = "nisha@talvevia.test"
        main()
        ui.tag("auth_switch").performClick()
        type("auth_name", "Nisha Verma"); type("auth_email", email)
        type("auth_password", "newpass123"); type("auth_confirm", "newpass123")
        ui.shows(hasText("Your industry"))
        submit()
        ui.shows(hasText("Pick your industry (or Other)"))
        // No user exists yet, because the industry step comes before the account is created.
        assertNull(backend.db { userByEmail(email) })

        ui.onNodeWithContentDescription("Choose industry", true).performClick()
        ui.onNodeWithText("Real estate").also { ui.shows(hasText("Real estate")) }.performClick()
        submit()
        ui.shows(hasText("Create your first project"))
        val ws = backend.db { userByEmail(email)!!.getInt("active_ws") }
        assertEquals("real_estate", backend.db { workspaces[ws]!!.getString("industry") })
        type("project_name", "Sea View")
        ui.tag("create_project").performClick()
        ui.shows(hasText("Sea View is ready"))
        assertEquals(listOf("Sea View"), backend.db { projects.values.filter { it.getInt("ws_id") == ws }.map { it.getString("name") } })
    }

    @Test
    fun logInRefusesAWrongPasswordThenTakesTheRightOne() {
        main()
        logIn("agent@talvevia.test", "secret124")
        ui.shows(hasText("Wrong email or password"))
        // A refused password leaves no session for the account.
        assertTrue(sessionOf("agent@talvevia.test").isEmpty())
        logIn("agent@talvevia.test", "secret123")
        home()
        // Exactly one session, equal to the token the app saved.
        assertEquals(setOf(prefs.token), sessionOf("agent@talvevia.test"))
    }

    @Test
    fun twoFactorStepTakesTheAuthenticatorCodeOrABackupCodeOnce() {
        val email = "2fa@talvevia.test"
        main(); logIn(email, "secret123")
        ui.tag("two_factor_code").performTextInput(backend.server.twoFactorCode(email))
        home()
        assertEquals(setOf(prefs.token), sessionOf(email))

        // Another sign-in, as on a second phone, with a backup code.
        settle(); prefs.token = null
        // With the token cleared, this sign-in acts as a second phone.
        main(); logIn(email, "secret123")
        ui.tag("two_factor_switch").performClick()
        ui.tag("two_factor_backup").performTextInput("ABCD 2345")
        ui.tag("two_factor_submit").performClick()
        home()
        // One session per sign-in, so two in all.
        assertEquals(2, sessionOf(email).size)
        // Only the other backup code remains, so the one used cannot work again.
        assertEquals("[\"wxyz-6789\"]", backend.db { userByEmail(email)!!.getJSONArray("backup").toString() })
    }

    @Test
    fun resetPasswordTakesTheMailedCodeAndTheNewPasswordSignsIn() {
        val email = "agent@talvevia.test"
        main()
        type("auth_email", email)
        ui.tag("auth_forgot").performClick()
        ui.tag("reset_send").performClick()
        ui.shows(hasText("Check your inbox"))
        val code = backend.server.lastResetCode(email)!!
        // The exact text of the mail must name the code the backend stored.
        assertEquals("$email: Your TalveVia password reset code is $code", backend.server.mails().last())
        ui.onNode(hasContentDescription("Verification code")).performTextInput(code)
        type("reset_password", "fresh-pass9"); type("reset_confirm", "fresh-pass9")
        ui.tag("reset_submit").performClick()
        ui.tag("reset_done").performClick()
        ui.shows(hasText("Password changed. Sign in with your new password."))
        logIn(email, "fresh-pass9")
        home()
        // The new password matches and the old one no longer does.
        assertEquals(listOf(true, false), backend.db { listOf("fresh-pass9", "secret123").map { checkPw(userByEmail(email)!!, it) } })
    }

    @Test
    fun googleSignInComesBackOnTheDeepLinkAndSendsATwoFactorAccountToItsCode() {
        val main = main()
        ui.tag("auth_google").performScrollTo().performClick()
        val start = customTab()
        assertEquals("${backend.server.baseUrl}/auth/google/start", start)
        // With the email query set to the two-factor account, the redirect ends in a refusal and
        // no session is created.
        browse(main, "$start?email=2fa@talvevia.test")
        ui.shows(hasText("This account uses 2-step sign-in. Log in with your email and password."))
        assertTrue(sessionOf("2fa@talvevia.test").isEmpty())

        ui.tag("auth_google").performScrollTo().performClick()
        // Without that query, the sign-in lands on the owner account.
        browse(main, customTab())
        home()
        assertEquals(setOf(prefs.token), sessionOf("owner@talvevia.test"))
        openSettings("sign_out")
        ui.shows(hasText("Welcome back"))
        ui.onNodeWithText("2-step sign-in", substring = true).assertDoesNotExist()   // the refusal is not left behind
    }

    @Test
    fun linkingGoogleFromSettingsConnectsTheAccount() {
        // The session is stored before the app starts, so it opens signed in.
        signedIn("agent@talvevia.test")
        val main = main()
        openSettings("google_connect")
        browse(main, customTab())
        ui.shows(hasText("Google account connected"))
        ui.shows(hasText("Google connected"))
        assertTrue(backend.db { userByEmail("agent@talvevia.test")!!.getBoolean("google") })
    }

    @Test
    fun signOutReturnsToTheSignInScreenAndDetachesThisPhone() {
        signedIn("owner@talvevia.test")
        val vm = ViewModelProvider(main().get())[AppViewModel::class.java]
        // A new push token must reach prefs before sign-out for the device check below to mean
        // anything.
        Robolectric.setupService(PushService::class.java).onNewToken("push-1")
        ui.until { prefs.pushToken == "push-1" }
        openSettings("sign_out")
        runBlocking { ReminderSync.sync(ctx) }   // a reminder pass (as sign-in asks for one) while the phone is being detached
        ui.shows(hasText("Welcome back"))
        ui.until { prefs.token == null && !vm.leadsLoading }   // the leaving Home's last load has its answer
        // Signing out removed this phone's device registration from the backend.
        assertTrue(backend.db { devices.values.none { it.optString("token") == "push-1" } })
        ui.onNodeWithText("sign in again", substring = true, ignoreCase = true).assertDoesNotExist()
    }
}
