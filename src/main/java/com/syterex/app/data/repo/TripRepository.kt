package com.syterex.app.data.repo

import android.location.Location
import com.syterex.app.data.local.Trip
import com.syterex.app.data.local.TripDao
import com.syterex.app.data.local.TripMedia
import com.syterex.app.data.local.TripPoint
import com.syterex.app.util.GeoUtils
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class TripRepository @Inject constructor(
    private val dao: TripDao,
) {
    fun observeTrips(): Flow<List<Trip>> = dao.observeTrips()

    suspend fun startTrip(): Long =
        dao.insertTrip(Trip(startedAt = System.currentTimeMillis()))

    /**
     * Ends a trip. A trip with fewer than two points and no media attached is
     * deleted outright instead of being kept as an empty entry. Otherwise the
     * trip is closed and, from its points, given an auto-classified
     * [Trip.activity].
     */
    suspend fun endTrip(id: Long) {
        val pointCount = dao.pointCount(id)
        val hasMedia = dao.mediaForTrip(id).isNotEmpty()
        // A trip that has media is kept even with zero or one point. classifyActivity then marks
        // it "stationary".
        if (pointCount < 2 && !hasMedia) {
            // Points and media rows carry the trip id, so they are removed before the trip row.
            dao.deletePoints(id)
            dao.deleteMediaForTrip(id)
            dao.deleteTrip(id)
            return
        }

        dao.endTrip(id, System.currentTimeMillis())

        val points = dao.points(id)
        // Null is never returned today, so an activity is always set for a kept trip.
        classifyActivity(points)?.let { dao.setActivity(id, it) }
    }

    /**
     * Classifies a finished trip as walking, driving, or stationary from its
     * GPS speed readings (metres/second). Uses the median of the speeds above
     * 0.3 m/s, so a single instantaneous GPS spike can't misclassify what was
     * otherwise a walk. Returns "stationary" when there are fewer than two
     * points or no moving readings.
     */
    fun classifyActivity(points: List<TripPoint>): String? {
        if (points.size < 2) return "stationary"

        val speeds = points.mapNotNull { it.speedMps }
            .filter { it > 0.3f }
            .sorted()
        if (speeds.isEmpty()) return "stationary"

        // For an even count this takes the upper of the two middle values. For example, [0.5, 1,
        // 2, 5] gives 2.0, which is "walk".
        val median = speeds[speeds.size / 2]
        return if (median < 3.0f) "walk" else "drive"
    }

    suspend fun addPoint(tripId: Long, location: Location) {
        dao.insertPoint(
            TripPoint(
                tripId = tripId,
                lat = location.latitude,
                lng = location.longitude,
                timestamp = if (location.time > 0L) location.time else System.currentTimeMillis(),
                speedMps = if (location.hasSpeed()) location.speed else null,
            )
        )
    }

    /**
     * Persists a catalog tour as a regular, previewable trip. The route is
     * stored as timestamped points between the supplied stops in order, with
     * the timing derived from a cruise speed for the route profile and the
     * real distance between points.
     *
     * [routeType] picks the profile (`direct` | `scenic` | `offroad`);
     * `null`/unknown falls back to a default speed of 15.6 m/s.
     *
     * Returns null when [points] has fewer than two entries or a planned trip
     * with the same [name] already exists.
     */
    suspend fun insertPlanned(
        name: String,
        points: List<Pair<Double, Double>>,
        routeType: String? = null,
        description: String? = null,
        imageUrl: String? = null,
        catalogId: String? = null,
        stopsJson: String? = null,
    ): Long? {
        if (points.size < 2) return null
        // Skip a tour that was already stored under the same name.
        if (dao.countPlannedByName(name) > 0) return null

        // Compute per-hop timestamps from point-to-point distance rather than
        // even spacing, anchored to now. The cruise speed is fixed per route
        // profile: 29.1 m/s direct, 20.1 m/s scenic, 11.2 m/s off-road,
        // 15.6 m/s otherwise.
        val mpsByProfile = mapOf("direct" to 29.1, "scenic" to 20.1, "offroad" to 11.2)
        val avgSpeedMps = mpsByProfile[routeType] ?: 15.6 // unknown/null → default
        val start = System.currentTimeMillis()

        var runningTs = start
        val timed = points.mapIndexed { i, (lat, lng) ->
            if (i > 0) {
                val (pLat, pLng) = points[i - 1]
                val meters = GeoUtils.haversineMeters(pLat, pLng, lat, lng)
                val seconds = meters / avgSpeedMps
                // A floor of 1 ms keeps timestamps strictly increasing even when two consecutive
                // stops coincide. For example, 1000 m at 15.6 m/s gives 64.1 s, adding 64102 ms.
                runningTs += (seconds * 1000).toLong().coerceAtLeast(1L)
            }
            Triple(lat, lng, runningTs)
        }
        // This cannot fail, because at least two points were required above.
        val end = timed.last().third

        // The trip row is inserted first so its generated id can be given to every point.
        val id = dao.insertTrip(
            Trip(
                name = name,
                startedAt = start,
                endedAt = end,
                activity = "planned",
                description = description,
                imageUrl = imageUrl,
                catalogId = catalogId,
                stopsJson = stopsJson,
            ),
        )

        dao.insertPoints(
            timed.map { (lat, lng, ts) ->
                TripPoint(tripId = id, lat = lat, lng = lng, timestamp = ts)
            },
        )
        return id
    }

    /**
     * Persists a restored trip. Returns false (and persists nothing) when a
     * trip with the same [startedAt] timestamp already exists locally, or when
     * [points] has too few entries to form a track at all.
     *
     * [Trip.activity] is derived from the track's average metres-per-second:
     * below 2.5 m/s it is "walk", otherwise "drive".
     *
     * @param name the trip's name, or null for none.
     */
    suspend fun insertRestored(
        name: String?,
        startedAt: Long,
        endedAt: Long?,
        points: List<Triple<Double, Double, Long>>,
    ): Boolean {
        if (points.size < 2) return false
        if (dao.countTripByStart(startedAt) > 0) return false

        var totalMeters = 0.0
        for (i in 1 until points.size) {
            totalMeters += GeoUtils.haversineMeters(
                points[i - 1].first, points[i - 1].second,
                points[i].first, points[i].second,
            )
        }
        // With no end time, the last point's timestamp closes the duration.
        val durationS = ((endedAt ?: points.last().third) - startedAt) / 1000.0
        // A zero or negative duration cannot give a speed, so such a track is classed as "drive".
        val activity = if (durationS > 0 && totalMeters / durationS < 2.5) "walk" else "drive"

        val tripId = dao.insertTrip(
            Trip(name = name, startedAt = startedAt, endedAt = endedAt, activity = activity),
        )
        dao.insertPoints(
            points.map { (lat, lng, ts) ->
                TripPoint(tripId = tripId, lat = lat, lng = lng, timestamp = ts)
            },
        )
        return true
    }

    suspend fun trip(id: Long): Trip? = dao.trip(id)

    suspend fun points(tripId: Long): List<TripPoint> = dao.points(tripId)

    suspend fun delete(tripId: Long) {
        // Children are removed before the trip row, matching the order in endTrip.
        dao.deletePoints(tripId)
        dao.deleteMediaForTrip(tripId)
        dao.deleteTrip(tripId)
    }

    suspend fun addMedia(media: TripMedia): Long = dao.insertMedia(media)

    suspend fun mediaForTrip(tripId: Long): List<TripMedia> = dao.mediaForTrip(tripId)

    fun observeAllMedia(): Flow<List<TripMedia>> = dao.observeAllMedia()

    /** Sets a trip's image URL. */
    suspend fun setTripImage(id: Long, url: String?) {
        dao.setTripImage(id, url)
    }

    /** Links this trip back to its source tour's catalog id (null = none). */
    suspend fun setTripCatalogId(id: Long, catalogId: String?) {
        dao.setTripCatalogId(id, catalogId)
    }

    /** Sets a media item's description. */
    suspend fun setMediaDescription(id: Long, description: String) {
        dao.setMediaDescription(id, description)
    }
}
