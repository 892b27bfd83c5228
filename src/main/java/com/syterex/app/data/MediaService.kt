package com.syterex.app.data

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.google.android.gms.maps.model.LatLng
import com.syterex.app.data.local.TripMedia
import com.syterex.app.data.model.Category
import com.syterex.app.data.remote.CopilotApi
import com.syterex.app.data.remote.SyncManager
import com.syterex.app.data.repo.LocationsRepository
import com.syterex.app.data.repo.TripRepository
import com.syterex.app.util.GeoUtils
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Handles photo/video capture during a trip: saves the media with a location,
 * stores the record against the trip, and asks the Copilot for a short note about it.
 */
@Singleton
class MediaService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripRepo: TripRepository,
    private val locationsRepo: LocationsRepository,
    private val copilotApi: CopilotApi,
    private val syncManager: SyncManager
) {
    /**
     * SupervisorJob keeps one failed attach from cancelling the shared scope, so later attaches
     * still run on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun mediaDir(): File = File(context.filesDir, "media").apply { mkdirs() }

    /** A fresh image file to capture into. */
    fun newCaptureFile(): File = File(mediaDir(), "img_${System.currentTimeMillis()}.jpg")

    /** A fresh video file to capture into. */
    fun newVideoCaptureFile(): File = File(mediaDir(), "vid_${System.currentTimeMillis()}.mp4")

    /**
     * Attaches a captured video. Video can't carry EXIF GPS like photos, so the location
     * is resolved from the recorded route: the trip point whose timestamp is closest to
     * when the video started. [fallbackLat]/[fallbackLng] are only used if no
     * track point exists.
     */
    suspend fun attachCapturedVideo(
        tripId: Long,
        file: File,
        fallbackLat: Double,
        fallbackLng: Double
    ) {
        // An unreadable or missing duration becomes 0 rather than failing the attach.
        val durationMs = runCatching {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(file.absolutePath)
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                } finally {
                    release()
                }
            }
        }.getOrNull() ?: 0L

        // Start is estimated as now minus duration, e.g. a 30,000 ms clip attached at T gives T −
        // 30,000. A duration of 0 makes this plain now.
        val videoStart = System.currentTimeMillis() - durationMs
        val points = runCatching { tripRepo.points(tripId) }.getOrDefault(emptyList())
        // Closest by absolute time difference. With no track points this is null and the fallback
        // coordinates are used.
        val nearest = points.minByOrNull { abs(it.timestamp - videoStart) }
        val lat = nearest?.lat ?: fallbackLat
        val lng = nearest?.lng ?: fallbackLng

        attach(
            tripId = tripId,
            file = file,
            isVideo = true,
            lat = lat,
            lng = lng,
            timestamp = videoStart,
            durationMs = durationMs.takeIf { it > 0 }
        )
    }

    /**
     * Copies a user-picked Photos/Gallery item into app storage and reads an image's
     * EXIF GPS if it has one, or a video's duration. Returns null on failure.
     */
    suspend fun importPicked(uri: Uri): PickedMedia? = withContext(Dispatchers.IO) {
        runCatching {
            // An unknown MIME type falls through as "", so the item is treated and named as a jpg
            // image.
            val type = context.contentResolver.getType(uri) ?: ""
            val isVideo = type.startsWith("video")
            val ext = if (isVideo) "mp4" else "jpg"
            val out = File(mediaDir(), "pick_${System.currentTimeMillis()}.$ext")
            // A null stream throws here and the whole import returns null. The copy must finish
            // before EXIF or duration is read from the file.
            context.contentResolver.openInputStream(uri)!!.use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output) }
            }

            var loc: LatLng? = null
            if (!isVideo) {
                // An EXIF read failure only leaves loc null and does not fail the import.
                runCatching {
                    ExifInterface(out.absolutePath).latLong?.let { (lat, lng) ->
                        loc = LatLng(lat, lng)
                    }
                }
            }

            val durationMs: Long? = if (isVideo) {
                runCatching {
                    MediaMetadataRetriever().run {
                        try {
                            setDataSource(out.absolutePath)
                            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                        } finally {
                            release()
                        }
                    }
                }.getOrNull()
            } else null

            PickedMedia(out, isVideo, loc, durationMs)
        }.getOrNull()
    }

    /**
     * Saves a captured/picked item against the trip with the given location, then calls
     * the Copilot for a note. Runs asynchronously; [onUpdated] fires once the item is
     * saved and again after the note step.
     */
    fun attach(
        tripId: Long,
        file: File,
        isVideo: Boolean,
        lat: Double,
        lng: Double,
        timestamp: Long = System.currentTimeMillis(),
        durationMs: Long? = null,
        onUpdated: (() -> Unit)? = null
    ) {
        // Returns at once. The caller hears about progress only through onUpdated.
        scope.launch {
            val media = TripMedia(
                tripId = tripId, filePath = file.absolutePath, isVideo = isVideo,
                lat = lat, lng = lng, timestamp = timestamp, durationMs = durationMs
            )
            // The generated id is needed for the description update and the synced copy.
            val id = tripRepo.addMedia(media)
            syncManager.logEvent("media_added", mapOf("video" to isVideo.toString()))
            // The first callback fires before the network call, so the saved item can appear
            // before its note.
            onUpdated?.invoke()

            // Gather richer context for the spot-specific note:
            val points = runCatching { tripRepo.points(tripId) }.getOrDefault(emptyList())
            val activity = tripRepo.classifyActivity(points)
            val stamp = Instant.ofEpochMilli(timestamp)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("EEEE h:mm a"))
            // Did the media get taken near a Personal location?
            val nearHome = runCatching {
                // first() reads only the current snapshot of saved locations. A Personal location
                // within 200 m counts as near home.
                locationsRepo.observeAll().first().any {
                    it.category == Category.PERSONAL &&
                        GeoUtils.haversineMeters(it.lat, it.lng, lat, lng) < 200
                }
            }.getOrDefault(false)
            // Where in the trip did this happen? (start vs end)
            val journeyCue = points.firstOrNull()?.let { first ->
                val distFromStart = GeoUtils.haversineMeters(first.lat, first.lng, lat, lng)
                // Integer division truncates, so 299,999 ms gives 4 minutes and still counts as
                // the start.
                val minutesIn = (timestamp - first.timestamp) / 60000
                // The start check comes first, so media taken within 5 minutes is never labelled
                // as a return, even near the start point.
                when {
                    minutesIn < 5 -> "near the start of the outing"
                    distFromStart < 150 -> "returning to the starting point of the outing"
                    else -> null
                }
            }

            // Photos only: send the image so it can be described.
            val description = copilotApi.describeMedia(
                imageFile = if (isVideo) null else file,
                lat = lat, lng = lng,
                activityType = activity,
                timestamp = stamp,
                nearHome = nearHome,
                journeyCue = journeyCue
            )
            // With no description, the record keeps its saved state and is still synced with its
            // id.
            val finalMedia = if (description != null) {
                tripRepo.setMediaDescription(id, description)
                media.copy(id = id, description = description)
            } else {
                media.copy(id = id)
            }
            // Syncing after the note step means the synced copy includes the description when one
            // was returned.
            syncManager.syncMediaMeta(finalMedia)
            onUpdated?.invoke()
        }
    }
}
