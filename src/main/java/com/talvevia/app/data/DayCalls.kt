/*
 * One day's call total and how many of them connected.
 */
package com.talvevia.app.data

data class DayCalls(val day: String, val calls: Int, val connected: Int)
