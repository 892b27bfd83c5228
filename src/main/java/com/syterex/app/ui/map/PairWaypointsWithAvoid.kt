package com.syterex.app.ui.map

/** Pair the route waypoints with the avoid flag. */
class PairWaypointsWithAvoid {
    /**
     * Returns both inputs unchanged as a pair.
     */
    suspend operator fun invoke(
        w: MapViewModel.RouteWaypoints,
        avoid: Boolean,
    ): Pair<MapViewModel.RouteWaypoints, Boolean> = w to avoid
}
