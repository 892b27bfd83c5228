/*
 * Builds a click handler that clears menuFor, asks vm to add the location to the route, then calls
 * onAddedToRoute.
 */
package com.syterex.app.ui.saved

import androidx.compose.runtime.MutableState

import com.syterex.app.data.local.SavedLocation

internal fun AddToRouteAction(
    vm: SavedListViewModel,
    location: SavedLocation,
    onAddedToRoute: () -> Unit,
    menuFor: MutableState<Long?>,
): () -> Unit =
    {
        menuFor.value = null
        vm.addToRoute(location)
        onAddedToRoute()
    }
