package com.syterex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A recorded or planned trip. */
@Entity(tableName = "trips")
data class Trip(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String? = null,
    val startedAt: Long,
    val endedAt: Long? = null,
    val activity: String? = null,
    val description: String? = null,
    // Trip-card cover image.
    val imageUrl: String? = null,
    // catalog adventure this trip was started from
    val catalogId: String? = null,
    // For a planned trip (activity == "planned"): its stops and plan state, JSON-encoded.
    val stopsJson: String? = null
)
