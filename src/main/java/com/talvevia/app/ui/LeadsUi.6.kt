package com.talvevia.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.talvevia.app.data.Project

// State readers and writers used by the lead card, lead form sheet and leads pane.

private fun readLeadFormSheetText106(state: MutableState<String>): String = state.value

private fun readLeadFormSheetText109(state: MutableState<String>): String = state.value

private fun readLeadFormSheetText112(state: MutableState<String>): String = state.value

private fun readLeadFormSheetText115(state: MutableState<String>): String = state.value

private fun readLeadFormSheetFlag118(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning the value schedules recomposition of every scope that has read this flag.
 */
private fun writeLeadFormSheetFlag119(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Null is returned unchanged, so callers must handle the case where no project is set.
 */
private fun readLeadFormSheetProject121(state: MutableState<Project?>): Project? = state.value

private fun readLeadFormSheetText124(state: MutableState<String?>): String? = state.value

/**
 * Reading the value inside a composable subscribes that scope, so it recomposes whenever this
 * state changes.
 */
private fun readLeadCardColor19(state: State<Color>): Color = state.value

private fun readLeadCardDp20(state: State<Dp>): Dp = state.value

private fun readLeadCardFloat21(state: State<Float>): Float = state.value

private fun writeLeadsPaneText42(state: MutableState<String>, value: String) { state.value = value }

private fun readLeadsPaneFloat44(state: State<Float>): Float = state.value

private fun writeLeadFormSheetText107(state: MutableState<String>, value: String) { state.value = value }

private fun writeLeadFormSheetText110(state: MutableState<String>, value: String) { state.value = value }

private fun writeLeadFormSheetText113(state: MutableState<String>, value: String) { state.value = value }

private fun writeLeadFormSheetText116(state: MutableState<String>, value: String) { state.value = value }

private fun writeLeadFormSheetProject122(state: MutableState<Project?>, value: Project?) { state.value = value }

/**
 * Null is stored as given; it is not replaced with an empty string.
 */
private fun writeLeadFormSheetText125(state: MutableState<String?>, value: String?) { state.value = value }
