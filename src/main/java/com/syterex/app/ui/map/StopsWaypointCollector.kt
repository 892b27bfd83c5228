package com.syterex.app.ui.map

import com.google.android.gms.maps.model.LatLng
import com.syterex.app.data.local.RouteStop
import com.syterex.app.ui.map.MapViewModel.RouteWaypoints
import kotlinx.coroutines.flow.FlowCollector

/** Maps each stop list to its route waypoints: every stop's coordinate, followed by its lodging
 * when both lodging coordinates are set. [RouteWaypoints.stopIndex] holds the stop row of each point.
 */
internal class StopsWaypointCollector(private val collector: FlowCollector<RouteWaypoints>) : FlowCollector<List<RouteStop>> {
    override suspend fun emit(value: List<RouteStop>) {
        val points = ArrayList<LatLng>()
        val stopIndex = ArrayList<Int>()
        // A lodging point shares its stop's row, so the loop index is what pairs points with stops.
        value.forEachIndexed { row, s ->
            points.add(LatLng(s.lat, s.lng)); stopIndex.add(row)
            // A stop with lodging coordinates adds the lodging as its own waypoint.
            val la = s.lodgingLat; val lo = s.lodgingLng
            // Example: stop A with lodging, then stop B, gives points [A, A lodging, B] and
            // stopIndex [0, 0, 1].
            if (la != null && lo != null) { points.add(LatLng(la, lo)); stopIndex.add(row) }
        }
        // Emits once per stop list, even an empty one, which yields empty waypoints.
        collector.emit(RouteWaypoints(points, stopIndex))
    }
}
