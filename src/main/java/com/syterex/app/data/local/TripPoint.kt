package com.syterex.app.data.local

/**
 * One GPS breadcrumb during a recorded trip.
 */
data class TripPoint(
    val id: Long = 0,
    val tripId: Long,
    val lat: Double,
    val lng: Double,
    val timestamp: Long,
    val speedMps: Float? = null,
)
