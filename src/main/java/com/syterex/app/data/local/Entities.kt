package com.syterex.app.data.local

/** Where the overnight stay is: the lodging if assigned, else the stop itself. */
val RouteStop.stayLat: Double get() = lodgingLat ?: lat
/**
 * Each coordinate falls back separately, so half-set lodging mixes the two sources.
 */
val RouteStop.stayLng: Double get() = lodgingLng ?: lng
