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
        // showRegistry picks the button: remove from the registry when it is shown, otherwise add
        // to it.
        if (showRegistry.value) {
            TextButton(
                onClick = { removeFromRegistry(vm, location) },
                content = savedListLambda6,
            )
        } else {
            TextButton(
                onClick = { addToRegistry(vm, location, onAddedToRoute) },
                content = savedListLambda7,
            )
        }
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { openMenuFor(location, menuFor) }, content = savedListLambda8)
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
private fun removeFromRegistry(vm: SavedListViewModel, location: SavedLocation) {
    vm.addToMyPlaces(location)
}

private fun addToRegistry(vm: SavedListViewModel, location: SavedLocation, onAddedToRoute: () -> Unit) {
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

private val savedListLambda6: @Composable RowScope.() -> Unit = { Text("Save") }
private val savedListLambda7: @Composable RowScope.() -> Unit = { Text("Add to route") }
private val savedListLambda8: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, contentDescription = "More") }
