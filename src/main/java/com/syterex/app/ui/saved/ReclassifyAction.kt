/*
 * Returns a handler that clears menuFor and stores location in reclassify, so composables reading
 * that state recompose with it.
 */
package com.syterex.app.ui.saved

import androidx.compose.runtime.MutableState

import com.syterex.app.data.local.SavedLocation

internal fun ReclassifyAction(
    location: SavedLocation,
    menuFor: MutableState<Long?>,
    reclassify: MutableState<SavedLocation?>,
): () -> Unit =
    {
        menuFor.value = null
        reclassify.value = location
    }
