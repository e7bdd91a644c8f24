package com.talvevia.app.data

/** A labelled point in time, with a tag. */
data class TimeChoice(val label: String, val atSec: Long, val tag: String)
