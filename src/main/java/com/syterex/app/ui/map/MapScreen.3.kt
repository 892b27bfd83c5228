package com.syterex.app.ui.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.syterex.app.data.local.RouteStop
import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.model.Category
import com.syterex.app.data.remote.PlaceResult
import com.syterex.app.ui.copilot.CopilotViewModel
import com.syterex.app.ui.color
import com.syterex.app.ui.icon
import com.syterex.app.util.GeoUtils
import com.syterex.app.util.MapsHandoff
import kotlin.text.Regex
import kotlin.text.RegexOption

private fun launchDriveHandoff(context: Context, stopsState: State<List<RouteStop>>) {
    // Reads the stop list when called, so the handoff uses the current route.
    MapsHandoff.launchDrive(context, stopsState.value)
}

// Keywords that mark a search as a request for the copilot rather than a plain place lookup.
private val COPILOT_INTENT = Regex(
    "\\b(route|take me|drive|go to|going to|build|plan|find (me|a|us)|stay|camp|camping|" +
        "scenic|through|tonight|hotel|recommend|suggest|add|remove|clear|" +
        "night|hours?|best|near me)\\b",
    RegexOption.IGNORE_CASE
)

private fun MapViewModel.onLodgingRequest(
    stop: RouteStop,
    showItinerary: MutableState<Boolean>,
    lodgingForStop: MutableState<RouteStop?>
) {
    // Hide the itinerary and call clearLodging before marking the stop pending, so onPlacePicked
    // applies the next pick to this stop.
    showItinerary.value = false
    clearLodging()
    lodgingForStop.value = stop
}

private fun CopilotViewModel.onSightseeingRequest(
    stop: RouteStop,
    index: Int,
    stops: State<List<RouteStop>>,
    showItinerary: MutableState<Boolean>
) {
    showItinerary.value = false
    // The first stop has no earlier stop, so its leg starts at the user's position; any other
    // index needs the previous stop in the list.
    val from = if (index == 0) "my current location" else stops.value[index - 1].name
    send(
        "Suggest sightseeing stops along the drive from $from to ${stop.name}. " +
            "Only places ON that corridor with small detours — nothing behind me, nothing that backtracks. " +
            "Show options on the map, add nothing until I pick."
    )
}

private fun MapViewModel.onClearRoute(showItinerary: MutableState<Boolean>) {
    showItinerary.value = false
    clearRoute()
}

// Picks lodging for the pending stop if there is one, otherwise adds the place to the route.
private fun CopilotViewModel.onPlacePicked(
    result: PlaceResult,
    viewModel: MapViewModel,
    lodgingForStop: MutableState<RouteStop?>
) {
    // A pending lodging stop takes priority over adding the place to the route.
    val pendingStop = lodgingForStop.value
    if (pendingStop != null) {
        viewModel.setLodgingFor(pendingStop, result)
        // Reset after use so the next pick goes to the route again.
        lodgingForStop.value = null
    } else {
        addToRoute(result)
    }
}

private fun MapViewModel.onQuickSave(
    name: String,
    category: Category,
    note: String?,
    quickSaveAt: MutableState<LatLng>,
    showQuickSave: MutableState<Boolean>
) {
    // The position is read at save time, so a later move of the marker is included.
    quickSave(name, category, quickSaveAt.value, note)
    showQuickSave.value = false
}

// ── List row for search results (tap to focus on map, + to add to trip) ──

@Composable
private fun SearchResultRow(
    location: SavedLocation,
    distanceMeters: Double,
    onFocus: () -> Unit,
    onAdd: () -> Unit
) {
    ListItem(
        headlineContent = { Text(location.name) },
        supportingContent = {
            Text(location.category.label + " · " + GeoUtils.formatDistance(distanceMeters))
        },
        leadingContent = {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(location.category.color.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = location.category.icon,
                    contentDescription = location.category.label,
                    modifier = Modifier.size(20.dp),
                    tint = location.category.color
                )
            }
        },
        trailingContent = {
            TextButton(onClick = onAdd) { Text("+") }
        },
        modifier = Modifier.clickable { onFocus() }
    )
}

/**
 * True when the query has more than four words or contains one of the
 * [COPILOT_INTENT] keywords.
 */
private fun isCopilotIntent(query: String): Boolean {
    // Trimming first keeps edge spaces from adding empty words; a blank query still splits into
    // one empty word, so it counts as 1. Example: "quiet cabins by a lake" is 5 words.
    val words = query.trim().split(Regex("\\s+")).size
    // Either test is enough. The match ignores case and needs word boundaries, so "Camping"
    // matches but "adds" does not.
    return words > 4 || COPILOT_INTENT.containsMatchIn(query)
}

private fun hasLocationPermission(context: Context): Boolean {
    // Either fine or coarse location is enough.
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
}
