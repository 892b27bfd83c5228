/*
 * Process-wide holder of the recording's trip id and paused flag, exposed as StateFlows that the
 * service and map observe.
 */
package com.syterex.app.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The running recording, shared between [TripRecordingService] and the map. */
object RecordingState {
    private val _activeTripId = MutableStateFlow<Long?>(null)
    /** Id of the trip being recorded; null when nothing records. */
    val activeTripId: StateFlow<Long?> = _activeTripId.asStateFlow()

    private val _paused = MutableStateFlow(false)
    val pausedFlow: StateFlow<Boolean> = _paused.asStateFlow()
    var paused: Boolean
        get() = _paused.value
        set(value) { _paused.value = value }

    /** A recording that ends is no longer paused. */
    fun set(id: Long?) {
        _activeTripId.value = id
        // Paused is cleared only when the id becomes null. Starting a new id keeps the current
        // flag.
        if (id == null) paused = false
    }
}
