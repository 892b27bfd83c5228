/*
 * Shows the trips screen: it collects trips, saved routes, import state, update info and the
 * share-busy id from TripsViewModel as lifecycle-aware state, then splits trips into planned
 * routes and recorded drives by whether activity equals "planned". User actions go back to the
 * view model: filter chips and the custom date range call setRange, the import buttons open a
 * document picker whose chosen Uri goes to importTimeline, and sharing goes through
 * shareTripAndOpen, which turns the returned link into a send chooser. A lifecycle observer,
 * registered in a DisposableEffect, opens the picker by itself on the first resume after the
 * settings screen was opened with a true result. TripRow draws each trip with a thumbnail or
 * activity icon, a headline and a time summary.
 */
package com.syterex.app.ui.trips

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsWalk
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.syterex.app.data.local.SavedRoute
import com.syterex.app.data.local.Trip
import com.syterex.app.util.AppUpdater
import com.syterex.app.util.GeoUtils
import com.syterex.app.util.TimelineNav
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Weekday, abbreviated month, day and four-digit year; ofPattern without a locale uses the default
 * locale's names.
 */
private val dateFormat = DateTimeFormatter.ofPattern("EEE, MMM d yyyy")
/**
 * 12-hour clock with an AM/PM marker; the hour is not zero-padded, the minutes are.
 */
private val timeFormat = DateTimeFormatter.ofPattern("h:mm a")

/**
 * Goes through the device's current zone, so a trip that starts just before local midnight is
 * shown on that local day even when UTC is already the next day.
 */
private fun formatDate(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(dateFormat)

/**
 * Uses the same zone conversion as formatDate, so a row's time and date always refer to the same
 * local moment.
 */
private fun formatTime(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(timeFormat)

/** Start of the local day [days] days ago, in epoch millis. */
private fun daysAgoMillis(days: Long): Long =
    LocalDate.now().minusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

/** Start of the local day [days] after the date that a date picker gives as UTC midnight [utcMillis]. */
private fun pickedDayStartMillis(utcMillis: Long, days: Long = 0): Long =
    Instant.ofEpochMilli(utcMillis).atZone(ZoneOffset.UTC).toLocalDate().plusDays(days)
        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

/**
 * The opt-in covers the experimental Material 3 date range picker state and dialog used at the end
 * of this composable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripsScreen(
    onOpenTrip: (Long) -> Unit,
    onRouteLoaded: () -> Unit,
    vm: TripsViewModel = hiltViewModel(),
) {
    // This context is used to start the share chooser, the updater and the settings navigation, so
    // those actions run against the composition's context.
    val context = LocalContext.current
    // trips and savedRoutes stay State objects rather than delegated values, so they can be handed
    // on whole and read through .value only when needed.
    val trips = vm.trips.collectAsStateWithLifecycle()
    val savedRoutes = vm.savedRoutes.collectAsStateWithLifecycle()
    // Delegated, so each change in import state recomposes the banner block below.
    val importState by vm.importState.collectAsStateWithLifecycle()
    // Label of the selected filter chip; it becomes "Custom" only after the range dialog is
    // confirmed. Plain remember, so unlike awaitingExport and selectedTab it is not kept across
    // recreation.
    var preset by remember { mutableStateOf("All") }
    // Controls the date range dialog drawn at the end of this composable.
    var showRangePicker by remember { mutableStateOf(false) }

    // Set while the user is off in the Timeline settings; survives process death
    // so the file picker still opens on return.
    val awaitingExport = rememberSaveable { mutableStateOf(false) }
    // A cancelled pick gives a null Uri, which is ignored, so no import starts and the import
    // state stays as it was.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.importTimeline(uri)
    }
    // Once back from the Timeline export screen, open the file picker.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if it changes, the old observer is removed before a new one is
    // added, so there is never more than one resume observer per owner.
    DisposableEffect(lifecycleOwner) { importResumeEffect(lifecycleOwner, importLauncher, awaitingExport) }

    // Controls the About dialog drawn after the main column.
    var showAbout by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Trips", style = MaterialTheme.typography.headlineSmall)
            // The weighted spacer takes the remaining width and pushes the two icon buttons to the
            // end of the row.
            Spacer(Modifier.weight(1f))
            // Any MIME type is accepted: Timeline JSON, app backups and GPX files alike.
            IconButton(onClick = { importLauncher.launch(arrayOf("*/*")) }) {
                Icon(Icons.Filled.FileOpen, "Import a file")
            }
            IconButton(onClick = { showAbout = true }) {
                Icon(Icons.Filled.Info, "About & restore")
            }
        }
        Spacer(Modifier.height(4.dp))

        // Banner shown when a newer build is available.
        val latest by vm.updateAvailable.collectAsStateWithLifecycle()
        // latest is a nullable pair of build number and version name; the banner exists only while
        // it is non-null, and the pair is destructured into code and name for the text.
        latest?.let { (code, name) ->
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Row(
                    Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Update available", style = MaterialTheme.typography.titleSmall)
                        Text(
                            "v0.74.0 (build 93) → v$name (build $code)",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Hands the context, a download address and the new version name to
                    // AppUpdater.start.
                    Button(onClick = { AppUpdater.start(context, "https://updates.example/syterex/app.apk", name) }) {
                        Text("Update")
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // Import progress and result; tapping the result dismisses it.
        when (val s = importState) {
            is ImportState.Importing -> {
                // No progress value is passed, so the bar is indeterminate for the whole import.
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text("Importing…", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
            }
            is ImportState.Done -> {
                // With tripsImported 3, pointsImported 1200 and tripsSkipped 2 the text reads
                // "Imported 3 trips (1200 points, 2 duplicates skipped)"; with 0 skipped the
                // parenthesis closes right after the points.
                val r = s.result
                Text(
                    "Imported ${r.tripsImported} trips (${r.pointsImported} points" +
                        if (r.tripsSkipped > 0) ", ${r.tripsSkipped} duplicates skipped)" else ")",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.clickable { vm.dismissImportState() },
                )
                Spacer(Modifier.height(8.dp))
            }
            is ImportState.Error -> {
                // Stays on screen until tapped; dismissImportState is the only way out of the
                // error shown here.
                Text(
                    "Import failed: ${s.message}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.clickable { vm.dismissImportState() },
                )
                Spacer(Modifier.height(8.dp))
            }
            else -> Unit
        }

        // Tab value 1 shows the recorded drives, 0 the planned routes.
        var selectedTab by rememberSaveable { mutableStateOf(1) }
        // The tab value and the TabRow index are swapped: value 1 (drives) is index 0 and value 0
        // (planned) is index 1, so the drives tab is leftmost and is the default.
        TabRow(selectedTabIndex = if (selectedTab == 1) 0 else 1) {
            Tab(
                selected = selectedTab == 1,
                onClick = { selectedTab = 1 },
                text = { Text("Your drives (Pixel recording)") },
            )
            Tab(
                selected = selectedTab == 0,
                onClick = { selectedTab = 0 },
                text = { Text("Planned trips & imports") },
            )
        }
        Spacer(Modifier.height(8.dp))

        // Id of the trip whose share is in progress; only the row with a matching id has its share
        // button disabled.
        val shareBusyId by vm.shareBusyId.collectAsStateWithLifecycle()
        // Binds the composition context and view model once, so each row only needs the trip.
        val shareTrip: (Trip) -> Unit = { trip ->
            context.shareTripAndOpen(vm, trip)
        }

        when (selectedTab) {
            0 -> {
                // Planned routes.
                val planned = tripsOf(trips).filter { it.activity == "planned" }
                LazyColumn(Modifier.fillMaxSize()) {
                    // The header is the first list item in both the empty and non-empty cases, so
                    // it always shows above the routes.
                    item { PlannedRoutesHeader(vm, onOpenTrip, onRouteLoaded, trips, savedRoutes)(this) }
                    // With no planned trips only the explanatory text follows the header.
                    if (planned.isEmpty()) {
                        item {
                            Text(
                                "Nothing here yet. Long-press an HFI hunt-zone outline on the map " +
                                    "to build a hunt box, drop a party pin, or plan an offline wolf " +
                                    "route — all of it stays on this phone, nothing is uploaded anywhere.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else {
                        item { Text("Routes", style = MaterialTheme.typography.titleSmall) }
                        // Rows are keyed by trip id so they keep their identity as the list
                        // changes; LazyColumn rejects duplicate keys, so ids must be unique in the
                        // list.
                        items(planned, key = { it.id }) {
                            // No thumbnail is passed here, so planned rows always show the route
                            // icon as their leading content.
                            TripRow(
                                it, OpenTripAction(onOpenTrip, it), DeleteTripAction(vm, it),
                                onShare = ShareTripAction(shareTrip, it), sharing = shareBusyId == it.id,
                            )
                        }
                    }
                }
            }
            else -> {
                // Date filter presets plus a custom range.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // "7 days" maps to the start of the local day seven days ago with an open end,
                    // which covers today plus seven earlier calendar days; "Today" starts at
                    // today's local midnight; "All" clears both bounds.
                    items(listOf("All", "Today", "7 days", "30 days")) { label ->
                        FilterChip(
                            selected = preset == label,
                            onClick = {
                                preset = label
                                vm.setRange(
                                    when (label) {
                                        "Today" -> DateRange(daysAgoMillis(0), null)
                                        "7 days" -> DateRange(daysAgoMillis(7), null)
                                        "30 days" -> DateRange(daysAgoMillis(30), null)
                                        else -> DateRange(null, null)
                                    }
                                )
                            },
                            label = { Text(label) },
                        )
                    }
                    // This chip only opens the dialog; preset changes to "Custom" only on OK, so
                    // cancelling leaves the previous chip selected.
                    item {
                        FilterChip(
                            selected = preset == "Custom",
                            onClick = { showRangePicker = true },
                            label = { Text("Custom…") },
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))

                // Recorded drives: everything that isn't a planned route.
                val drives = tripsOf(trips).filter { it.activity != "planned" }
                // The empty state doubles as import instructions, with two ways to reach the
                // picker.
                if (drives.isEmpty()) {
                    Column(Modifier.fillMaxSize().padding(top = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("No drives yet", style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Tap the record button on the map before you drive, import a GPX route you found online (BDRs, onX, Gaia…) with the button up top — or pull in your history:",
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(16.dp))

                        Surface(
                            Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            tonalElevation = 2.dp,
                        ) {
                            Column(Modifier.padding(16.dp)) {
                                Text("Import your Google Timeline", style = MaterialTheme.typography.titleSmall)
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    "Tap the button, then in the settings screen choose Timeline → Export Timeline data and save the file. When you come back here, the file picker opens by itself — pick the export and your past drives appear as trips.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Spacer(Modifier.height(12.dp))
                                // awaitingExport takes whatever openTimelineSettings returns; only
                                // a true result arms the resume observer, so a false result means
                                // the picker will not open by itself.
                                Button(
                                    onClick = {
                                        awaitingExport.value = TimelineNav.openTimelineSettings(context)
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text("Step 1: export on Google (opens Google's own page)")
                                }
                                // Opens the picker right away, without waiting for a resume.
                                TextButton(
                                    onClick = { importLauncher.launch(arrayOf("*/*")) },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text("Step 2: pick the export file (opens automatically after step 1)")
                                }
                                TextButton(
                                    onClick = { importLauncher.launch(arrayOf("*/*")) },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text("Already have a file? Pick it anytime")
                                }
                            }
                        }
                    }
                } else {
                    // Thumbnails are looked up by trip id; a drive with no entry gets null and
                    // falls back to its activity icon.
                    val thumbs by vm.tripThumbs.collectAsStateWithLifecycle()
                    LazyColumn {
                        items(drives, key = { it.id }) {
                            // Arguments here are positional: thumbnail, share action, then the
                            // busy flag.
                            TripRow(
                                it, OpenTripAction(onOpenTrip, it), DeleteTripAction(vm, it), thumbs[it.id],
                                ShareTripAction(shareTrip, it), shareBusyId == it.id,
                            )
                        }
                    }
                }
            }
        }
    }

    // About dialog: version, update check and restore.
    if (showAbout) {
        // Read inside the dialog so the toast and installer callbacks use the dialog's composition
        // context.
        val aboutContext = LocalContext.current
        // A nullable pair of an update flag and a message; the flag picks the confirm button and
        // the message shows under the version.
        val update by vm.updateStatus.collectAsStateWithLifecycle()
        AlertDialog(
            onDismissRequest = { showAbout = false },
            title = { Text("About") },
            text = {
                Column {
                    Text("Version 0.74.0 (build 93)")
                    // Only rendered while there's a status message.
                    update?.let { (_, message) ->
                        Spacer(Modifier.height(8.dp))
                        Text(message, style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(Modifier.height(12.dp))
                    // Remembered inside the showAbout branch, so the field starts empty each time
                    // the dialog opens again.
                    var phone by remember { mutableStateOf("") }
                    OutlinedTextField(
                        value = phone,
                        onValueChange = { phone = it },
                        label = { Text("Bring back your point history") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Only digit characters count: "12-34-567" has 7 digits and enables the
                    // button, while "12-34" has 4 and does not.
                    val digits = phone.count { it.isDigit() }
                    // restoreNow gets the trimmed text as typed, separators included; its callback
                    // message is shown as a long toast.
                    TextButton(
                        onClick = {
                            vm.restoreNow(phone.trim()) { msg ->
                                Toast.makeText(aboutContext, msg, Toast.LENGTH_LONG).show()
                            }
                        },
                        enabled = digits >= 7,
                    ) { Text("Bring back my points") }
                }
            },
            confirmButton = {
                Row {
                    // A null status or a false flag both show the check button; only a true flag
                    // shows the install button.
                    if (update?.first == true) {
                        TextButton(onClick = {
                            AppUpdater.start(aboutContext, "https://updates.example/syterex/app.apk", "update")
                        }) { Text("Install update") }
                    } else {
                        // Passes the installed build number.
                        TextButton(onClick = { vm.checkForUpdate(vm.installedBuild) }) { Text("Check for update") }
                    }
                    // Closing only hides the dialog; any status message stays in the view model.
                    TextButton(onClick = { showAbout = false }) { Text("Close") }
                }
            },
        )
    }

    // The dialog's state is created inside this branch, so each opening starts with no selection.
    if (showRangePicker) {
        val rangeState = rememberDateRangePickerState()
        // Either bound may be null when not picked, which leaves that side of the range open. For
        // a picked end day D the end is the start of local day D+1 minus 1 ms, the last local
        // millisecond of D.
        DatePickerDialog(
            onDismissRequest = { showRangePicker = false },
            dismissButton = { TextButton(onClick = { showRangePicker = false }) { Text("Cancel") } },
            confirmButton = {
                TextButton(onClick = {
                    // The picked days are local days; the end day extends to its last millisecond
                    // so the range includes it.
                    val from = rangeState.selectedStartDateMillis?.let { pickedDayStartMillis(it) }
                    val to = rangeState.selectedEndDateMillis?.let { pickedDayStartMillis(it, 1) - 1 }
                    vm.setRange(DateRange(from, to))
                    preset = "Custom"
                    showRangePicker = false
                }) { Text("OK") }
            },
        ) { DateRangePicker(state = rangeState, modifier = Modifier.weight(1f)) }
    }
}

// It holds small state readers and writers, plus the lifecycle effect and share handler used by the screen.

private fun tripsOf(trips: State<List<Trip>>): List<Trip> = trips.value

/**
 * Reads the current value when called, so a caller sees the latest emission rather than a captured
 * list.
 */
private fun savedRoutesOf(savedRoutes: State<List<SavedRoute>>): List<SavedRoute> = savedRoutes.value

private fun importStateOf(importState: State<ImportState>): ImportState = importState.value

private var MutableState<String>.selectedPreset: String
    get() = value
    set(preset) { value = preset }

private var MutableState<Boolean>.showRangePicker: Boolean
    get() = value
    set(show) { value = show }

/**
 * Reading this inside the observer gets the current saved flag at event time, not the value at
 * registration.
 */
private var MutableState<Boolean>.awaitingExport: Boolean
    get() = value
    set(pending) { value = pending }

/**
 * Builds the effect body: a resume observer tied to the pending-export flag, plus its removal when
 * the effect leaves composition.
 */
private fun DisposableEffectScope.importResumeEffect(
    lifecycleOwner: LifecycleOwner,
    importLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    awaitingExport: MutableState<Boolean>,
): DisposableEffectResult {
    // Runs on every lifecycle event, but acts only on ON_RESUME while the flag is set.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && awaitingExport.awaitingExport) {
            // The flag is cleared before launching, so the resume that follows the picker closing
            // does not open the picker again.
            awaitingExport.awaitingExport = false
            // Resumed while an export was pending: open the file picker.
            importLauncher.launch(arrayOf("*/*"))
        }
    }
    // A newly added observer is brought up to the current state, so if the flag was restored as
    // true after process death and the owner is already resumed, the picker opens at once.
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a stale launcher from firing after the screen leaves
    // composition.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

private var MutableState<Boolean>.showAbout: Boolean
    get() = value
    set(show) { value = show }

private fun updateAvailableOf(updateAvailable: State<Pair<Int, String>?>): Pair<Int, String>? = updateAvailable.value

private var MutableState<Int>.selectedTab: Int
    get() = value
    set(i) { value = i }

private fun shareBusyIdOf(shareBusyId: State<Long?>): Long? = shareBusyId.value

/**
 * Extension on Context so the callback can show a toast and start an activity without passing the
 * context separately.
 */
private fun Context.shareTripAndOpen(vm: TripsViewModel, trip: Trip) {
    // The view model answers through a callback with a link, or null when it could not make one.
    vm.shareTrip(trip) { url ->
        if (url == null) {
            // A null link ends the share here with a short toast; no chooser opens.
            Toast.makeText(this, "Couldn't create the share link", Toast.LENGTH_SHORT).show()
        } else {
            // Planned routes and recorded trips get different lead-in text before the same link.
            val text = if (trip.activity == "planned") "Here's the trip I'm planning — take a look:\n$url"
            else "Come ride along on my trip:\n$url"
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            // createChooser shows the app chooser each time instead of going straight to a
            // remembered default app.
            startActivity(Intent.createChooser(send, "Share trip"))
        }
    }
}

private fun tripThumbsOf(tripThumbs: State<Map<Long, String>>): Map<Long, String> = tripThumbs.value

private fun updateStatusOf(updateStatus: State<Pair<Boolean, String>?>): Pair<Boolean, String>? = updateStatus.value

// Draws one trip as a list item with its activity icon or thumbnail, title, time summary
// and share and delete buttons.
@Composable
private fun TripRow(
    trip: Trip,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    thumb: Any? = null,
    onShare: (() -> Unit)? = null,
    sharing: Boolean = false,
) {
    // Unknown activity strings get a null label, which listOfNotNull drops from the headline
    // below.
    val activityLabel = when (trip.activity) {
        "drive" -> "Drive"
        "walk" -> "Walk"
        "stationary" -> "Stop"
        "planned" -> "Planned"
        else -> null
    }
    // Planned rows read "Planned route · est. drive …", with the duration taken from endedAt minus
    // startedAt; other rows read like "9:05 AM – 9:50 AM · " followed by the formatted duration of
    // 2,700,000 ms.
    val supporting =
        if (trip.activity == "planned") {
            // With no endedAt there is no duration, and the suffix is empty.
            val dur = trip.endedAt?.let {
                " \u00b7 est. drive ${GeoUtils.formatDuration(it - trip.startedAt)}"
            } ?: ""
            "Planned route$dur"
        } else {
            // A trip with no endedAt shows only its start time, with no end time or duration.
            val dur = trip.endedAt?.let { " \u00b7 ${GeoUtils.formatDuration(it - trip.startedAt)}" } ?: ""
            "${formatTime(trip.startedAt)}" + (trip.endedAt?.let { " \u2013 ${formatTime(it)}" } ?: "") + dur
        }
    // A stored name always wins; otherwise a drive reads "Drive · " plus its date, and an unknown
    // activity shows only the date.
    val headline = trip.name
        ?: listOfNotNull(activityLabel, formatDate(trip.startedAt)).joinToString(" · ")
    // A thumbnail, when given, is the leading item and the activity icon moves next to
    // the headline; without one, the activity icon is the leading item.
    val icon: ImageVector? = when (trip.activity) {
        "walk" -> Icons.AutoMirrored.Outlined.DirectionsWalk
        "drive" -> Icons.Outlined.DirectionsCar
        "planned" -> Icons.Outlined.Route
        else -> null
    }
    ListItem(
        headlineContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The small icon appears next to the headline only when a thumbnail fills the
                // leading slot, so the icon is never drawn twice.
                if (thumb != null && icon != null) {
                    Icon(
                        icon,
                        contentDescription = activityLabel,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Text(headline)
            }
        },
        leadingContent = when {
            // leadingContent is a nullable composable; the thumbnail wins over the icon, and with
            // neither the leading slot stays empty.
            thumb != null -> {
                {
                    // Cropped to a fixed 52 dp rounded square, so thumbnails of any aspect ratio
                    // line up.
                    AsyncImage(
                        model = thumb,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier =
                            Modifier
                                .size(52.dp)
                                .clip(RoundedCornerShape(10.dp)),
                    )
                }
            }
            icon != null -> {
                {
                    Icon(
                        icon,
                        contentDescription = activityLabel,
                        modifier = Modifier.size(32.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            else -> null
        },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = { Text(supporting) },
        trailingContent = {
            Row(verticalAlignment = Alignment.Top) {
                // Every call site in this file passes a share action, so the share button shows on
                // every row here.
                if (onShare != null) {
                    // Disabled while this row's share is in progress, so repeated taps cannot
                    // start a second share.
                    IconButton(
                        onClick = onShare,
                        enabled = !sharing,
                    ) {
                        // The button content is chosen by the sharing flag.
                        TripRowSharingContentImpl(sharing)()
                    }
                }
                // Deletion calls onDelete directly, with no confirmation step in this row.
                IconButton(onClick = onDelete) {
                    Icon(Icons.Outlined.Delete, contentDescription = "Delete")
                }
            }
        },
    )
}
