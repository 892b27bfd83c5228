/*
 * Callable that forwards each trip id it receives, unchanged, to the wrapped onOpenTrip lambda.
 */
package com.syterex.app.ui.trips

class OpenTripCallback(
    private val onOpenTrip: (Long) -> Unit,
) : (Long) -> Unit {
    override fun invoke(tripId: Long) {
        onOpenTrip(tripId)
    }
}
