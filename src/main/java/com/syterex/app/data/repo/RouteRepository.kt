package com.syterex.app.data.repo

import com.syterex.app.data.local.RouteDao
import com.syterex.app.data.local.RouteStop
import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.local.SavedRoute
import com.syterex.app.data.local.SavedRouteDao
import com.syterex.app.data.local.stayLat
import com.syterex.app.data.local.stayLng
import com.syterex.app.util.GeoUtils
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Singleton
class RouteRepository @Inject constructor(
    private val dao: RouteDao,
    private val savedRouteDao: SavedRouteDao,
) {

    // Flag for a pending route preview, shared across threads.
    @Volatile var pendingPreview: Boolean = false

    // ── Saved Routes (named trips) ───────────────────────────────────────────

    private val json = Json { ignoreUnknownKeys = true }

    fun observeSavedRoutes(): Flow<List<SavedRoute>> = savedRouteDao.observeAll()

    /** Snapshot the active stops into a named saved route. No-op when the
     *  current route is empty. Returns true when something was saved. */
    suspend fun saveCurrentRoute(name: String): Boolean {
        val stops = dao.stopsOnce()
        if (stops.isEmpty()) return false
        // The payload holds only name, coordinates, nights and lodging fields.
        val payload = stops.map {
            StopDto(it.name, it.lat, it.lng, it.nights,
                it.lodgingName, it.lodgingLat, it.lodgingLng,
                it.lodgingWebsite, it.lodgingPhone)
        }
        savedRouteDao.insert(
            SavedRoute(
                name = name.ifBlank { "Route" },
                stopsJson = json.encodeToString(payload),
            )
        )
        return true
    }

    /** Replace the active route with a saved trip's stops. */
    suspend fun loadSavedRoute(id: Long) {
        val saved = savedRouteDao.get(id) ?: return
        // A missing route or an unreadable payload returns here, before clear(), so the active
        // route is left as it was.
        val payload = runCatching {
            json.decodeFromString<List<StopDto>>(saved.stopsJson)
        }.getOrNull() ?: return
        dao.clear()
        // Seqs are renumbered 1..N in list order, whatever they were when saved.
        payload.forEachIndexed { i, s ->
            dao.insert(RouteStop(
                seq = i + 1, name = s.n, lat = s.la, lng = s.lo,
                lodgingName = s.ln, lodgingLat = s.lla,
                lodgingLng = s.llo, lodgingWebsite = s.lw,
                lodgingPhone = s.lp,
                nights = s.ni,
            ))
        }
    }

    suspend fun deleteSavedRoute(id: Long) {
        savedRouteDao.delete(id)
    }

    fun observeStops(): Flow<List<RouteStop>> = dao.observeStops()

    suspend fun addStop(location: SavedLocation) {
        val next = (dao.maxSeq() ?: 0) + 1
        dao.insert(
            RouteStop(
                seq = next,
                name = location.name,
                lat = location.lat,
                lng = location.lng,
                savedLocationId = location.id,
            )
        )
    }

    /** Append an arbitrary place to the route. */
    suspend fun addStop(
        name: String,
        lat: Double,
        lng: Double,
        nights: Int = 1,
        kind: String = "stop",
        stayMinutes: Int = 0,
    ) {
        val next = (dao.maxSeq() ?: 0) + 1
        dao.insert(
            RouteStop(
                seq = next, name = name, lat = lat, lng = lng,
                nights = nights.coerceAtLeast(0),
                kind = kind, stayMinutes = stayMinutes.coerceAtLeast(0),
            )
        )
    }

    /** Insert a stop directly after the given seq. Stops with seq > afterSeq
     *  get shifted by one to make room. */
    suspend fun insertAfter(afterSeq: Int, name: String, lat: Double, lng: Double) {
        dao.shiftAfter(afterSeq)
        dao.insert(RouteStop(seq = afterSeq + 1, name = name, lat = lat, lng = lng))
    }

    /** Overwrite the given stop's name and coordinates. */
    suspend fun replaceStop(id: Long, name: String, lat: Double, lng: Double) {
        dao.updateStop(id, name, lat, lng)
    }

    /** 1-based variant of replaceStop. */
    suspend fun replaceAt(position: Int, name: String, lat: Double, lng: Double) {
        val snapshot = dao.stopsOnce()
        // getOrNull turns a position of 0, a negative one or one past the end into a silent no-op.
        val target = snapshot.getOrNull(position - 1) ?: return
        dao.updateStop(target.id, name, lat, lng)
    }

    suspend fun setLodging(stopId: Long, name: String, lat: Double, lng: Double,
                           website: String? = null, phone: String? = null) {
        dao.setLodging(stopId, name, lat, lng, website, phone)
    }

    /** 1-based variant of setLodging. */
    suspend fun setLodgingAt(position: Int, name: String, lat: Double, lng: Double,
                             website: String? = null, phone: String? = null) {
        val snapshot = dao.stopsOnce()
        val target = snapshot.getOrNull(position - 1) ?: return
        dao.setLodging(target.id, name, lat, lng, website, phone)
    }

    suspend fun clearLodging(stopId: Long) {
        // All five lodging fields are nulled together.
        dao.setLodging(stopId, null, null, null, null, null)
    }

    /** Set the number of nights stayed at this stop. */
    suspend fun setNights(stopId: Long, nights: Int) {
        dao.setNights(stopId, nights.coerceAtLeast(0))
    }

    /** Insert a new stop in the leg that minimises the total detour from
     *  the given origin. If the trip is empty, append. */
    suspend fun addStopSmart(
        name: String,
        lat: Double,
        lng: Double,
        originLat: Double? = null,
        originLng: Double? = null,
    ) {
        val snapshot = dao.stopsOnce()
        if (snapshot.isEmpty()) {
            addStop(name, lat, lng)
            return
        }
        // Slot i places the new stop before snapshot[i]; slot N appends after
        // the last stop. Slot 0's detour includes the origin leg when the
        // origin is known, otherwise only the leg to the first stop.
        fun distance(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double =
            GeoUtils.haversineMeters(aLat, aLng, bLat, bLng)
        // Start with appending after the last stop as the baseline; a slot only wins by a strictly
        // smaller detour, so ties keep the earlier candidate and appending wins over an equal
        // inner slot.
        var bestSlot = snapshot.size
        var bestDetour = distance(snapshot.last().stayLat, snapshot.last().stayLng, lat, lng)
        for (i in snapshot.indices) {
            val left = if (i == 0) null else snapshot[i - 1]
            val right = snapshot[i]
            // Without an origin, slot 0 costs only the leg from the new place to the first stop,
            // since oToD and oToR are both 0.
            val detour: Double = if (left == null) {
                val oToD = if (originLat != null && originLng != null) {
                    distance(originLat, originLng, lat, lng)
                } else 0.0
                val oToR = if (originLat != null && originLng != null) {
                    distance(originLat, originLng, right.stayLat, right.stayLng)
                } else 0.0
                val dToR = distance(lat, lng, right.stayLat, right.stayLng)
                oToD + dToR - oToR
            } else {
                // Detour for an inner slot is left→new + new→right − left→right. For example, 4 km
                // + 3 km − 5 km = 2 km extra.
                distance(left.stayLat, left.stayLng, lat, lng) +
                    distance(lat, lng, right.stayLat, right.stayLng) -
                    distance(left.stayLat, left.stayLng, right.stayLat, right.stayLng)
            }
            if (detour < bestDetour) {
                bestDetour = detour
                bestSlot = i
            }
        }
        // Slots are 0-based and insertAt takes a 1-based position, so slot 0 becomes position 1
        // and slot N appends.
        insertAt(bestSlot + 1, name, lat, lng)
    }

    /** Insert at 1-based position; existing stops at >= position shift up. */
    suspend fun insertAt(
        position: Int, name: String, lat: Double, lng: Double,
        nights: Int = 1,
        kind: String = "stop",
        stayMinutes: Int = 0,
    ) {
        val snapshot = dao.stopsOnce()
        // The new stop takes the seq right after the stop now at position − 1, so gaps in seq left
        // by deletions are respected. For example, with seqs 1, 2, 5, position 3 gives afterSeq 2
        // and the new seq 3. A position past the end falls back to maxSeq and appends.
        val afterSeq = when {
            position <= 1 -> 0
            position - 2 < snapshot.size -> snapshot[position - 2].seq
            else -> dao.maxSeq() ?: 0
        }
        // Shifting first frees afterSeq + 1 before the new stop takes it.
        dao.shiftAfter(afterSeq)
        dao.insert(RouteStop(
            seq = afterSeq + 1, name = name, lat = lat, lng = lng,
            nights = nights.coerceAtLeast(0),
            kind = kind, stayMinutes = stayMinutes.coerceAtLeast(0),
        ))
    }

    suspend fun removeStop(id: Long) {
        dao.delete(id)
    }

    /** 1-based variant matching list position. */
    suspend fun removeAt(position: Int) {
        val snapshot = dao.stopsOnce()
        // Deleting leaves a gap in seq, and nothing renumbers the remaining stops.
        snapshot.getOrNull(position - 1)?.let { dao.delete(it.id) }
    }

    suspend fun setVisited(id: Long, visited: Boolean) {
        dao.setVisited(id, visited)
    }

    suspend fun clear() {
        dao.clear()
    }
}
