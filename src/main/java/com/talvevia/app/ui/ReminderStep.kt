/*
 * Defines the reminder setup steps as enum constants, each holding a title, a one-line reason and
 * a button label. Declaration order fixes each constant's ordinal and the order in which the
 * entries are listed.
 */
package com.talvevia.app.ui

/** Onboarding steps for the reminder pipeline, each with what to do on tap. */
enum class ReminderStep(val title: String, val why: String, val action: String) {
    Notifications(
        "Notifications",
        "So a reminder can ring and show on the lock screen.", "Allow",
    ),
    ExactAlarms(
        "Alarms & reminders",
        "So it rings at the exact minute, even in battery saver.", "Allow",
    ),
    FullScreen(
        "Full-screen notifications",
        "So the reminder opens over the lock screen.", "Allow",
    ),
    VoiceInput(
        "Voice input",
        "So you can answer the AI voice: it listens through the Google app's voice typing.", "Get it",
    ),
    /**
     * This step concerns spoken output through text-to-speech, while VoiceInput concerns
     * listening, as their reason texts show.
     */
    Voice(
        "Voice for the chosen language",
        "Google Text-to-Speech needs this voice downloaded (works offline after).", "Download",
    ),
    Battery(
        "Battery optimisation",
        "Set TalveVia to “Don't optimise” so the phone doesn't stop its alarms.", "Open",
    );
}
