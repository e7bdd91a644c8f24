/*
 * Defines every in-app destination. Screens without arguments are data objects, and screens that
 * need ids are data classes, so equal arguments compare equal and give the same saved-state key in
 * AppRoot.
 */
package com.talvevia.app

sealed interface Screen {
    data object Home : Screen
    data object Calendar : Screen
    data object Reminders : Screen
    data class NewProject(val first: Boolean = false) : Screen
    data class Setup(val projectId: Int) : Screen
    /** The lead-source picker for a workspace. */
    data class LeadSources(val projectId: Int, val fresh: Boolean = false) : Screen

    /** Column mapping for one connection. */
    data class MapColumns(val projectId: Int, val connectionId: Int) : Screen
    data class LeadView(val id: Int) : Screen
    data class AiChat(val threadId: Int? = null) : Screen
    data class ProjectSettings(val projectId: Int) : Screen
    data class ProjectLeads(val projectId: Int) : Screen
    data class Member(val userId: Int) : Screen
}
