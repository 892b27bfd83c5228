package com.syterex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A saved route — the ordered stops, JSON-encoded. */
@Entity(tableName = "saved_routes")
data class SavedRoute(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val stopsJson: String,
    val createdAt: Long = System.currentTimeMillis()
)
