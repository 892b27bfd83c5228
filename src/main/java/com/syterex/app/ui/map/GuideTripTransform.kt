package com.syterex.app.ui.map

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * flatMapLatest transform of the active guide trip id into its [guideTripFlow].
 */
internal fun MapViewModel.guideTripTransform(): suspend FlowCollector<MapViewModel.GuideTrip?>.(Long?) -> Unit = { tripId ->
    emitAll(guideTripFlow(tripId))
}
