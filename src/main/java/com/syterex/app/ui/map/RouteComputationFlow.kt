package com.syterex.app.ui.map

import com.google.android.gms.maps.model.LatLng
import com.syterex.app.data.remote.RouteComputation
import com.syterex.app.ui.map.MapViewModel.RouteWaypoints
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Computed-route flow for the resolved [waypoints]: the bare waypoints first as a stop-marker
 * fallback, then the route from the current location (when known) through every waypoint. When the
 * whole route can't be computed, each consecutive pair is routed on its own and the legs are
 * stitched together; a leg that can't be routed becomes a straight segment. Leg totals are folded
 * back onto their stops with [RouteWaypoints.stopIndex].
 */
internal fun MapViewModel.routeComputationFlow(waypoints: RouteWaypoints, avoid: Boolean): Flow<RouteComputation?> = flow {
    emit(RouteComputation(waypoints.points, emptyList())) // stop-marker fallback first
    if (waypoints.points.isEmpty()) return@flow
    // Start the route at the current position when one is available.
    val origin = currentLatLng()
    val coords = listOfNotNull(origin) + waypoints.points
    // With no origin and a single waypoint there is nothing to route, so only the fallback stays.
    if (coords.size < 2) return@flow
    // More than 25 points skip the whole-route request and go straight to per-leg routing.
    val whole = if (coords.size > 25) null else routesApi.computeRoute(coords, avoid)
    val full = whole ?: run {
        val stitched = ArrayList<LatLng>()
        val legHours = ArrayList<Double>()
        val legMeters = ArrayList<Double>()
        var anyLegRouted = false
        // One leg per consecutive pair, so each leg list gets coords.size - 1 entries: origin plus
        // 3 stops gives 4 coords and 3 legs.
        for (i in 0 until coords.size - 1) {
            val leg = routesApi.computeRoute(listOf(coords[i], coords[i + 1]), avoid)
            // A leg with fewer than two points counts as unroutable.
            if (leg != null && leg.points.size >= 2) {
                anyLegRouted = true
                // Consecutive legs share their joining point; drop the duplicate.
                if (stitched.isNotEmpty()) stitched.removeAt(stitched.lastIndex)
                stitched.addAll(leg.points)
                legHours.add(leg.legHours.sum())
                legMeters.add(leg.legMeters.sum())
            } else {
                // Unroutable leg: a straight segment with no time or distance.
                if (stitched.isEmpty()) stitched.add(coords[i])
                stitched.add(coords[i + 1])
                legHours.add(0.0)
                legMeters.add(0.0)
            }
        }
        // If no leg routed, nothing is emitted after the fallback.
        if (anyLegRouted) RouteComputation(stitched, legHours, legMeters) else null
    }
    if (full != null) emit(foldLegsPerStop(full, waypoints.stopIndex, origin != null)) // sum leg totals per stop
}
