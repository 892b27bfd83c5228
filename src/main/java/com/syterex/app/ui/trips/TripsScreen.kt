package com.syterex.app.ui.trips

import android.widget.Toast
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.syterex.app.data.local.Trip
import com.syterex.app.util.AppUpdater
import com.syterex.app.util.TimelineNav
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Both patterns use the device's default locale for day and month names, and the helpers below use
 * the device time zone. The same instant can fall on a different date in another zone.
 */
private val dateFormat = DateTimeFormatter.ofPattern("EEE, MMM d yyyy")
private val timeFormat = DateTimeFormatter.ofPattern("h:mm a")

private fun formatDate(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(dateFormat)

private fun formatTime(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(timeFormat)

/** Start of the local day [days] days ago, in epoch millis. */
private fun daysAgoMillis(days: Long): Long =
    LocalDate.now().minusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripsScreen(
    onOpenTrip: (Long) -> Unit,
    onRouteLoaded: () -> Unit,
    vm: TripsViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val trips by vm.trips.collectAsStateWithLifecycle()
    val savedRoutes by vm.savedRoutes.collectAsStateWithLifecycle()
    val importState by vm.importState.collectAsStateWithLifecycle()
    // Label of the highlighted chip. The custom range sets this to "Custom" only when the dialog's
    // OK is pressed.
    var preset by remember { mutableStateOf("All") }
    var showRangePicker by remember { mutableStateOf(false) }

    // Set while the user is off in the Timeline settings; survives process death
    // so the file picker still opens on return.
    val awaitingExport = rememberSaveable { mutableStateOf(false) }
    // A cancelled picker returns a null uri, which is ignored.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.importTimeline(uri)
    }
    // Once back from the Timeline export screen, open the file picker.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
    // removed on dispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && awaitingExport.value) {
                // Cleared before launching, so the resume that follows closing the picker does not
                // open it a second time.
                awaitingExport.value = false
                // Any MIME type is accepted, because the export file type is not narrowed here.
                importLauncher.launch(arrayOf("*/*"))
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    var showAbout by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Trips", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { showAbout = true }) {
                Icon(Icons.Filled.Info, "About & restore")
            }
        }
        Spacer(Modifier.height(4.dp))

        // Banner shown when a newer build is available.
        val latest by vm.updateAvailable.collectAsStateWithLifecycle()
        // A null value hides the banner. Otherwise the pair gives the build code and the version
        // name.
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
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text("Importing…", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
            }
            is ImportState.Done -> {
                // Duplicates are mentioned only when some were skipped. For example, "Imported 3
                // trips (1200 points, 2 duplicates skipped)", or "Imported 3 trips (1200 points)"
                // when none were skipped.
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
        // selectedTab holds 1 for drives and 0 for planned, while TabRow indexes its tabs in
        // display order, so the value is flipped here. The default of 1 opens the drives tab at
        // index 0.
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

        val shareBusyId by vm.shareBusyId.collectAsStateWithLifecycle()
        // Captures context once, so rows receive a plain (Trip) -> Unit callback.
        val shareTrip: (Trip) -> Unit = { trip ->
            vm.shareTrip(context, trip)
        }

        when (selectedTab) {
            0 -> {
                // Planned routes.
                val planned = trips.filter { it.activity == "planned" }
                LazyColumn(Modifier.fillMaxSize()) {
                    // The header is always the first item, even when there are no planned routes.
                    item { PlannedRoutesHeader(vm, onOpenTrip, onRouteLoaded, trips, savedRoutes) }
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
                        // Keys must be unique within the list, because Compose throws on a
                        // repeated key. Keying by id keeps each row's state when the list
                        // reorders.
                        items(planned, key = { it.id }) { TripRow(it, vm, onOpenTrip, shareTrip, shareBusyId) }
                    }
                }
            }
            else -> {
                // Date filter presets plus a custom range.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // "All" falls to the else branch and clears both bounds.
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
                    // Tapping this chip only opens the range dialog. The selection and range
                    // change on OK, and Cancel leaves both as they were.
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
                val drives = trips.filter { it.activity != "planned" }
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
                                Button(
                                    onClick = {
                                        awaitingExport.value = TimelineNav.openTimelineSettings(context)
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text("Step 1: export on Google (opens Google's own page)")
                                }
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
                    val thumbs by vm.tripThumbs.collectAsStateWithLifecycle()
                    LazyColumn {
                        // Drive rows also receive the thumbnail map; planned rows do not.
                        items(drives, key = { it.id }) { TripRow(it, vm, onOpenTrip, shareTrip, thumbs, shareBusyId) }
                    }
                }
            }
        }
    }

    // About dialog: version, update check and restore.
    if (showAbout) {
        // Context captured inside the dialog for the toast and the install button.
        val aboutContext = LocalContext.current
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
                    // Held with remember inside the dialog, so the field empties each time the
                    // dialog is closed and reopened.
                    var phone by remember { mutableStateOf("") }
                    OutlinedTextField(
                        value = phone,
                        onValueChange = { phone = it },
                        label = { Text("Bring back your point history") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Only digits count toward the minimum, so spaces and dashes do not. For
                    // example, "12 34 567" has 7 digits and enables the button.
                    val digits = phone.count { it.isDigit() }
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
                    // A null status, or a false first value, shows the check button instead of
                    // install.
                    if (update?.first == true) {
                        TextButton(onClick = {
                            AppUpdater.start(aboutContext, "https://updates.example/syterex/app.apk", "update")
                        }) { Text("Install update") }
                    } else {
                        // Passes the same build number that the version line shows.
                        TextButton(onClick = { vm.checkForUpdate(93) }) { Text("Check for update") }
                    }
                    TextButton(onClick = { showAbout = false }) { Text("Close") }
                }
            },
        )
    }

    if (showRangePicker) {
        // Created inside the if, so each opening of the dialog starts with no dates selected.
        val rangeState = rememberDateRangePickerState()
        DatePickerDialog(
            onDismissRequest = { showRangePicker = false },
            dismissButton = { TextButton(onClick = { showRangePicker = false }) { Text("Cancel") } },
            confirmButton = {
                TextButton(onClick = {
                    // Extend the end day to its last millisecond so the range includes it.
                    val from = rangeState.selectedStartDateMillis
                    val to = rangeState.selectedEndDateMillis?.let { it + 86_399_999L }
                    vm.setRange(DateRange(from, to))
                    preset = "Custom"
                    showRangePicker = false
                }) { Text("OK") }
            },
        ) { DateRangePicker(state = rangeState, modifier = Modifier.weight(1f)) }
    }
}
