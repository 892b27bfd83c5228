/*
 * Builds the body of a 220dp-wide card for one catalog route: an optional cropped thumbnail with a
 * gallery strip, the route name, a line of facts and three text buttons. The buttons get click
 * handlers built from the view model and the route, and two of them also get caller callbacks.
 */
package com.syterex.app.ui.trips

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.syterex.app.data.remote.CatalogRoute

//region shared composables

/** Card content for one catalog route. */
@Composable
internal fun RouteCardContent(
    route: CatalogRoute,
    vm: TripsViewModel,
    onRouteLoaded: () -> Unit,
    onOpenTrip: (Long) -> Unit,
) {
    Column(
        modifier = Modifier.padding(10.dp).width(220.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The thumbnail, the gallery and the gap after them show only when thumbnailUrl is
        // non-null, so a route with media URLs but no thumbnail shows no images.
        route.thumbnailUrl?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .clip(RoundedCornerShape(8.dp)),
            )
            // A small gallery strip with up to three further media items of the route.
            val gallery = route.mediaUrls.drop(1).take(3)
            // drop(1) skips the first media item and take(3) caps the rest: five URLs show items
            // two to four, while one URL leaves the list empty and adds no spacer or row.
            if (gallery.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // weight(1f) splits the row width equally, so two items are each wider than
                    // three.
                    gallery.forEach { g ->
                        AsyncImage(
                            model = g,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .clip(RoundedCornerShape(6.dp)),
                        )
                    }
                }
            }
            // Separates the image block from the name; without a thumbnail the name starts at the
            // top.
            Spacer(Modifier.height(6.dp))
        }
        Text(route.name, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
        // An unknown or null routeType gives null, which listOfNotNull then drops.
        val type = when (route.routeType) {
            "direct" -> "Most direct"
            "scenic" -> "Scenic byway"
            "mixed" -> "Paved + dirt"
            "offroad" -> "Off-road adventure"
            else -> null
        }
        // For routeType "scenic", distanceMiles 12.5 and a null region this gives "Scenic byway ·
        // 12.5 mi"; if all three are null the text is empty.
        val facts = listOfNotNull(type, route.distanceMiles?.let { "$it mi" }, route.region)
            .joinToString(" \u00b7 ")
        Text(
            facts,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Route actions: pin the route to the planned trips, or open it as a trip.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            TextButton(onClick = AddCatalogRouteAction(vm, route)) {
                Text("\u2192 Select on map")
            }
            // The Long trip id reaches the caller only through onOpenTrip passed into this
            // handler.
            TextButton(onClick = PreviewCatalogRouteAction(vm, route, onOpenTrip)) {
                Text("Open trip")
            }
        }
        // onRouteLoaded runs once the route is pinned and the copilot prompt is queued.
        TextButton(onClick = BuildOutRouteAction(vm, route, onRouteLoaded)) {
            // This button sits outside the row above, so it takes its own line at the bottom of
            // the card.
            Text("Load route on map")
        }
    }
}

//endregion
