/*
 * Callable that runs the wrapped lambda; BuildOutRouteAction passes one to buildOutRoute.
 */
package com.syterex.app.ui.trips

class RouteLoadedCallback(
    private val onRouteLoaded: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onRouteLoaded()
    }
}
