package com.syterex.app.ui.trips

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberUpdatedMarkerState
import com.syterex.app.data.local.TripMedia
import com.syterex.app.data.local.TripPoint
import com.syterex.app.data.remote.CopilotApi
import com.syterex.app.util.GeoUtils
import com.syterex.app.util.TripShare
import kotlinx.coroutines.delay

/** Index of the point nearest to (lat, lng): where the replay reaches a media item or a sight. */
private fun nearestIndex(points: List<TripPoint>, lat: Double, lng: Double): Int =
    points.indices.minByOrNull { GeoUtils.haversineMeters(points[it].lat, points[it].lng, lat, lng) } ?: 0

/** Plays a recorded trip along its track with its photos, videos and catalog sights. */
@Composable
fun TripReplayScreen(onBack: () -> Unit, vm: TripReplayViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val trip by vm.trip.collectAsStateWithLifecycle()
    val points = vm.points.collectAsStateWithLifecycle()
    val media by vm.media.collectAsStateWithLifecycle()
    val sights by vm.sights.collectAsStateWithLifecycle()
    val shareBusy by vm.shareBusy.collectAsStateWithLifecycle()

    val playing = remember { mutableStateOf(false) }
    val index = remember { mutableIntStateOf(0) }
    val playedMediaIds = remember { mutableStateOf(emptySet<Long>()) }
    // Opened by the playback as it passes them; selected* are opened by a tap.
    val overlayMedia = remember { mutableStateOf<TripMedia?>(null) }
    val overlaySight = remember { mutableStateOf<CopilotApi.RouteSight?>(null) }
    val selectedMedia = remember { mutableStateOf<TripMedia?>(null) }
    val selectedSight = remember { mutableStateOf<CopilotApi.RouteSight?>(null) }
    var showShare by remember { mutableStateOf(false) }
    var showSubmit by remember { mutableStateOf(false) }

    val latLngs = remember(points.value) { points.value.map { LatLng(it.lat, it.lng) } }
    val mediaAt = remember(points.value, media) { media.associateWith { nearestIndex(points.value, it.lat, it.lng) } }
    val sightsAt = remember(points.value, sights) { sights.associateWith { nearestIndex(points.value, it.lat, it.lng) } }
    val attachLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onAttachPicked(vm, points, index, uri)
    }

    // One point per tick, about 20 s for the whole track; media and sights open as their nearest
    // point is reached. Stops at the last point.
    LaunchedEffect(playing.value, latLngs, mediaAt, sightsAt) {
        while (playing.value && index.intValue < latLngs.lastIndex) {
            delay((20_000L / latLngs.size).coerceIn(16L, 250L))
            val i = ++index.intValue
            mediaAt.entries.firstOrNull { (m, at) -> at <= i && m.id !in playedMediaIds.value }?.let { (m, _) ->
                playedMediaIds.value += m.id
                overlayMedia.value = m
            }
            sightsAt.entries.firstOrNull { it.value == i }?.let { overlaySight.value = it.key }
        }
        playing.value = false
    }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text(
                trip?.name ?: "Trip", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            IconButton(onClick = {
                trip?.let { context.startActivity(TripShare.shareIntent(context, it, points.value)) }
            }) { Icon(Icons.Outlined.FileDownload, "Export as file") }
            if (shareBusy) CircularProgressIndicator(Modifier.size(24.dp))
            else IconButton(onClick = { showShare = true }) { Icon(Icons.Outlined.Share, "Share web link") }
        }

        Box(Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(12.dp))) {
            val cameraState = rememberCameraPositionState()
            LaunchedEffect(latLngs) {
                latLngs.firstOrNull()?.let { cameraState.position = CameraPosition.fromLatLngZoom(it, 12f) }
            }
            GoogleMap(Modifier.fillMaxSize(), cameraPositionState = cameraState) {
                if (latLngs.size > 1) Polyline(points = latLngs, color = MaterialTheme.colorScheme.primary, width = 10f)
                latLngs.getOrNull(index.intValue)?.let {
                    Marker(
                        state = rememberUpdatedMarkerState(it),
                        title = "Now",
                        icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE),
                    )
                }
                media.forEach { m ->
                    Marker(
                        state = rememberUpdatedMarkerState(LatLng(m.lat, m.lng)),
                        title = m.description,
                        icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE),
                        onClick = { openMedia(m, playing, overlayMedia, selectedMedia); true },
                    )
                }
                sights.forEach { s ->
                    Marker(
                        state = rememberUpdatedMarkerState(LatLng(s.lat, s.lng)),
                        title = s.name,
                        icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN),
                        onClick = { openSight(s, playing, overlaySight, selectedSight); true },
                    )
                }
            }
            // What the playback just reached; a tap closes it.
            Column(Modifier.align(Alignment.BottomCenter).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                overlaySight.value?.let { s ->
                    ReachedCard(s.imageUrl, s.name, s.description) { overlaySight.value = null }
                }
                overlayMedia.value?.let { m ->
                    ReachedCard(m.filePath, m.description ?: if (m.isVideo) "Video" else "Photo", null) {
                        overlayMedia.value = null
                    }
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { togglePlayback(latLngs, playing, index, playedMediaIds) }) {
                if (playing.value) Icon(Icons.Filled.Pause, "Pause") else Icon(Icons.Filled.PlayArrow, "Play")
            }
            LinearProgressIndicator(
                progress = { if (latLngs.size > 1) index.intValue / latLngs.lastIndex.toFloat() else 0f },
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { launchAttachPicker(playing, attachLauncher) }) { Text("Attach here") }
        }
        Row {
            TextButton(onClick = {
                vm.followOnMap()
                Toast.makeText(context, "Following this trip on the map", Toast.LENGTH_SHORT).show()
            }) { Text("Follow on map") }
            TextButton(onClick = { showSubmit = true }, enabled = !shareBusy) { Text("Submit to library") }
        }

        if (media.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(media, key = { it.id }) { m ->
                    AsyncImage(
                        model = m.filePath,
                        contentDescription = m.description ?: if (m.isVideo) "Video" else "Photo",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp))
                            .clickable { openMedia(m, playing, overlayMedia, selectedMedia) },
                    )
                }
            }
        }
        if (sights.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(sights) { s ->
                    AssistChip(onClick = { openSight(s, playing, overlaySight, selectedSight) }, label = { Text(s.name) })
                }
            }
        }
    }

    selectedMedia.value?.let { m ->
        DetailDialog(m.filePath, m.description ?: if (m.isVideo) "Video" else "Photo", null) { selectedMedia.value = null }
    }
    selectedSight.value?.let { s ->
        DetailDialog(s.imageUrl, s.name, s.description) { selectedSight.value = null }
    }

    if (showShare) {
        var access by remember { mutableStateOf("link") }
        var emails by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showShare = false },
            title = { Text("Share a web link") },
            text = {
                Column {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(access == "link", { access = "link" }, label = { Text("Anyone with the link") })
                        FilterChip(access == "invited", { access = "invited" }, label = { Text("Only invited") })
                    }
                    OutlinedTextField(
                        value = emails,
                        onValueChange = { emails = it },
                        label = { Text("Emails (optional, comma separated)") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val list = emails.split(',', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }
                    vm.createWebShare(access, list) { url ->
                        showShare = false
                        sendUrl(context, url)
                    }
                }, enabled = !shareBusy) { Text(if (shareBusy) "Creating…" else "Create link") }
            },
            dismissButton = { TextButton(onClick = { showShare = false }) { Text("Cancel") } },
        )
    }

    if (showSubmit) {
        var name by remember { mutableStateOf(trip?.name.orEmpty()) }
        var description by remember { mutableStateOf(trip?.description.orEmpty()) }
        var routeType by remember { mutableStateOf("mixed") }
        AlertDialog(
            onDismissRequest = { showSubmit = false },
            title = { Text("Submit to the library") },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                    OutlinedTextField(description, { description = it }, label = { Text("Description") })
                    Spacer(Modifier.height(8.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(listOf("direct", "scenic", "mixed", "offroad")) { type ->
                            FilterChip(routeType == type, { routeType = type }, label = { Text(type) })
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.submitToLibrary(name.trim(), description.trim().ifEmpty { null }, routeType) { ok ->
                        showSubmit = false
                        val msg = if (ok) "Submitted to the library" else "Couldn't submit the trip"
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    }
                }, enabled = name.isNotBlank() && !shareBusy) { Text(if (shareBusy) "Submitting…" else "Submit") }
            },
            dismissButton = { TextButton(onClick = { showSubmit = false }) { Text("Cancel") } },
        )
    }
}

/** A photo and caption over the map for what the playback reached. */
@Composable
private fun ReachedCard(image: String?, title: String, text: String?, onClose: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClose),
        shape = RoundedCornerShape(12.dp),
        tonalElevation = 4.dp,
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            image?.let {
                AsyncImage(it, null, Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
            }
            Column(Modifier.padding(horizontal = 8.dp)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                text?.let { Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 3) }
            }
        }
    }
}

/** A tapped media item or sight: its photo, name and description. */
@Composable
private fun DetailDialog(image: String?, title: String, text: String?, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = {
            Column {
                image?.let {
                    AsyncImage(
                        it, null, Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                text?.let { Spacer(Modifier.height(8.dp)); Text(it) }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
    )
}
