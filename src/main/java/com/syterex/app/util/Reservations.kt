package com.syterex.app.util

/** State-park reservation portals, found from the state named in an address or note. */
object Reservations {
    private class Portal(val state: String, val code: String, val url: String)

    private val portals = listOf(
        Portal("California", "CA", "https://www.reservecalifornia.com"),
        Portal("Oregon", "OR", "https://oregonstateparks.reserveamerica.com"),
        Portal("Washington", "WA", "https://washington.goingtocamp.com"),
        Portal("Utah", "UT", "https://utahstateparks.reserveamerica.com"),
        Portal("Texas", "TX", "https://texasstateparks.reserveamerica.com"),
        Portal("South Dakota", "SD", "https://campsd.com"),
    )

    /**
     * The portal for the first state found in [text], by full name ("Utah") or by its postal code
     * as a capitalised word ("Moab, UT 84532"); null when none is named.
     */
    fun portalFor(text: String?): String? {
        if (text.isNullOrBlank()) return null
        return portals.firstOrNull { p ->
            Regex("\\b${p.state}\\b", RegexOption.IGNORE_CASE).containsMatchIn(text) ||
                Regex("\\b${p.code}\\b").containsMatchIn(text)
        }?.url
    }
}
