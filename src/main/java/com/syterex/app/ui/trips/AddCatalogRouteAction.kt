/*
 * Callable that, when invoked, hands its stored catalog route to the view model.
 */
package com.syterex.app.ui.trips

import com.syterex.app.data.remote.CatalogRoute

class AddCatalogRouteAction(
    private val vm: TripsViewModel,
    private val route: CatalogRoute,
) : () -> Unit {
    override fun invoke() {
        vm.addCatalogRoute(route)
    }
}
