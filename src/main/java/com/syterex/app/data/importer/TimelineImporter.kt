/*
 * Streams a user-picked JSON location-history file, turns each recognized top-level shape into
 * lists of timestamped points, and stores each list as one trip with its points. import opens the
 * content URI and picks a reader by the first token and the top-level keys. All readers share one
 * JsonReader, and each must consume exactly the value it was handed so the next key lines up. Raw
 * GPS streams are cut into runs by segmentRawLocations, and the other formats are filtered per
 * segment. persist then drops duplicate start times and writes the rest through TripDao.
 */
package com.syterex.app.data.importer

import android.content.Context
import android.net.Uri
import android.util.JsonReader
import android.util.JsonToken
import com.syterex.app.data.local.Trip
import com.syterex.app.data.local.TripDao
import com.syterex.app.data.local.TripPoint
import com.syterex.app.util.GeoUtils
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.InputStreamReader
import java.time.Instant
import java.time.OffsetDateTime
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports a Google Timeline / Takeout location-history file entirely on-device.
 * Uses JsonReader streaming so large exports never load into memory at once.
 *
 * Supports these export formats plus an SyteRex "Export my trips" backup:
 *  - Records.json            { locations: [ { latitudeE7, longitudeE7, … } ] }
 *  - Semantic Location History: [ { startTime, timelinePath: [ { point, time } ] } ]
 *                               or { semanticSegments: [ … ] }
 *  - on-device Timeline export: { timelineObjects: [ { activitySegment } ] }
 *  - SyteRex backup           { syterexTrips: [ { points: [ [lat,lng,ts] ] } ] }
 *
 * Raw Records.json points are time-segmented into continuous movement runs,
 * so each drive becomes its own trip rather than one giant trip.
 */
@Singleton
class TimelineImporter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val tripDao: TripDao,
) {

    /**
     * Returns counts of imported trips, stored points and skipped duplicates. It throws
     * IllegalArgumentException when the URI cannot be opened, when the first token is neither
     * array nor object, or when no known key is present. An object holding several known keys has
     * all of them read, and their trips are concatenated in key order.
     */
    suspend fun import(uri: Uri): ImportResult = withContext(Dispatchers.IO) {
        val trips = mutableListOf<List<RawPoint>>()
        // Set as soon as a known key is seen, even if its reader yields no trips, so a recognized
        // file with nothing usable returns zero imported instead of throwing.
        var recognized = false
        context.contentResolver.openInputStream(uri)?.use { input ->
            JsonReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                when (reader.peek()) {
                    // A bare top-level array is only ever treated as Semantic Location History.
                    JsonToken.BEGIN_ARRAY -> {
                        recognized = true
                        trips += readSemanticSegments(reader)
                    }
                    JsonToken.BEGIN_OBJECT -> {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                "locations" -> {
                                    recognized = true
                                    // Raw fixes are filtered per record first, then cut into
                                    // movement runs.
                                    trips += segmentRawLocations(readRecordsLocations(reader))
                                }
                                "semanticSegments" -> {
                                    recognized = true
                                    trips += readSemanticSegments(reader)
                                }
                                "timelineObjects" -> {
                                    recognized = true
                                    trips += readTimelineObjects(reader)
                                }
                                "syterexTrips" -> {
                                    recognized = true
                                    trips += readSyteRexTrips(reader)
                                }
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                    }
                    else -> throw IllegalArgumentException("Not a JSON Timeline export")
                }
            }
        } ?: throw IllegalArgumentException("Could not open the selected file")

        // Reached with false for an empty object {} or one holding only unknown keys.
        if (!recognized) {
            throw IllegalArgumentException(
                "Unrecognized file — expected a Google Timeline export " +
                    "(Timeline.json, Records.json, or a Semantic Location History file)"
            )
        }

        return@withContext persist(trips)
    }

    /**
     * Records.json: {"locations":[...]} — the raw GPS stream, one record per fix.
     */
    private fun readRecordsLocations(reader: JsonReader): List<RawPoint> {
        val out = mutableListOf<RawPoint>()
        reader.beginArray()
        while (reader.hasNext()) {
            // Declared inside the loop so a record missing a field never inherits the value from
            // the previous record.
            var lat: Double? = null; var lng: Double? = null
            // accuracy defaults to 0, so a record with no accuracy field always passes the
            // accuracy filter.
            var ts: Long? = null; var accuracy = 0
            reader.beginObject()
            while (reader.hasNext()) {
                // When both timestamp and timestampMs are present, whichever appears later in the
                // object wins. E7 values are divided by 1e7, so 473000000 becomes 47.3 degrees.
                when (reader.nextName()) {
                    "latitudeE7" -> lat = reader.nextLong() / 1e7
                    "longitudeE7" -> lng = reader.nextLong() / 1e7
                    "timestamp" -> ts = parseTimeOrNull(reader.nextString())
                    "timestampMs" -> ts = reader.nextString().toLongOrNull()
                    "accuracy" -> accuracy = reader.nextInt()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // A record is kept only with both coordinates, a parsable time and accuracy of 100 m
            // or less, so an accuracy of 150 drops it.
            if (lat != null && lng != null && ts != null && accuracy <= MAX_ACCURACY_M)
                out += RawPoint(lat, lng, ts)
        }
        reader.endArray()
        return out
    }

    /**
     * Split a flat GPS stream into continuous movement runs (each ≈ one driving
     * session). A break in the signal longer than GAP_MS starts a new run.
     *
     * Only runs with both enough samples AND enough real distance are kept.
     */
    private fun segmentRawLocations(points: List<RawPoint>): List<List<RawPoint>> {
        // Sorting first makes each gap a real time difference even if the file lists fixes out of
        // order.
        val sorted = points.sortedBy { it.timestamp }
        val runs = mutableListOf<MutableList<RawPoint>>()
        var current = mutableListOf<RawPoint>()
        for (p in sorted) {
            // The test is strictly greater than GAP_MS (900000 ms). Fixes at 10:00:00 and 10:15:00
            // stay in one run, while 10:15:01 starts a new one.
            if (current.isNotEmpty() && p.timestamp - current.last().timestamp > GAP_MS) {
                runs += current; current = mutableListOf()
            }
            current += p
        }
        if (current.isNotEmpty()) runs += current
        // Both floors must hold: a 20-fix run covering 300 m is dropped, and so is a 5-fix run
        // covering 2 km.
        return runs.filter { it.size >= MIN_POINTS && pathMeters(it) >= MIN_DISTANCE_M }
    }

    /** Semantic Location History: [{ startTime, timelinePath: [{ point, time? }] }] */
    private fun readSemanticSegments(reader: JsonReader): List<List<RawPoint>> {
        val out = mutableListOf<List<RawPoint>>()
        reader.beginArray()
        while (reader.hasNext()) {
            var startTime: Long? = null
            // Times are resolved only after the whole object is read, because startTime may appear
            // after timelinePath in the JSON.
            val path = mutableListOf<Triple<String, Long?, Long?>>() // point, time, durationOffsetMin
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "startTime" -> startTime = parseTimeOrNull(reader.nextString())
                    "timelinePath" -> {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            var pt: String? = null; var t: Long? = null; var offMin: Long? = null
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "point" -> pt = reader.nextString()
                                    "time" -> t = parseTimeOrNull(reader.nextString())
                                    "durationMinutesOffsetFromStartTime" -> offMin = reader.nextString().toLongOrNull()
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            if (pt != null) path += Triple(pt, t, offMin)
                        }
                        reader.endArray()
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // Each point's time is the explicit time if present, else startTime plus the offset in
            // minutes, else startTime alone; otherwise it is dropped. For example, startTime
            // 1000000 ms with offset 3 gives 1180000 ms. Points whose geo string does not parse
            // are also dropped.
            val pts = path.mapNotNull { (geo, time, offMin) ->
                val ll = parseGeoPoint(geo) ?: return@mapNotNull null
                val ts = time
                    ?: offMin?.let { off -> startTime?.let { it + off * 60_000L } }
                    ?: startTime
                    ?: return@mapNotNull null
                RawPoint(ll.first, ll.second, ts)
            }
            // Semantic segments need only 2 points plus the distance floor. MIN_POINTS applies
            // only to Records.json runs.
            if (pts.size >= 2 && pathMeters(pts) >= MIN_DISTANCE_M) out += pts
        }
        reader.endArray()
        return out
    }

    /** Timeline export: timelineObjects: [{ activitySegment }] */
    private fun readTimelineObjects(reader: JsonReader): List<List<RawPoint>> {
        val out = mutableListOf<List<RawPoint>>()
        reader.beginArray()
        while (reader.hasNext()) {
            reader.beginObject()
            while (reader.hasNext()) {
                // Only activitySegment entries are read, and other keys in each timeline object
                // are skipped. A null from parseActivitySegment adds nothing.
                if (reader.nextName() == "activitySegment") parseActivitySegment(reader)?.let { out += it }
                else reader.skipValue()
            }
            reader.endObject()
        }
        reader.endArray()
        return out
    }

    private fun parseActivitySegment(reader: JsonReader): List<RawPoint>? {
        // The duration may come as ISO strings or millisecond strings, and the key that appears
        // last in the object wins.
        var startMs: Long? = null; var endMs: Long? = null
        var timed = mutableListOf<RawPoint>()
        var waypoints = mutableListOf<Pair<Double, Double>>()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "duration" -> {
                    reader.beginObject()
                    while (reader.hasNext()) when (reader.nextName()) {
                        "startTimestamp" -> startMs = parseTimeOrNull(reader.nextString())
                        "endTimestamp" -> endMs = parseTimeOrNull(reader.nextString())
                        "startTimestampMs" -> startMs = reader.nextString().toLongOrNull()
                        "endTimestampMs" -> endMs = reader.nextString().toLongOrNull()
                        else -> reader.skipValue()
                    }
                    reader.endObject()
                }
                "simplifiedRawPath" -> {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        if (reader.nextName() == "points") {
                            reader.beginArray()
                            while (reader.hasNext()) {
                                var lat: Double? = null; var lng: Double? = null; var ts: Long? = null
                                reader.beginObject()
                                while (reader.hasNext()) when (reader.nextName()) {
                                    "latE7" -> lat = reader.nextLong() / 1e7
                                    "lngE7" -> lng = reader.nextLong() / 1e7
                                    "timestamp" -> ts = parseTimeOrNull(reader.nextString())
                                    "timestampMs" -> ts = reader.nextString().toLongOrNull()
                                    else -> reader.skipValue()
                                }
                                reader.endObject()
                                // Track points lacking a coordinate or a parsable time are dropped
                                // individually.
                                if (lat != null && lng != null && ts != null) timed += RawPoint(lat, lng, ts)
                            }
                            reader.endArray()
                        } else reader.skipValue()
                    }
                    reader.endObject()
                }
                "waypointPath" -> {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        if (reader.nextName() == "waypoints") {
                            reader.beginArray()
                            while (reader.hasNext()) {
                                var lat: Double? = null; var lng: Double? = null
                                reader.beginObject()
                                while (reader.hasNext()) when (reader.nextName()) {
                                    "latE7" -> lat = reader.nextLong() / 1e7
                                    "lngE7" -> lng = reader.nextLong() / 1e7
                                    else -> reader.skipValue()
                                }
                                reader.endObject()
                                if (lat != null && lng != null) waypoints += lat to lng
                            }
                            reader.endArray()
                        } else reader.skipValue()
                    }
                    reader.endObject()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // A timestamped track of two or more points wins. Waypoints are used only with a valid
        // duration whose end is after its start. Anything else discards the segment.
        val route = when {
            // Preferred: a real timestamped track.
            timed.size >= 2 -> timed.sortedBy { it.timestamp }
            // A route with no timestamps is spread evenly across the segment duration.
            waypoints.size >= 2 && startMs != null && endMs != null && endMs!! > startMs!! -> {
                // Waypoints get evenly spaced times. Start 0, end 600000 and 4 waypoints give step
                // 200000, so the times are 0, 200000, 400000 and 600000. Integer division
                // truncates, so 1000 ms over 4 waypoints gives step 333 and a last time of 999.
                val s = startMs!!; val step = (endMs!! - s) / (waypoints.size - 1)
                waypoints.mapIndexed { i, (lat, lng) -> RawPoint(lat, lng, s + i * step) }
            }
            else -> return null
        }
        // Only the distance floor applies here, with no minimum point count.
        return if (pathMeters(route) >= MIN_DISTANCE_M) route else null
    }

    /** SyteRex backup: [{ points: [[lat,lng,ts], …] }] */
    private fun readSyteRexTrips(reader: JsonReader): List<List<RawPoint>> {
        val out = mutableListOf<List<RawPoint>>()
        reader.beginArray()
        while (reader.hasNext()) {
            val pts = mutableListOf<RawPoint>()
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() == "points") {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        reader.beginArray()
                        // Each point array is read by position as lat, lng, then a numeric time
                        // truncated to Long, and any extra elements are skipped. An array with
                        // fewer than three numbers makes JsonReader throw, which aborts the whole
                        // import.
                        val lat = reader.nextDouble(); val lng = reader.nextDouble(); val ts = reader.nextDouble().toLong()
                        while (reader.hasNext()) reader.skipValue()
                        reader.endArray()
                        pts += RawPoint(lat, lng, ts)
                    }
                    reader.endArray()
                } else reader.skipValue()
            }
            reader.endObject()
            // Backup trips skip the distance floor and need only two points.
            if (pts.size >= 2) out += pts
        }
        reader.endArray()
        return out
    }

    /**
     * Each trip reaching here has at least two points, since every reader drops shorter lists, so
     * first() and last() cannot fail.
     */
    private suspend fun persist(trips: List<List<RawPoint>>): ImportResult {
        var imported = 0; var points = 0; var skipped = 0
        // Skip any trip whose start time was already seen in this batch or is
        // already stored, so nothing is stored twice.
        val seen = mutableSetOf<Long>()
        for (seg in trips) {
            // Sorting again here is needed because SyteRex and semantic runs arrive in file
            // order, and startedAt/endedAt assume ascending time.
            val sorted = seg.sortedBy { it.timestamp }
            // The trip's identity for deduplication is its earliest timestamp alone, so two
            // different trips starting in the same millisecond count as one.
            val startedAt = sorted.first().timestamp
            // The in-batch set is checked before the database, so duplicates within one file cost
            // no query.
            if (!seen.add(startedAt)) { skipped++; continue }
            // A trip already stored with this start time is counted as skipped rather than
            // replaced.
            if (tripDao.countByStart(startedAt) > 0) { skipped++; continue }
            // The generated id links the points, so the trip row is inserted first, in the same
            // transaction: a failed or cancelled import leaves no trip without its points.
            tripDao.insertTripWithPoints(
                Trip(startedAt = startedAt, endedAt = sorted.last().timestamp)
            ) { tripId ->
                sorted.map { p -> TripPoint(tripId = tripId, lat = p.lat, lng = p.lng, timestamp = p.timestamp) }
            }
            // Counters change only after a successful insert. A thrown insert propagates out of
            // import with no result.
            imported++; points += sorted.size
        }
        // ImportResult takes the counts in this order: imported, points, skipped.
        return ImportResult(imported, points, skipped)
    }

    private fun parseGeoPoint(s: String): Pair<Double, Double>? {
        // Strips an optional geo: prefix and all degree signs, then splits on commas. "47.1°,
        // 8.5°" gives (47.1, 8.5), while any string with other than exactly two parts, such as one
        // with a third value, gives null.
        val body = s.removePrefix("geo:").replace("°", "")
        val parts = body.split(",")
        if (parts.size != 2) return null
        val lat = parts[0].trim().toDoubleOrNull() ?: return null
        val lng = parts[1].trim().toDoubleOrNull() ?: return null
        return lat to lng
    }

    /**
     * Tries Instant.parse first and falls back to OffsetDateTime.parse for strings it rejects. A
     * string both reject yields null, and callers then drop that value.
     */
    private fun parseTimeOrNull(s: String): Long? = try {
        Instant.parse(s).toEpochMilli()
    } catch (_: Exception) {
        try { OffsetDateTime.parse(s).toInstant().toEpochMilli() } catch (_: Exception) { null }
    }

    /**
     * Sums haversine distances between neighbours in list order, so unsorted input can overstate
     * length. A list of fewer than two points gives 0.
     */
    private fun pathMeters(points: List<RawPoint>): Double =
        points.zipWithNext().sumOf { (a, b) -> GeoUtils.haversineMeters(a.lat, a.lng, b.lat, b.lng) }

    /**
     * MIN_DISTANCE_M applies to every format except the backup, MIN_POINTS and GAP_MS only to
     * Records.json runs, and MAX_ACCURACY_M only to Records.json fixes.
     */
    private companion object {
        // Skip only per-fix accuracy junk; the drive gap + distance floor separate trips.
        const val MAX_ACCURACY_M = 100
        // A gap in the GPS stream longer than this (15 min) ends one drive and
        // starts the next, which is what splits a flat history into many trips.
        const val GAP_MS = 15 * 60_000L
        // A movement run must cover at least this much real ground to count as a trip.
        const val MIN_DISTANCE_M = 400.0
        // Minimum samples for a run to be considered a real recorded movement.
        const val MIN_POINTS = 8
    }
}
