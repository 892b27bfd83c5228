package com.syterex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Photo or video taken during a trip, with the position and time it was taken.
 */
@Entity(tableName = "trip_media")
data class TripMedia(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tripId: Long,
    val filePath: String, // path to the media file
    val isVideo: Boolean = false,
    val lat: Double,
    val lng: Double,
    val timestamp: Long, // epoch millis
    val description: String? = null, // optional note
    val durationMs: Long? = null // video length
)
