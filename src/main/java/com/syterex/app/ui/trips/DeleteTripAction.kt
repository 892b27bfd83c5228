/*
 * A no-argument callback that deletes its captured trip through the view model.
 */
package com.syterex.app.ui.trips

import com.syterex.app.data.local.Trip

internal class DeleteTripAction(
    private val model: TripsViewModel,
    private val trip: Trip,
) : () -> Unit {
    override fun invoke() {
        model.delete(trip)
    }
}
