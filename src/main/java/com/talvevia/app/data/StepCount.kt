package com.talvevia.app.data

// Number of items at one labeled step.
data class StepCount(
    val label: String,
    val color: String,
    val count: Int
)
