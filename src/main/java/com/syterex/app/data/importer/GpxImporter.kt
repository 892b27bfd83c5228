/*
 * Reads a GPX document from a content URI and saves each track or route with at least two points
 * as a planned trip through TripDao. import opens the stream, parse walks the XML once with a pull
 * parser into a GpxFile, and then each track is named, skipped if a planned trip already has that
 * name, downsampled, given timestamps and inserted with its points. looksLikeGpx is a separate
 * cheap check that reads only the start of the file, and displayName supplies a fallback name.
 * Import work runs on Dispatchers.IO.
 */
package com.syterex.app.data.importer

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.syterex.app.data.local.Trip
import com.syterex.app.data.local.TripDao
import com.syterex.app.data.local.TripPoint
import com.syterex.app.util.GeoUtils
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.InputStream
import java.time.Instant
import java.time.OffsetDateTime
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Imports the `<trk>` tracks and `<rte>` routes of GPX files as planned trips.
 * Standalone waypoints are ignored.
 */
@Singleton
class GpxImporter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripDao: TripDao
) {

    private companion object {
        /** Synthetic average speed (m/s) used to derive timestamps for untimed GPX routes. */
        const val PLANNED_SPEED_MPS = 17.9

        /** Cap on stored points per imported route. */
        const val MAX_POINTS = 4000
    }

    /** Quick check of the first bytes for a `<gpx` tag. */
    fun looksLikeGpx(uri: Uri): Boolean = try {
        context.contentResolver.openInputStream(uri)?.use { input ->
            val head = ByteArray(512)
            // A single read may return fewer than 512 bytes, and returns -1 on an empty stream,
            // which the read > 0 check turns into false.
            val read = input.read(head)
            // A `<gpx` tag that starts after the first 512 bytes, for example behind a long prolog
            // or comment, is not found.
            read > 0 && String(head, 0, read, Charsets.UTF_8).contains("<gpx", ignoreCase = true)
        } ?: false
    } catch (_: Exception) {
        // A null stream or any exception while opening or reading gives false rather than an
        // error.
        false
    }

    suspend fun import(uri: Uri): ImportResult = withContext(Dispatchers.IO) {
        // removeSuffix is case-sensitive, so a name such as "Trip.GPX" keeps its extension.
        val fileName = displayName(uri)?.removeSuffix(".gpx")
        val parsed = context.contentResolver.openInputStream(uri)?.use { parse(it) }
            ?: throw IllegalArgumentException("Could not open the selected file")

        // Tracks with fewer than two points are dropped here, so a file that holds only such
        // tracks raises the error below.
        val validTracks = parsed.tracks.filter { it.points.size >= 2 }
        if (validTracks.isEmpty()) {
            throw IllegalArgumentException("No tracks or routes found in the GPX file")
        }

        var importedTracks = 0
        var skippedExisting = 0
        var importedPoints = 0

        // Each track starts at this time offset by its index, so start times stay distinct.
        val baseTime = System.currentTimeMillis()

        // Unnamed tracks that share the metadata name (or the default) are numbered, so each keeps
        // a name of its own.
        val unnamedTracks = validTracks.count { it.name == null }
        // The index counts valid tracks only. With tracks [named "A", unnamed, unnamed] and
        // metadata name "Alps", the unnamed ones become "Alps (2)" and "Alps (3)". The file-name
        // fallback numbers whenever there is more than one valid track.
        validTracks.forEachIndexed { index, track ->
            val name = track.name
                ?: parsed.gpxName?.let { if (unnamedTracks > 1) "$it (${index + 1})" else it }
                ?: fileName?.let { if (validTracks.size > 1) "$it (${index + 1})" else it }
                ?: if (unnamedTracks > 1) "Imported route (${index + 1})" else "Imported route"

            // Deduplication is by name only, so re-importing the same file skips every track that
            // kept its earlier name.
            if (tripDao.countPlannedByName(name) > 0) {
                skippedExisting++
                return@forEachIndexed
            }

            // The per-index offset only matters when timestamps are synthesized.
            val points = downsample(track.points)
                .let { timestamped(it, baseTime + index) }

            // The trip's start and end come from the processed points, which are never empty
            // because each track has at least two points.
            tripDao.insertTripWithPoints(
                Trip(
                    name = name,
                    startedAt = points.first().timestamp,
                    endedAt = points.last().timestamp,
                    activity = "planned"
                )
            ) { tripId ->
                points.map {
                    TripPoint(tripId = tripId, lat = it.lat, lng = it.lng, timestamp = it.timestamp)
                }
            }
            importedTracks++
            importedPoints += points.size
        }

        ImportResult(importedTracks, importedPoints, skippedExisting)
    }

    private data class GpxPoint(val lat: Double, val lng: Double, val timestamp: Long?)

    private data class GpxTrack(val name: String?, val points: List<GpxPoint>)

    private data class GpxFile(val gpxName: String?, val tracks: List<GpxTrack>)

    private fun parse(input: InputStream): GpxFile {
        /**
         * Namespace awareness makes parser.name the local name, so prefixed GPX elements still
         * match the tags below.
         */
        val parser = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }.newPullParser()
        parser.setInput(input, null)

        var gpxName: String? = null
        val tracks = mutableListOf<GpxTrack>()
        var trackName: String? = null
        var trackPoints: MutableList<GpxPoint>? = null
        var inMetadata = false
        var inPoint = false
        var pointLat: Double? = null
        var pointLng: Double? = null
        var pointTime: Long? = null

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                // A non-null trackPoints means the parser is inside a trk or rte, and inPoint
                // marks the inside of a trkpt or rtept.
                XmlPullParser.START_TAG -> when (parser.name) {
                    "trk", "rte" -> {
                        trackName = null
                        trackPoints = mutableListOf()
                    }
                    "metadata" -> inMetadata = true
                    "trkpt", "rtept" -> {
                        inPoint = true
                        pointLat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
                        pointLng = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
                        pointTime = null
                    }
                    "time" -> if (inPoint) pointTime = parseTimeOrNull(parser.nextText())
                    "name" -> {
                        // nextText throws on an element that has child elements, and that
                        // exception propagates out of import.
                        val text = parser.nextText().trim().ifEmpty { null }
                        // A point's own <name> is a waypoint label, not a route name.
                        if (!inPoint) {
                            // The first name seen in a track wins, whether it comes before or
                            // after the points. The first metadata name wins for the file.
                            if (trackPoints != null && trackName == null) {
                                trackName = text
                            } else if (inMetadata && gpxName == null) {
                                gpxName = text
                            }
                        }
                    }
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "trk", "rte" -> {
                        // Tracks are added even with no points and are filtered out later in
                        // import.
                        trackPoints?.let { tracks += GpxTrack(trackName, it) }
                        trackPoints = null
                    }
                    "metadata" -> inMetadata = false
                    "trkpt", "rtept" -> {
                        val lat = pointLat
                        val lng = pointLng
                        // A point with a missing or unparseable lat or lon is dropped silently.
                        if (lat != null && lng != null) {
                            trackPoints?.add(GpxPoint(lat, lng, pointTime))
                        }
                        inPoint = false
                        pointLat = null
                        pointLng = null
                    }
                }
            }
            event = parser.next()
        }
        return GpxFile(gpxName, tracks)
    }

    data class RawTripPoint(val lat: Double, val lng: Double, val timestamp: Long)

    /** Evenly samples long tracks down to [MAX_POINTS] points and keeps the last point. */
    private fun downsample(points: List<GpxPoint>): List<GpxPoint> = if (points.size <= MAX_POINTS) {
        points
    } else {
        // For 10000 points the step is 2.5, giving indices 0, 2, 5, 7 … 9997 plus index 9999, so
        // the result has MAX_POINTS + 1 points.
        val step = points.size.toDouble() / MAX_POINTS
        buildList {
            for (i in 0 until MAX_POINTS) add(points[(i * step).toInt()])
            add(points.last())
        }
    }

    private fun timestamped(points: List<GpxPoint>, baseTime: Long): List<RawTripPoint> {
        // Honor real GPX timestamps when every point has one and time moves forward.
        val times = points.mapNotNull { it.timestamp }
        // Time must strictly increase. One missing, equal or earlier time makes the whole track
        // use synthesized times.
        val hasMonotonicTimes = times.size == points.size &&
            times.zipWithNext().all { (a, b) -> b > a }
        if (hasMonotonicTimes) {
            return points.map {
                RawTripPoint(it.lat, it.lng, it.timestamp!!)
            }
        }

        // Otherwise synthesize travel time at a fixed speed.
        var time = baseTime
        return points.mapIndexed { i, p ->
            if (i > 0) {
                val prev = points[i - 1]
                // At 17.9 m/s, a 1000 m gap takes about 55.87 s, which adds 55865 ms.
                val seconds = GeoUtils.haversineMeters(prev.lat, prev.lng, p.lat, p.lng) / PLANNED_SPEED_MPS
                // The minimum of 1 ms keeps synthesized times strictly increasing even between
                // identical coordinates.
                time += (seconds * 1000).toLong().coerceAtLeast(1)
            }
            RawTripPoint(p.lat, p.lng, time)
        }
    }

    /**
     * Instant.parse handles forms such as "2020-01-01T10:00:00Z", and OffsetDateTime handles
     * explicit offsets such as "+02:00". A time with no zone fails both, becomes null and forces
     * synthesized timing.
     */
    private fun parseTimeOrNull(iso: String): Long? = try {
        Instant.parse(iso.trim()).toEpochMilli()
    } catch (_: Exception) {
        try {
            OffsetDateTime.parse(iso.trim()).toInstant().toEpochMilli()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A failed query or an empty cursor gives null, and import then falls back to the metadata
     * name or the default name.
     */
    private fun displayName(uri: Uri): String? = try {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
    } catch (_: Exception) {
        null
    }
}
