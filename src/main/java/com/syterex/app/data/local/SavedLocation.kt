package com.syterex.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.syterex.app.data.model.Category

/** A place saved on the map. */
@Entity(tableName = "saved_locations")
data class SavedLocation(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val category: Category,
    val lat: Double,
    val lng: Double,
    val note: String? = null,
    val websiteUrl: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    /** where the row came from; "user" for places the user saved */
    val source: String = "user",
    // Image shown for the place and its credit line; null while none is set.
    val imageUrl: String? = null,
    val imageCredit: String? = null
)
