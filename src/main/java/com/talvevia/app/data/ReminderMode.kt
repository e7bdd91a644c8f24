/*
 * Names the two reminder modes a user can pick in their reminder settings.
 */
package com.talvevia.app.data

enum class ReminderMode { Normal, Ai }
