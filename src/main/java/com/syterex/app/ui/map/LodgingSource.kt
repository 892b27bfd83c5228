package com.syterex.app.ui.map

/**
 * A lodging source, with its display label and an optional places search query.
 */
internal enum class LodgingSource(val label: String, val placesQuery: String?) {
    /**
     * The first three sources have no places query; RV reuses its label as the query.
     */
    MY_PLACES("My places", null),
    STATE_PARKS("State parks", null),
    FEDERAL("Federal camps", null),
    CAMPING("Camping", "campgrounds"),
    FREE_CAMPING("Free camping", "free dispersed camping"),
    RV("RV parks", "RV parks"),
    HOTELS("Hotels", "hotels"),
}
