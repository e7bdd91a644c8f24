package com.talvevia.app.ui

/**
 * Test tags for the states of the start screen.
 */
object StartTags {
    /**
     * UI tests find these states by these strings, so renaming a value breaks those lookups.
     */
    const val LOADING = "start_loading"
    const val PROBLEM = "start_problem"
    const val RETRY = "start_retry"
}
