/*
 * Holds optional from and to bounds in milliseconds, both null by default.
 */
package com.syterex.app.ui.trips

data class DateRange(
    val fromMillis: Long? = null,
    val toMillis: Long? = null
)
