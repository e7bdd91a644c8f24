/*
 * Groups call counts by outcome, plus WhatsApp and talk totals, in one value.
 */
package com.talvevia.app.data

data class CallTotals(
    val calls: Int,
    val connected: Int,
    val noAnswer: Int,
    val busy: Int,
    val missed: Int,
    val other: Int,
    val whatsapp: Int,
    val talk: Int,
)
