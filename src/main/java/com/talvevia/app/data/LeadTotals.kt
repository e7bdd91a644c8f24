/*
 * Immutable bundle of four lead counts and an optional average response value.
 */
package com.talvevia.app.data

data class LeadTotals(
    val assigned: Int, val waiting: Int, val new: Int, val contacted: Int, val avgResponse: Long?,
)
