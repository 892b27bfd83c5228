package com.syterex.app.ui.map

import com.google.android.gms.maps.model.LatLng
import com.syterex.app.data.remote.RouteComputation
import kotlinx.coroutines.flow.FlowCollector

/** Just the points of each route computation; a null computation yields an empty list. */
internal class RouteComputationPointsCollector(private val collector: FlowCollector<List<LatLng>>) : FlowCollector<RouteComputation?> {
    /**
     * One list per upstream value; a null becomes an empty list rather than being skipped.
     */
    override suspend fun emit(value: RouteComputation?) { collector.emit(value?.points ?: emptyList()) }
}
