/*
 * Holds one team member row for reports; a null lastLoginAt is shown as never signed in.
 */
package com.talvevia.app.data

data class ReportMember(
    val id: Int,
    val name: String,
    val email: String,
    val role: String,
    val joinedAt: Long,
    val lastLoginAt: Long?,
)
