package com.talvevia.app.data

/**
 * One platform call-log row: `number` is the RAW call-log number; `durationSec` the length the
 * dialler reports.
 */
data class PhoneCall(
    val number: String,
    val type: PhoneCallType,
    val durationSec: Int,
    val startedAtMs: Long,
)
