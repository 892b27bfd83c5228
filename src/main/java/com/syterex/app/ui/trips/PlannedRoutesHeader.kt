/*
 * Draws two horizontal rows above the trip list. The first holds catalog routes to explore, and
 * each card loads its route and, when a trip points at it through catalogId, also shows a chip
 * that opens that trip. The second holds saved routes not yet promoted to a planned trip, each
 * with load and delete actions. Card actions are objects built per card around the shared
 * TripsViewModel and the callbacks. Explore data is collected from the model's flows here, while
 * trips and saved routes arrive as State from the owner.
 */
package com.syterex.app.ui.trips

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syterex.app.data.local.SavedRoute
import com.syterex.app.data.local.Trip

/**
 * Renders the explore and saved-route rows above the trip list. Trips and savedRoutes are read
 * through State, so a change to either recomposes this content.
 */
internal class PlannedRoutesHeader(
    private val model: TripsViewModel,
    private val onOpenTrip: (Long) -> Unit,
    private val onRouteLoaded: () -> Unit,
    private val trips: State<List<Trip>>,
    private val savedRoutes: State<List<SavedRoute>>,
) {
    /**
     * This needs a LazyItemScope, so it is called from inside a lazy list item.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column {
            // Collection pauses while the lifecycle is below STARTED, so these values may lag
            // until the screen is visible again.
            val exploreRoutes by model.exploreRoutes.collectAsStateWithLifecycle()
            // The status is null when there is no note to show.
            val exploreStatus by model.exploreStatus.collectAsStateWithLifecycle()
            // The status note sits inside this block, so it is never shown while there are no
            // explore routes.
            if (exploreRoutes.isNotEmpty()) {
                Text("Explore trips", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keys must be unique within the row, because LazyRow throws on a duplicate
                    // key. Stable ids keep each card's state when routes change.
                    items(exploreRoutes, key = { it.id }) { route ->
                        Card(
                            Modifier.width(220.dp).clickable(onClick = BuildOutRouteAction(model, route, onRouteLoaded)),
                        ) {
                            // A route pinned as a planned trip already has a trip. The chip opens
                            // that trip, while tapping the card still loads the route.
                            trips.value.firstOrNull { it.catalogId == route.id }?.id?.let { tripId ->
                                AssistChip(
                                    onClick = { onOpenTrip(tripId) },
                                    label = { Text("Saved - open") },
                                    modifier = Modifier.padding(start = 10.dp),
                                )
                            }
                            // The card content gets the same model and callbacks, so its own
                            // actions load the route or open a trip in the same way.
                            RouteCardContent(route, model, onRouteLoaded, onOpenTrip)
                        }
                    }
                }
                // Tapping the status note dismisses it.
                exploreStatus?.let { note ->
                    Text(note, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.clickable { model.dismissExploreStatus() })
                }
                // The spacing is inside the block, so an empty explore row leaves no gap.
                Spacer(Modifier.height(8.dp))
            }
            // Routes already promoted to a planned trip show up as trips below, so
            // they are left out of the saved-route list.
            val plannedNames = trips.value.filter { it.activity == "planned" }.mapNotNull { it.name }.toSet()
            // Matching is by exact name: a planned trip named "Coast loop" hides every saved route
            // named "Coast loop". Planned trips without a name hide nothing.
            val legacyRoutes = savedRoutes.value.filter { it.name !in plannedNames }
            // The header and hint appear only when at least one saved route survives the name
            // filter.
            if (legacyRoutes.isNotEmpty()) {
                Text("Saved routes", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Tap Load, then Save on the map — the route becomes a planned trip below, playable and shareable.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(4.dp))
                // Cards here only load or delete, since these routes have no trip yet.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Ids must be unique here too, or LazyRow throws.
                    items(legacyRoutes, key = { it.id }) { route ->
                        Card(Modifier.width(220.dp).clickable(onClick = LoadRouteAction(model, route, onRouteLoaded))) {
                            Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The weight gives the name the leftover width, so a long name
                                // cannot push the delete button out of the card.
                                Text(route.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                // Delete is a separate click target inside the clickable card, so
                                // tapping it deletes without loading the route.
                                IconButton(onClick = DeleteSavedRouteAction(model, route)) {
                                    Icon(Icons.Outlined.Delete, contentDescription = "Delete route")
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
