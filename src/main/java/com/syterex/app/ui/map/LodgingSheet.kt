/*
 * Shows a bottom sheet of lodging choices around one route stop, sorted into lanes that the user
 * picks with chips. Picking a lane changes `source`, which re-runs an effect that asks the caller
 * to search, either the federal search or a nearby search with the lane's query. The caller owns
 * `remoteResults` and the `searching` flag and passes them back in. The two saved-data lanes are
 * instead built locally from saved locations near the stop. The sheet then shows a spinner, an
 * empty message or a list, and each row sends its taps back through `onOpenDetail` and `onAdd`.
 */
package com.syterex.app.ui.map

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.google.android.gms.maps.model.LatLng
import com.syterex.app.data.local.RouteStop
import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.model.Category
import com.syterex.app.data.remote.PlaceResult
import com.syterex.app.util.GeoUtils

/** Radius (m) for filtering saved markers around the anchor stop. */
private const val LOCAL_RADIUS_M = 130000.0

/**
 * "Sleep near…" sheet with discovery lanes per [LodgingSource];
 * 'My places' uses only saved locations.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun LodgingSheet(
    stop: RouteStop,
    savedLocations: List<SavedLocation>,
    remoteResults: List<PlaceResult>,
    searching: Boolean,
    onSearchNearby: (query: String, anchor: LatLng) -> Unit,
    onSearchFederal: (anchor: LatLng) -> Unit,
    onOpenDetail: (PlaceResult) -> Unit,
    onAdd: (PlaceResult) -> Unit,
    onDismiss: () -> Unit,
) {
    // The lane is held only while the sheet is composed, so the sheet opens on saved places each
    // time it is shown again.
    var source by remember { mutableStateOf(LodgingSource.MY_PLACES) }
    // `anchor` is not a key of the effect or of `results`, so a new stop with the same lane does
    // not re-run the search or the filtering.
    val anchor = LatLng(stop.lat, stop.lng)

    // Automatically trigger search when source changes
    LaunchedEffect(source) {
        // The effect is keyed on `source`, so it fires once on the first composition and again on
        // each lane change. It does not fire on recomposition.
        if (source == LodgingSource.FEDERAL) {
            onSearchFederal(anchor)
        } else {
            // A lane whose `placesQuery` is null starts no remote search.
            source.placesQuery?.let { onSearchNearby(it, anchor) }
        }
    }

    // Recomputed only when the lane, the saved list or the remote list changes.
    val results: List<PlaceResult> = remember(source, savedLocations, remoteResults) {
        when (source) {
            // STATE_PARKS keeps only PARK entries and MY_PLACES keeps every other category, so no
            // saved location appears in both. For example, a site 80 km away passes (80000 ≤
            // 130000) and one 150 km away is dropped. The 15 nearest remain, closest first.
            LodgingSource.MY_PLACES, LodgingSource.STATE_PARKS ->
                savedLocations
                    .filter { sl -> if (source == LodgingSource.STATE_PARKS) sl.category == Category.PARK else sl.category != Category.PARK }
                    .map { sl -> sl to GeoUtils.haversineMeters(sl.lat, sl.lng, anchor.latitude, anchor.longitude) }
                    .filter { it.second <= LOCAL_RADIUS_M }
                    .sortedBy { it.second }
                    .take(15)
                    .map { (sl, _) -> PlaceResult(sl.name, sl.note, LatLng(sl.lat, sl.lng), sl.websiteUrl) }
            else -> remoteResults
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            Text("Sleep near ${stop.name}", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(10.dp))

            FlowRow {
                LodgingSourceChips(source = source, onSourceChange = { source = it })
            }

            Spacer(Modifier.height(8.dp))

            // Status line / results
            when {
                // The spinner covers only lanes that search remotely. The local lanes keep showing
                // their saved results while a search is in flight.
                searching && (source.placesQuery != null || source == LodgingSource.FEDERAL) -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Searching…", style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // This appears both when a local filter leaves nothing and when a finished remote
                // search returns nothing.
                results.isEmpty() -> {
                    Text(
                        "Nothing in range for this filter.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> {
                    LazyColumn(Modifier.heightIn(max = 380.dp)) {
                        // The key joins the name with the latitude's text, so "Camp" at 45.1 gives
                        // "Camp45.1".
                        items(results, key = { it.name + it.latLng.latitude }) { place ->
                            LodgingResultItem(place, onOpenDetail, anchor, onAdd)
                        }
                    }
                }
            }
        }
    }
}

/** One chip per lodging source; the selected one is the lane shown. */
@Composable
private fun LodgingSourceChips(source: LodgingSource, onSourceChange: (LodgingSource) -> Unit) {
    // Chips follow the enum's declaration order.
    LodgingSource.entries.forEach { s ->
        FilterChip(
            selected = s == source,
            onClick = { onSourceChange(s) },
            label = { Text(s.label) },
            modifier = Modifier.padding(end = 6.dp),
        )
    }
}

/** A lodging result with its distance from the stop; tap for details, or stay here. */
@Composable
private fun LodgingResultItem(
    place: PlaceResult,
    onOpenDetail: (PlaceResult) -> Unit,
    anchor: LatLng,
    onAdd: (PlaceResult) -> Unit,
) {
    // Distance is computed per row from the stop, so remote results show it too.
    val meters = GeoUtils.haversineMeters(
        anchor.latitude, anchor.longitude, place.latLng.latitude, place.latLng.longitude,
    )
    ListItem(
        headlineContent = { Text(place.name) },
        supportingContent = {
            Text(listOfNotNull(GeoUtils.formatDistance(meters), place.address).joinToString(" · "))
        },
        trailingContent = { TextButton(onClick = { onAdd(place) }) { Text("Stay here") } },
        modifier = Modifier.clickable { onOpenDetail(place) },
    )
}
