/*
 * Forwards the latest fix of each location batch into the producer scope's channel, so updates can
 * be read as a flow.
 */
package com.syterex.app.ui.map

import android.location.Location
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.channels.ProducerScope

class LocationUpdateCallback(
    private val producerScope: ProducerScope<Location>,
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // trySend does not suspend, so a full or closed channel drops the fix instead of blocking
        // the callback.
        result.lastLocation?.let { producerScope.trySend(it) }
    }
}
