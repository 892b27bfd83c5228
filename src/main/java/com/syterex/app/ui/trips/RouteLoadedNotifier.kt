/*
 * Runs the wrapped lambda when invoked; LoadRouteAction passes one to loadRoute.
 */
package com.syterex.app.ui.trips

class RouteLoadedNotifier(
    private val onRouteLoaded: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onRouteLoaded()
    }
}
