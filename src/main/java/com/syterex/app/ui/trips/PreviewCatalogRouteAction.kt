/*
 * When invoked, asks the view model to preview the stored catalog route, passing onOpenTrip
 * wrapped in an OpenTripCallback.
 */
package com.syterex.app.ui.trips

import com.syterex.app.data.remote.CatalogRoute

class PreviewCatalogRouteAction(
    private val vm: TripsViewModel,
    private val route: CatalogRoute,
    private val onOpenTrip: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.previewCatalogRoute(route, OpenTripCallback(onOpenTrip))
    }
}
