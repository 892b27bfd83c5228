package com.syterex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A stop on the planned route. */
@Entity(tableName = "route_stops")
data class RouteStop(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val seq: Int,
    val name: String,
    val lat: Double,
    val lng: Double,
    val savedLocationId: Long? = null,
    val visited: Boolean = false,
    /** Where they're staying that night near this stop. */
    val lodgingName: String? = null,
    val lodgingLat: Double? = null,
    val lodgingLng: Double? = null,
    val lodgingWebsite: String? = null,
    val lodgingPhone: String? = null,
    /** Nights at this destination. */
    val nights: Int = 1,
    /** Kind of stop; defaults to "stop". */
    val kind: String = "stop",
    /** Suggested visit duration in minutes. */
    val stayMinutes: Int = 0,
)
