/*
 * Saves a place at the given or current position, then pushes it to sync and logs an event; it
 * does nothing when neither position is known.
 */
package com.syterex.app.ui.map

import com.google.android.gms.maps.model.LatLng
import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.model.Category

/** Quick-save the given place, or the current location, with an optional note. */
class QuickSaveAction(
    private val at: LatLng?,
    private val model: MapViewModel,
    private val name: String,
    private val category: Category,
    private val note: String?,
) {
    suspend fun run() {
        val ll = at ?: model.currentLatLng() ?: return
        // A blank name such as "  " falls back to the category's label.
        val label = if (name.isBlank()) category.label else name
        val loc =
            SavedLocation(
                name = label,
                category = category,
                lat = ll.latitude,
                lng = ll.longitude,
                note = note,
            )
        val id = model.locationsRepo.save(loc)
        // The synced copy carries the id returned by save, because loc was built without setting
        // one.
        model.syncManager.syncPlaces(listOf(loc.copy(id = id))) // push-on-change
        model.syncManager.logEvent("quick_save", mapOf("category" to category.name))
    }
}
