package com.syterex.app.ui.map

import com.google.android.gms.maps.model.LatLng
import com.syterex.app.service.RecordingState
import java.io.File

/**
 * Attach a recorded clip to the active trip, if one is running.
 *
 * Geotags it at exifLatLng, falling back to the current location, if present.
 */
class AttachRecordingToTrip(
    private val exifLatLng: LatLng?,
    private val model: MapViewModel,
    private val file: File,
    private val isVideo: Boolean,
    private val durationMs: Long?,
) {
    suspend fun run() {
        // Without an active trip the clip is not attached.
        val tripId = RecordingState.activeTripId.value ?: return
        // EXIF position wins; with neither it nor a current fix, nothing is attached.
        val ll = exifLatLng ?: model.currentLatLng() ?: return
        model.mediaService.attach(tripId, file, isVideo, ll.latitude, ll.longitude, durationMs = durationMs)
    }
}
