/*
 * Builds a handler with the same effect as ReclassifyAction: it clears menuFor, then sets
 * reclassify to the given location.
 */
package com.syterex.app.ui.saved

import androidx.compose.runtime.MutableState

import com.syterex.app.data.local.SavedLocation

internal fun ReclassifyFromMenuAction(
    location: SavedLocation,
    menuFor: MutableState<Long?>,
    reclassify: MutableState<SavedLocation?>,
): () -> Unit =
    {
        menuFor.value = null
        reclassify.value = location
    }
