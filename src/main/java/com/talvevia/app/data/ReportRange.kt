package com.talvevia.app.data

/** The ranges the Reports tab offers, each backed by a [DatePreset]. */
enum class ReportRange(val label: String, val preset: DatePreset) {
  Today("Today", DatePreset.Today),
  Yesterday("Yesterday", DatePreset.Yesterday),
  Last7("7 days", DatePreset.Last7),
  Last30("30 days", DatePreset.Last30),
  ThisMonth("This month", DatePreset.ThisMonth),
  /**
   * Missing custom days fall back to today in ReportLogic.bounds.
   */
  Custom("Custom", DatePreset.Custom),
}
