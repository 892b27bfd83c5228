package com.syterex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One GPS breadcrumb during a recorded trip.
 */
@Entity(tableName = "trip_points")
data class TripPoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tripId: Long,
    val lat: Double,
    val lng: Double,
    val timestamp: Long,
    val speedMps: Float? = null,
)
