package com.talvevia.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A first start with no saved session opens the sign-in screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAtSignIn() {
        compose.onNodeWithText("Welcome back").assertIsDisplayed()
        compose.onNodeWithTag("auth_email").assertExists()
        compose.onNodeWithTag("auth_submit").assertExists()
    }
}
