/*
 * Shows the view model's saved locations as a searchable list, split into the user's own places
 * and public-registry entries. Data flows from the view model's lifecycle-aware flows into a
 * pipeline: split by source, then filter by category, then filter by text, then sort by distance,
 * then draw rows in a LazyColumn. Two dialogs, for changing a category and redeeming a pack code,
 * are drawn after the main Column and are driven by local state. The registry toggle, the
 * open-menu id and the dialog target are kept as MutableState objects. The screen and the helper
 * content classes each row and dialog builds all read and write that same state.
 */
package com.syterex.app.ui.saved

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.syterex.app.data.local.RouteStop
import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.model.Category
import com.syterex.app.ui.color
import com.syterex.app.ui.icon
import com.syterex.app.util.GeoUtils
import com.syterex.app.util.MapsHandoff

/**
 * onAddedToRoute is not called here; it is handed on to each row's content. The view model
 * defaults to a Hilt instance for the current navigation entry.
 */
@Composable
fun SavedListScreen(
    onAddedToRoute: () -> Unit,
    vm: SavedListViewModel = hiltViewModel()
) {
    // Read once during composition, because the click lambdas below are not composable and cannot
    // read LocalContext themselves.
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below STARTED. userLatLng stays null until a
    // position is known, and while it is null there is no distance sort and no distance label.
    val locations by vm.locations.collectAsStateWithLifecycle()
    val userLatLng by vm.userLatLng.collectAsStateWithLifecycle()
    val packMessage by vm.packMessage.collectAsStateWithLifecycle()
    // Held with remember, not rememberSaveable, so the query, the category filter and the dialog
    // flag survive recomposition but reset when the activity is recreated.
    var query by remember { mutableStateOf("") }
    var categoryFilter by remember { mutableStateOf<Category?>(null) }
    var showRedeemDialog by remember { mutableStateOf(false) }
    // This screen never reads the value; the one state object is passed to every row's content, so
    // all rows share a single nullable id.
    val menuFor = remember { mutableStateOf<Long?>(null) }
    // Kept as a state object so it can be passed to the row content and also delegated locally; a
    // write through either path changes the same value.
    val showRegistryState = remember { mutableStateOf(false) }
    var showRegistry by showRegistryState
    // A non-null value opens the category dialog further down; the state object also goes to the
    // rows and the dialog chips.
    val reclassifyState = remember { mutableStateOf<SavedLocation?>(null) }
    var reclassify by reclassifyState

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        // Redeem a pasted pack share code (and any in-app import notice).
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("My Places", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { showRedeemDialog = true }) {
                Icon(Icons.Default.Download, contentDescription = "Redeem pack code")
            }
        }
        // Tapping the notice hands its dismissal to the view model rather than clearing any local
        // state.
        packMessage?.let { msg ->
            Text(
                msg,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.clickable { vm.dismissPackMessage() }.padding(vertical = 4.dp)
            )
        }
        Spacer(Modifier.height(8.dp))

        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search places") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))

        // Saved places and the public registry are browsed as separate views
        // (like switching tabs) rather than one mixed list.
        val scoped = remember(locations, showRegistry) {
            // Compares two booleans, so the saved view holds every source other than "registry",
            // not only "user". For example, with sources user, registry and import, the saved view
            // shows the user and import entries.
            locations.filter { (it.source == "registry") == showRegistry }
        }
        // Counted over all locations rather than the scoped list, so the switch chips stay visible
        // while the saved view is showing.
        val registryCount = remember(locations) { locations.count { it.source == "registry" } }
        if (registryCount > 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = !showRegistry,
                    onClick = { showRegistry = false; categoryFilter = null },
                    label = { Text("My saved places") }
                )
                FilterChip(
                    selected = showRegistry,
                    onClick = { showRegistry = true; categoryFilter = null },
                    label = { Text("Public registry · $registryCount") }
                )
            }
            Spacer(Modifier.height(8.dp))
        }

        // Category filter row — scroll horizontally. It adapts to the active
        // view: only shown when the view actually holds more than one
        // category. "All" is always present so you can bail out of any chip
        // selection.
        val presentCategories = remember(scoped) {
            // Keeps the declaration order of Category.entries. The chips therefore follow the enum
            // order, not how often each category occurs.
            Category.entries.filter { c -> scoped.any { it.category == c } }
        }
        // With zero or one category present there is nothing to narrow, so the row is skipped;
        // categoryFilter itself is not cleared here, but it only narrows the list while its row
        // shows.
        if (presentCategories.size > 1) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    FilterChip(
                        selected = categoryFilter == null,
                        onClick = { categoryFilter = null },
                        label = { Text("All") }
                    )
                }
                items(presentCategories) { cat ->
                    CategoryChip(
                        category = cat,
                        selected = categoryFilter == cat,
                        onClick = { categoryFilter = cat }
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // Filter
        val filtered = remember(scoped, query, categoryFilter, userLatLng) {
            scoped
                .filter { categoryFilter == null || presentCategories.size <= 1 || it.category == categoryFilter }
                .filter {
                    // A blank query such as "  " matches every place. Otherwise the match is a
                    // case-insensitive substring of the name or the note, and a null note does not
                    // match.
                    query.isBlank() ||
                            it.name.contains(query, ignoreCase = true) ||
                            (it.note?.contains(query, ignoreCase = true) ?: false)
                }
                .let { list ->
                    // Sort by distance from user
                    val uLat = userLatLng
                    if (uLat != null) {
                        // sortedBy is stable, so places at equal distances keep the view model's
                        // order. Without a position the list keeps that order unchanged.
                        list.sortedBy { loc ->
                            GeoUtils.haversineMeters(loc.lat, loc.lng, uLat.latitude, uLat.longitude)
                        }
                    } else list
                }
        }

        // Only the empty message is drawn when nothing passes the filters; the wording depends on
        // which view is active.
        if (filtered.isEmpty()) {
            Column(Modifier.fillMaxSize().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Nothing here yet", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text(
                    if (showRegistry) "No registry entries match"
                    else "Save spots from the map with the pin button or a long-press — or browse the public registry above",
                    modifier = Modifier.padding(horizontal = 24.dp),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Leaves only the Column lambda, so the LazyColumn is skipped while the dialogs below
            // are still composed.
            return@Column
        }

        LazyColumn {
            // Keying by id keeps each item's state attached to its place while distance sorting
            // reorders rows. LazyColumn rejects duplicate keys, so ids must be unique within
            // filtered.
            items(filtered, key = { it.id }) { loc ->
                val distance = userLatLng?.let {
                    GeoUtils.haversineMeters(loc.lat, loc.lng, it.latitude, it.longitude)
                }

                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Used as a static badge: never selected, and clicking it does
                            // nothing.
                            CategoryChip(loc.category, false, {})
                            Spacer(Modifier.width(6.dp))
                            Text(loc.name, style = MaterialTheme.typography.titleSmall, maxLines = 1)
                            // A null value, meaning a source other than "user" or "registry",
                            // shows no badge at all.
                            loc.isPrivate?.let { priv ->
                                Spacer(Modifier.width(6.dp))
                                // Its click handler is empty, so the chip works only as a label
                                // with an icon.
                                AssistChip(
                                    onClick = {},
                                    label = { Text(if (priv) "Private" else "Open source") },
                                    leadingIcon = {
                                        Icon(
                                            if (priv) Icons.Default.Key else Icons.Default.BookmarkAdd,
                                            contentDescription = null,
                                            modifier = Modifier.size(14.dp)
                                        )
                                    }
                                )
                            }
                        }
                        loc.note?.let {
                            // Notes are cut off at two lines.
                            Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                        }
                        distance?.let {
                            Text(
                                "${GeoUtils.formatDistance(it)} away",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    IconButton(onClick = {
                        navigateToLocation(context, loc)
                    }) {
                        Icon(Icons.Default.Navigation, contentDescription = "Navigate")
                    }
                    // Save from the registry or add to the route, then the row's menu.
                    SavedListRowContent(vm, loc, onAddedToRoute, showRegistryState, menuFor, context, reclassifyState).Content()
                }
            }
        }
    }

    // "Save as / Change category" — one UI for saved places and registry
    // entries alike.
    reclassify?.let { loc ->
        val isRegistry = loc.source == "registry"
        // There is no confirm action. The choices are the chips inside the dialog, which receive
        // the view model and reclassifyState; Cancel or dismissing sets the target back to null.
        AlertDialog(
            onDismissRequest = { reclassify = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { reclassify = null }) { Text("Cancel") } },
            title = { Text(if (isRegistry) "Save as" else "Change category") },
            text = {
                Column {
                    Text(
                        loc.name,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(8.dp))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // with is used only to call Content on the chip helper inside the FlowRow.
                        with(SavedListCategoryChips(loc, isRegistry, vm, reclassifyState)) { Content() }
                    }
                }
            }
        )
    }

    // Redeem-pack-code dialog.
    if (showRedeemDialog) {
        // Remembered inside the if block, so the text leaves composition when the dialog closes
        // and is empty again when it reopens.
        var code by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showRedeemDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showRedeemDialog = false
                    vm.redeemCode(code)
                }, enabled = code.isNotBlank()) { Text("Redeem") }
            },
            dismissButton = { TextButton(onClick = { showRedeemDialog = false }) { Text("Cancel") } },
            title = { Text("Redeem a pack code") },
            text = {
                Column {
                    // The whole pasted text goes to vm.redeemCode as is, so any surrounding
                    // message text is left for the view model to handle.
                    Text("Paste the message (or just the ORM1. code) a friend sent you.", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("ORM1.…") }
                    )
                }
            }
        )
    }
}

/**
 * Used both as the selectable chips in the filter row and as a passive badge on each row. The icon
 * is tinted with the category colour, and a selected chip's background is that colour at 18%
 * alpha.
 */
@Composable
fun CategoryChip(
    category: Category,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(category.label) },
        modifier = modifier,
        leadingIcon = {
            Icon(
                category.icon,
                contentDescription = null,
                modifier = Modifier.size(FilterChipDefaults.IconSize),
                tint = category.color
            )
        },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = category.color.copy(alpha = 0.18f)
        )
    )
}

/** Places the user saved are private; registry entries are open source; others carry no badge. */
private val SavedLocation.isPrivate: Boolean?
    get() = when (source) {
        "user" -> true
        "registry" -> false
        else -> null
    }

/** Driving directions to the place in a navigation app. */
private fun navigateToLocation(context: Context, loc: SavedLocation) {
    // Builds a route with one stop, at sequence 1, for the single place, and hands it to
    // MapsHandoff to drive there.
    MapsHandoff.launchDrive(context, listOf(RouteStop(seq = 1, name = loc.name, lat = loc.lat, lng = loc.lng)))
}
