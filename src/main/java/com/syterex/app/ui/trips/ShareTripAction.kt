/*
 * A no-argument callback that hands its whole captured trip to shareTrip.
 */
package com.syterex.app.ui.trips

import com.syterex.app.data.local.Trip

internal class ShareTripAction(
    private val shareTrip: (Trip) -> Unit,
    private val trip: Trip,
) : () -> Unit {
    override fun invoke() {
        shareTrip(trip)
    }
}
