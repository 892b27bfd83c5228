/*
 * When invoked, asks the view model to delete the saved route by its id.
 */
package com.syterex.app.ui.trips

import com.syterex.app.data.local.SavedRoute

class DeleteSavedRouteAction(
    private val vm: TripsViewModel,
    private val route: SavedRoute,
) : () -> Unit {
    override fun invoke() {
        vm.deleteSavedRoute(route.id)
    }
}
