/*
 * Drives a fresh MainActivity through sign-in with the seeded owner's email and password. It then
 * waits for the bottom navigation's Projects entry, opens it and waits for both seeded project
 * names to appear.
 */
package com.talvevia.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as it starts: TalveViaApp and MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class StartTest {
    /**
     * Order 0 makes the Backend rule wrap the activity rule, so the backend is up before
     * MainActivity launches and makes its first requests.
     */
    @get:Rule(order = 0)
    val backend = Backend()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun signsInToHomeWithTheAccountsProjects() {
        app.onNodeWithText("Welcome back").assertIsDisplayed()
        app.onNodeWithTag("auth_email").performTextInput("owner@talvevia.test")
        app.onNodeWithTag("auth_password").performTextInput("secret123")
        app.onNodeWithTag("auth_submit").performScrollTo().performClick()
        // Sign-in is asynchronous and the Projects entry only appears once home replaces the form,
        // so this polls for up to 15 seconds.
        app.waitUntil(15_000) { app.onAllNodes(hasTestTag("nav_Projects")).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithTag("nav_Projects").performClick()
        for (name in listOf("Green Valley Villas", "Skyline Towers"))
            app.waitUntil(15_000) { app.onAllNodes(hasText(name)).fetchSemanticsNodes().isNotEmpty() }
    }
}
