/*
 * Pairs a day number with a list of stop indices; equality compares both.
 */
package com.syterex.app.ui.map

internal data class DayGroup(val dayNumber: Int, val stopIndices: List<Int>)
