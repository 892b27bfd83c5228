/*
 * Turns a flow of route computations into a flow of their point lists by wrapping each collector
 * in RouteComputationPointsCollector.
 */
package com.syterex.app.ui.map

import com.google.android.gms.maps.model.LatLng
import com.syterex.app.data.remote.RouteComputation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** @see RouteComputationPointsCollector */
internal class RouteComputationPointsFlow(private val source: Flow<RouteComputation?>) : Flow<List<LatLng>> {
    /**
     * Each collect call collects source anew, with a fresh wrapper.
     */
    override suspend fun collect(collector: FlowCollector<List<LatLng>>) { source.collect(RouteComputationPointsCollector(collector)) }
}
