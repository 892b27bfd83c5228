package com.syterex.app.ui.map

import com.syterex.app.data.remote.RouteComputation
import com.syterex.app.ui.map.MapViewModel.RouteWaypoints
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * flatMapLatest transform: each (waypoints, avoid) pair maps to its [routeComputationFlow]; a new
 * pair cancels the computation still running for the previous one.
 */
internal fun MapViewModel.routeComputationTransform(): suspend FlowCollector<RouteComputation?>.(Pair<RouteWaypoints, Boolean>) -> Unit = { (waypoints, avoid) ->
    emitAll(routeComputationFlow(waypoints, avoid))
}
