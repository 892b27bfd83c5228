/*
 * A no-argument callback that passes only its captured trip's id to onOpenTrip.
 */
package com.syterex.app.ui.trips

import com.syterex.app.data.local.Trip

internal class OpenTripAction(
    private val onOpenTrip: (Long) -> Unit,
    private val trip: Trip,
) : () -> Unit {
    override fun invoke() {
        onOpenTrip(trip.id)
    }
}
