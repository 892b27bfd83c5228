package com.syterex.app.ui.trips

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.syterex.app.data.local.TripMedia
import com.syterex.app.data.local.TripPoint
import com.syterex.app.data.remote.CopilotApi

// Hands the share link to the selected Android target, or tells the user it couldn't be made.
internal fun sendUrl(context: Context, url: String?) {
    if (url == null) {
        Toast.makeText(context, "Couldn't create the share link", Toast.LENGTH_SHORT).show()
        return
    }
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "Watch my trip on SyteRex:\n$url")
    // The chooser asks for a target on every share instead of using a default app.
    context.startActivity(Intent.createChooser(send, "Share trip"))
}

// Tapping a sight pauses playback, closes any auto-opened sight and opens the tapped one.
internal fun openSight(
    sight: CopilotApi.RouteSight,
    playingState: MutableState<Boolean>,
    overlaySightState: MutableState<CopilotApi.RouteSight?>,
    selectedSightState: MutableState<CopilotApi.RouteSight?>
) {
    var playing by playingState
    var overlaySight by overlaySightState
    var selectedSight by selectedSightState
    playing = false
    // The auto-opened sight is cleared so that only the tapped sight stays open.
    overlaySight = null
    selectedSight = sight
}

// Tapping a media item pauses playback, closes any auto-opened media and opens the tapped one.
internal fun openMedia(
    item: TripMedia,
    playingState: MutableState<Boolean>,
    overlayMediaState: MutableState<TripMedia?>,
    selectedMediaState: MutableState<TripMedia?>
) {
    var playing by playingState
    var overlayMedia by overlayMediaState
    var selectedMedia by selectedMediaState
    playing = false
    // The auto-opened media is cleared so that only the tapped item stays open.
    overlayMedia = null
    selectedMedia = item
}

// Play/pause; starting again from the last point rewinds and forgets the media already shown.
internal fun togglePlayback(
    latLngs: List<*>,
    playingState: MutableState<Boolean>,
    indexState: MutableIntState,
    playedMediaIdsState: MutableState<Set<Long>>
) {
    var playing by playingState
    var index by indexState
    var playedMediaIds by playedMediaIdsState
    // lastIndex is -1 for an empty list, so with no points this check always passes and the index
    // resets to 0. Clearing the played IDs lets media show again on the next run.
    if (!playing && index >= latLngs.lastIndex) {
        index = 0
        playedMediaIds = emptySet()
    }
    playing = !playing
}

// Attaches the picked document to the point the replay is currently at.
internal fun onAttachPicked(
    vm: TripReplayViewModel,
    pointsState: State<List<TripPoint>>,
    indexState: MutableIntState,
    uri: Uri?
) {
    val points by pointsState
    val index by indexState
    // A null uri means the picker was cancelled, so nothing is attached. If the index is out of
    // range, getOrNull passes a null point.
    uri?.let { vm.attachAtPoint(it, points.getOrNull(index)) }
}

// Pauses playback and opens the picker for an image or video; launch failures are ignored.
internal fun launchAttachPicker(
    playingState: MutableState<Boolean>,
    attachLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    var playing by playingState
    playing = false
    // Any launch exception, such as no app handling the request, is dropped, and playback stays
    // paused.
    runCatching { attachLauncher.launch(arrayOf("image/*", "video/*")) }
}
