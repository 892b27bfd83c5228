/*
 * Builds the dropdown entries for one saved location inside a column. Which entries appear depends
 * on the location's own fields and on the showRegistry flag. Each click handler is an action
 * object wrapped in remember, so it is rebuilt only when its keys change. Every action receives
 * menuFor, the shared state that holds which location's menu is open.
 */
package com.syterex.app.ui.saved

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.model.Category
import com.syterex.app.util.Reservations

// Dropdown menu items for a saved location
@Composable
internal fun ColumnScope.SavedLocationMenuItems(
    location: SavedLocation,
    context: Context,
    vm: SavedListViewModel,
    onAddedToRoute: () -> Unit,
    menuFor: MutableState<Long?>,
    showRegistry: MutableState<Boolean>,
    reclassify: MutableState<SavedLocation?>
) {
    // Appears only when imageCredit is non-null; because it is disabled, its onClick clearing
    // menuFor does not run.
    location.imageCredit?.let { credit ->
        // The credit line is informational only
        DropdownMenuItem(
            text = { Text(credit) },
            onClick = { menuFor.value = null },
            enabled = false,
        )
    }
    // Omitted when websiteUrl is null; a new action is created only when context or url changes.
    location.websiteUrl?.let { url ->
        DropdownMenuItem(
            text = { Text("Visit website") },
            onClick = remember(context, url) { OpenWebsiteAction(context, url, menuFor) },
        )
    }
    // The reserve entry needs both the PARK category and a non-null portal returned by
    // Reservations.portalFor for the location's note.
    if (location.category == Category.PARK) {
        Reservations.portalFor(location.note)?.let { portal ->
            DropdownMenuItem(
                text = { Text("Reserve a spot") },
                onClick = remember(context, portal) { OpenPortalAction(context, portal, menuFor) },
            )
        }
    }
    // Shown in both showRegistry modes, unlike the entries below.
    DropdownMenuItem(
        text = { Text("Add to Location") },
        onClick = remember(location, context) { ShareLocationAction(location, context, menuFor) },
    )
    // Both branches offer Reclassify; true adds Add to route, while false adds Delete and Move to
    // Location Registry.
    when {
        showRegistry.value -> {
            DropdownMenuItem(
                text = { Text("Reclassify Location") },
                onClick = remember(location) { ReclassifyAction(location, menuFor, reclassify) },
            )
            DropdownMenuItem(
                text = { Text("Add to route") },
                onClick = remember(vm, location, onAddedToRoute) {
                    // Because onAddedToRoute is a remember key, a caller passing a fresh lambda on
                    // each recomposition causes this action to be rebuilt each time.
                    AddToRouteAction(vm, location, onAddedToRoute, menuFor)
                },
            )
        }
        else -> {
            DropdownMenuItem(
                text = { Text("Reclassify Location") },
                onClick = remember(location) { ReclassifyAction(location, menuFor, reclassify) },
            )
            DropdownMenuItem(
                text = { Text("Delete") },
                onClick = remember(vm, location) { DeleteLocationAction(vm, location, menuFor) },
            )
            DropdownMenuItem(
                text = { Text("Move to Location Registry") },
                onClick = remember(vm, location) { ShareToRegistryAction(vm, location, menuFor) },
            )
        }
    }
}
