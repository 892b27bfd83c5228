package com.syterex.app.ui.map

import com.syterex.app.ui.map.MapViewModel.RouteWaypoints
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * flatMapLatest transform: each (waypoints, avoid) pair maps to its [routeComputationFlow]; a new
 * pair cancels the computation still running for the previous one.
 */
internal fun MapViewModel.routeComputationTransform(): suspend FlowCollector<Any?>.(Any?) -> Unit = {
    val wa = it as Pair<*, *>
    val waypoints = wa.first as RouteWaypoints
    val avoid = wa.second as Boolean
    emitAll(routeComputationFlow(waypoints, avoid))
}
