/*
 * Emits one value to the collector: a guide trip built from the stored trip's name and points, or
 * null when the id is null, the trip is missing, or it has fewer than two points.
 */
package com.syterex.app.ui.map

import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.flow.FlowCollector

/** Load and prepare a saved-trip flow for preview and replay on the map. */
class GuideTripFlow(
    private val tripId: Long?,
    private val model: MapViewModel,
) {
    suspend fun run(collector: FlowCollector<MapViewModel.GuideTrip?>) {
        if (tripId == null) {
            // A null id still emits null rather than nothing, so collectors always receive a
            // value.
            collector.emit(null)
            return
        }
        val t = model.tripRepo.trip(tripId)
        val pts = model.tripRepo.points(tripId)
        val guide =
            if (t != null && pts.size >= 2) {
                MapViewModel.GuideTrip(
                    tripId = tripId,
                    name = t.name ?: "Saved trip",
                    coords = pts.map { LatLng(it.lat, it.lng) },
                )
            } else {
                null
            }
        collector.emit(guide)
    }
}
