package com.syterex.app.ui.map

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.syterex.app.data.remote.CopilotApi
import com.syterex.app.service.TripRecordingService
import com.syterex.app.util.GeoUtils
import kotlinx.coroutines.launch
import java.io.File

private fun setShowQuickCamera(showQuickCamera: MutableState<Boolean>, value: Boolean) {
    showQuickCamera.value = value
}

private fun getVideoCaptureFile(videoCaptureFile: MutableState<File?>): File? = videoCaptureFile.value

private fun setVideoCaptureFile(videoCaptureFile: MutableState<File?>, file: File?) {
    videoCaptureFile.value = file
}

/**
 * The video camera returned. A saved clip is attached to the current recording; either way
 * the pending capture file is cleared.
 */
private fun onVideoCaptured(
    vm: MapViewModel,
    videoCaptureFile: MutableState<File?>,
    saved: Boolean,
) {
    val file = videoCaptureFile.value
    if (saved && file != null) {
        vm.attachCapturedVideoToRecording(file)
    }
    // The pending file is cleared even when nothing was saved, so a later capture never reattaches
    // an old file.
    videoCaptureFile.value = null
}

private fun getMicPressedAt(micPressedAt: MutableState<Long>): Long = micPressedAt.value

private fun setMicPressedAt(micPressedAt: MutableState<Long>, value: Long) {
    micPressedAt.value = value
}

internal fun onMicPressStart(
    context: android.content.Context,
    vm: MapViewModel,
    audioPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    voiceError: MutableState<String?>,
    micPressedAt: MutableState<Long>,
    isListening: MutableState<Boolean>,
) {
    // A stale voice error is cleared on every press, including one that only triggers the
    // permission prompt.
    voiceError.value = null
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
        // The capture does not start after the grant. The user has to press again, and isListening
        // stays false so the matching release does nothing.
        audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    micPressedAt.value = System.currentTimeMillis()
    // Listening is flagged only when the capture actually started.
    if (vm.startVoiceCapture()) isListening.value = true
}

/**
 * The mic was released. A hold shorter than 400ms is a stray tap: cancel the capture and nudge
 * the user to hold. A real hold stops recording, shows the transcribing state, and submits the
 * transcript to the query flow.
 */
internal fun onMicRelease(
    vm: MapViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    isListening: MutableState<Boolean>,
    micPressedAt: MutableState<Long>,
    voiceError: MutableState<String?>,
    transcribing: MutableState<Boolean>,
    query: MutableState<String>,
    copilotVm: com.syterex.app.ui.copilot.CopilotViewModel,
) {
    // A press that never began listening does not start a capture here. That covers a missing
    // permission or a failed startVoiceCapture, and such a release is ignored. This also stops a
    // second release from finishing the capture twice.
    if (!isListening.value) return
    isListening.value = false
    // The hold is measured from the timestamp set in onMicPressStart, which is only written once
    // the permission is granted.
    val heldMs = System.currentTimeMillis() - micPressedAt.value
    if (heldMs < 400L) {
        vm.cancelVoiceCapture()
        voiceError.value = "Hold the mic down while you talk, release to send"
        return
    }
    // Transcribing is set before the coroutine suspends, so the waiting state shows until
    // finishVoiceCapture returns. It is cleared before the result is checked, whatever the
    // outcome.
    transcribing.value = true
    scope.launch {
        val captured = vm.finishVoiceCapture()
        transcribing.value = false
        when {
            // Null or blank transcripts leave the current query untouched.
            captured.isNullOrBlank() -> voiceError.value = "Didn't catch that — hold and try again"
            else -> {
                query.value = captured
                vm.clearPlaceResults()
                submitQuery(vm, copilotVm, query, captured, fromVoice = true)
            }
        }
    }
}

private fun onVoiceResult(
    vm: MapViewModel,
    query: MutableState<String>,
    copilotVm: com.syterex.app.ui.copilot.CopilotViewModel,
    result: androidx.activity.result.ActivityResult,
) {
    // No data means the recognizer was cancelled or returned nothing, and the query is left as it
    // was.
    if (result.data == null) return
    val spoken = result.data
        ?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)
        ?.firstOrNull()
        ?: return
    if (spoken.isBlank()) return
    query.value = spoken
    vm.clearPlaceResults()
    // Voice results are deliberate speech — submit them straight away instead of just
    // pre-filling the box.
    submitQuery(vm, copilotVm, query, spoken, fromVoice = true)
}

private fun getRouteBuiltAt(routeBuiltAt: State<Long>): Long = routeBuiltAt.value

private fun getAutoResumedTrip(autoResumedTrip: MutableState<Boolean>): Boolean = autoResumedTrip.value

private fun setAutoResumedTrip(autoResumedTrip: MutableState<Boolean>, value: Boolean) {
    autoResumedTrip.value = value
}

/**
 * Keeps the screen on while in trip mode; the flag is cleared again when the effect leaves.
 */
private fun onTripDisposableEffect(
    activity: android.app.Activity?,
    tripMode: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // The flag is added only if trip mode is on when the effect starts. onDispose clears it
    // regardless, which does no harm when it was never set.
    if (tripMode.value && activity != null) {
        activity.window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    return scope.onDispose {
        activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

private fun getZoomTier(zoomTier: State<Int>): Int = zoomTier.value

private fun getPreviewing(previewing: MutableState<Boolean>): Boolean = previewing.value

private fun setPreviewing(previewing: MutableState<Boolean>, value: Boolean) {
    previewing.value = value
}

private fun getPreviewIndex(previewIndex: MutableState<Int>): Int = previewIndex.value

private fun setPreviewIndex(previewIndex: MutableState<Int>, index: Int) {
    previewIndex.value = index
}

private fun getPreviewSight(previewSight: MutableState<com.syterex.app.data.remote.PlaceResult?>): com.syterex.app.data.remote.PlaceResult? = previewSight.value

private fun setPreviewSight(previewSight: MutableState<com.syterex.app.data.remote.PlaceResult?>, result: com.syterex.app.data.remote.PlaceResult?) {
    previewSight.value = result
}

private fun getExpandedSight(expandedSight: MutableState<com.syterex.app.data.remote.PlaceResult?>): com.syterex.app.data.remote.PlaceResult? = expandedSight.value

internal fun setExpandedSight(expandedSight: MutableState<com.syterex.app.data.remote.PlaceResult?>, result: com.syterex.app.data.remote.PlaceResult?) {
    expandedSight.value = result
}

private fun getPassedSights(passedSights: MutableState<Set<String>>): Set<String> = passedSights.value

private fun setPassedSights(passedSights: MutableState<Set<String>>, set: Set<String>) {
    passedSights.value = set
}

private fun getPreviewStopFlash(previewStopFlash: MutableState<com.syterex.app.data.local.RouteStop?>): com.syterex.app.data.local.RouteStop? = previewStopFlash.value

private fun setPreviewStopFlash(previewStopFlash: MutableState<com.syterex.app.data.local.RouteStop?>, stop: com.syterex.app.data.local.RouteStop?) {
    previewStopFlash.value = stop
}

private fun getFlashedStops(flashedStops: MutableState<Set<Long>>): Set<Long> = flashedStops.value

private fun setFlashedStops(flashedStops: MutableState<Set<Long>>, set: Set<Long>) {
    flashedStops.value = set
}

internal fun getAddedSightNames(addedSightNames: MutableState<Set<String>>): Set<String> = addedSightNames.value

internal fun setAddedSightNames(addedSightNames: MutableState<Set<String>>, set: Set<String>) {
    addedSightNames.value = set
}

private fun onMapClick(
    vm: MapViewModel,
    builderMode: MutableState<Boolean>,
    builderPoints: MutableState<List<LatLng>>,
    showFilters: MutableState<Boolean>,
    query: MutableState<String>,
    latLng: LatLng,
) {
    if (builderMode.value) {
        // Tap order is waypoint order, and repeated taps on the same spot add duplicate points.
        builderPoints.value = builderPoints.value + latLng
    } else {
        // Outside the route builder, tapping the map closes the filters and clears the search.
        showFilters.value = false
        query.value = ""
        vm.clearPlaceResults()
    }
}

/**
 * Opens the sight's own reading overlay and closes its preview card.
 */
private fun onExpandSight(
    sight: com.syterex.app.data.remote.PlaceResult,
    expandedSight: MutableState<com.syterex.app.data.remote.PlaceResult?>,
    previewSight: MutableState<com.syterex.app.data.remote.PlaceResult?>,
) {
    expandedSight.value = sight
    previewSight.value = null
}

internal fun getAddedSights(addedSights: MutableState<Set<String>>): Set<String> = addedSights.value

private fun setAddedSights(addedSights: MutableState<Set<String>>, set: Set<String>) {
    addedSights.value = set
}

/**
 * Splices a suggested sight into the builder's waypoints. With fewer than two points it is
 * appended; otherwise it goes between the consecutive pair whose path grows least by passing
 * through it. The sight's name is then recorded as added.
 */
internal fun addSightToRoute(
    builderPoints: MutableState<List<LatLng>>,
    addedSights: MutableState<Set<String>>,
    sight: CopilotApi.RouteSight,
) {
    val point = LatLng(sight.lat, sight.lng)
    val points = builderPoints.value
    // An empty list becomes just the sight, and a single point gets the sight after it, since
    // there is no pair to split.
    val updated = if (points.size < 2) {
        points + point
    } else {
        var bestIndex = 1
        var bestCost = Double.MAX_VALUE
        for (k in 0 until points.size - 1) {
            val a = points[k]
            val b = points[k + 1]
            // Cost is the detour through the sight: a→p plus p→b minus a→b. For example, with a→b
            // at 10 km, a→p at 6 km and p→b at 5 km, the cost is 1 km. The pair with the smallest
            // detour wins.
            val cost = GeoUtils.haversineMeters(a.latitude, a.longitude, point.latitude, point.longitude) +
                GeoUtils.haversineMeters(point.latitude, point.longitude, b.latitude, b.longitude) -
                GeoUtils.haversineMeters(a.latitude, a.longitude, b.latitude, b.longitude)
            // Strict less-than keeps the earliest pair on a tie. The first finite cost always
            // replaces MAX_VALUE, so the initial bestIndex of 1 only stands until then.
            if (cost < bestCost) {
                bestCost = cost
                // k + 1 places the sight after points[k], between a and b, so the first and last
                // waypoints never move.
                bestIndex = k + 1
            }
        }
        points.toMutableList().apply { add(bestIndex, point) }
    }
    builderPoints.value = updated
    // Sights are tracked by name, so two sights sharing a name count as one added sight.
    addedSights.value = addedSights.value + sight.name
}

private fun getBuiltName(builtName: MutableState<String>): String = builtName.value

private fun setBuiltName(builtName: MutableState<String>, s: String) {
    builtName.value = s
}

private fun getBuiltDescription(builtDescription: MutableState<String>): String = builtDescription.value

private fun setBuiltDescription(builtDescription: MutableState<String>, s: String) {
    builtDescription.value = s
}

internal fun getBuiltType(builtType: MutableState<String>): String = builtType.value

internal fun setBuiltType(builtType: MutableState<String>, s: String) {
    builtType.value = s
}

private fun startTripRecording(context: android.content.Context, hasLocation: MutableState<Boolean>) {
    // Without location access this does nothing and gives no feedback.
    if (!hasLocation.value) return
    TripRecordingService.start(context)
}

internal fun isRecordingPaused(recordingPaused: State<Boolean>): Boolean = recordingPaused.value

private fun onTripStop(
    scope: kotlinx.coroutines.CoroutineScope,
    tripMode: MutableState<Boolean>,
    isFollowing: MutableState<Boolean>,
    cameraPositionState: com.google.maps.android.compose.CameraPositionState,
) {
    tripMode.value = false
    isFollowing.value = false
    // Leaving trip mode: drop the follow-mode tilt and heading.
    scope.launch {
        // animate suspends, hence the coroutine. Starting from the current position keeps the
        // target and zoom, and only tilt and bearing are reset.
        cameraPositionState.animate(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder(cameraPositionState.position)
                    .tilt(0f)
                    .bearing(0f)
                    .build()
            )
        )
    }
}
