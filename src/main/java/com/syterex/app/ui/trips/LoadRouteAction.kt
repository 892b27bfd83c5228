/*
 * When invoked, asks the view model to load the saved route by id, passing onRouteLoaded wrapped
 * in a RouteLoadedNotifier.
 */
package com.syterex.app.ui.trips

import com.syterex.app.data.local.SavedRoute

class LoadRouteAction(
    private val vm: TripsViewModel,
    private val route: SavedRoute,
    private val onRouteLoaded: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.loadRoute(route.id, RouteLoadedNotifier(onRouteLoaded))
    }
}
