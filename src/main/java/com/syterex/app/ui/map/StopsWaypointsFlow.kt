/*
 * Turns a flow of stop lists into a flow of route waypoints by wrapping each collector in
 * StopsWaypointCollector.
 */
package com.syterex.app.ui.map

import com.syterex.app.data.local.RouteStop
import com.syterex.app.ui.map.MapViewModel.RouteWaypoints
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** @see StopsWaypointCollector */
internal class StopsWaypointsFlow(private val source: Flow<List<RouteStop>>) : Flow<RouteWaypoints> {
    /**
     * Each collect call collects source anew, with a fresh wrapper.
     */
    override suspend fun collect(collector: FlowCollector<RouteWaypoints>) { source.collect(StopsWaypointCollector(collector)) }
}
