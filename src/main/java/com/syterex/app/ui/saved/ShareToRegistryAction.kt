/*
 * Returns a handler that clears menuFor first, then passes the location to vm.shareToRegistry.
 */
package com.syterex.app.ui.saved

import androidx.compose.runtime.MutableState

import com.syterex.app.data.local.SavedLocation

internal fun ShareToRegistryAction(
    vm: SavedListViewModel,
    location: SavedLocation,
    menuFor: MutableState<Long?>,
): () -> Unit =
    {
        menuFor.value = null
        vm.shareToRegistry(location)
    }
