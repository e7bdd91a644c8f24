/*
 * Enumerates the settings pages, each paired with its title text.
 */
package com.talvevia.app.ui

enum class SettingsPage(val title: String) {
    Main("Settings"),
    Account("Account"),
    Calls("Calls"),
    Reminders("Reminders"),
    WhatsApp("WhatsApp"),
    Plan("Plan & usage"),
}
