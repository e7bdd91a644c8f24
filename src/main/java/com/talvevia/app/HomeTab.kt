/*
 * Enumerates five fixed tab entries, each paired with a label string identical to its name.
 */
package com.talvevia.app

enum class HomeTab(val label: String) { Projects("Projects"), Leads("Leads"), Today("Today"), Team("Team"), Settings("Settings") }
