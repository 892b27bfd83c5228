/*
 * Returns a handler that clears menuFor before asking vm to delete the given location.
 */
package com.syterex.app.ui.saved

import androidx.compose.runtime.MutableState

import com.syterex.app.data.local.SavedLocation

internal fun DeleteLocationAction(
    vm: SavedListViewModel,
    location: SavedLocation,
    menuFor: MutableState<Long?>,
): () -> Unit =
    {
        menuFor.value = null
        vm.delete(location)
    }
