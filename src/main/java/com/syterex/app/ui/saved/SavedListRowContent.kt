package com.syterex.app.ui.saved

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

import com.syterex.app.data.local.SavedLocation

/**
 * Trailing controls for one saved location's row. menuFor holds at most one id, so at most one
 * row's menu is open at a time.
 */
internal class SavedListRowContent(
    private val vm: SavedListViewModel,
    private val location: SavedLocation,
    private val onAddedToRoute: () -> Unit,
    private val showRegistry: MutableState<Boolean>,
    private val menuFor: MutableState<Long?>,
    private val context: Context,
    private val reclassify: MutableState<SavedLocation?>,
) {
    @Composable
    fun Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
        // showRegistry picks the button: save to my places when the registry is shown, otherwise add
        // to the route.
        if (showRegistry.value) {
            TextButton(
                onClick = { saveToMyPlaces(vm, location) },
                content = saveButtonText,
            )
        } else {
            TextButton(
                onClick = { addToRoute(vm, location, onAddedToRoute) },
                content = addToRouteButtonText,
            )
        }
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { openMenuFor(location, menuFor) }, content = moreMenuIcon)
            // The menu is open only for the location whose id is stored in menuFor.
            val expanded = menuFor.value == location.id
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { dismissMenu(menuFor) },
                content = { SavedLocationMenuItems(location, context, vm, onAddedToRoute, menuFor, showRegistry, reclassify) },
            )
        }
    }
    }
}

/** A registry entry leaves the registry by being saved into my places under its category. */
private fun saveToMyPlaces(vm: SavedListViewModel, location: SavedLocation) {
    vm.addToMyPlaces(location)
}

private fun addToRoute(vm: SavedListViewModel, location: SavedLocation, onAddedToRoute: () -> Unit) {
    vm.addToRoute(location)
    onAddedToRoute()
}

/** Opening the row's menu closes any other; tapping the same row again closes it. */
private fun openMenuFor(location: SavedLocation, menuFor: MutableState<Long?>) {
    menuFor.value = if (menuFor.value == location.id) null else location.id
}

private fun dismissMenu(menuFor: MutableState<Long?>) {
    menuFor.value = null
}

private val saveButtonText: @Composable RowScope.() -> Unit = { Text("Save") }
private val addToRouteButtonText: @Composable RowScope.() -> Unit = { Text("Add to route") }
private val moreMenuIcon: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, contentDescription = "More") }
