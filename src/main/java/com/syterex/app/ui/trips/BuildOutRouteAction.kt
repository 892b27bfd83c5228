/*
 * When invoked, asks the view model to build out the stored catalog route, passing onRouteLoaded
 * wrapped in a RouteLoadedCallback.
 */
package com.syterex.app.ui.trips

import com.syterex.app.data.remote.CatalogRoute

class BuildOutRouteAction(
    private val vm: TripsViewModel,
    private val route: CatalogRoute,
    private val onRouteLoaded: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.buildOutRoute(route, RouteLoadedCallback(onRouteLoaded))
    }
}
