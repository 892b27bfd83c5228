/*
 * Checks the repository rules that imports, restores and the map rely on, using repositories from
 * the app graph. It covers how a finished trip is kept, dropped or classified, and how planned and
 * restored trips get their times and activities and are refused when repeated. It also covers how
 * route stops are placed, inserted and loaded from saved routes. Each test calls the suspend
 * functions directly inside runBlocking and reads the results back through the same repositories.
 */
package com.syterex.app.data

import android.location.Location
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syterex.app.appGraph
import com.syterex.app.data.local.SavedRoute
import com.syterex.app.data.local.SavedRouteDao
import com.syterex.app.data.local.TripMedia
import com.syterex.app.data.repo.RouteRepository
import com.syterex.app.data.repo.TripRepository
import com.syterex.app.util.GeoUtils
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

/** The repository rules that imports, restores and the map rest on. */
@RunWith(AndroidJUnit4::class)
class DataRulesTest {
    private val trips by lazy { appGraph<TripRepository>() }
    private val route by lazy { appGraph<RouteRepository>() }

    /**
     * A GPS fix at the given latitude and a fixed longitude, with time in ms and speed in m/s.
     */
    private fun fix(lat: Double, time: Long, speed: Float) = Location("gps").apply {
        latitude = lat; longitude = -120.0; this.time = time; this.speed = speed
    }

    @Test
    fun endTripDropsEmptyTripsAndClassifiesByMedianSpeed() = runBlocking {
        // A trip with one point and no media is deleted when it ends, so trip() returns null.
        val empty = trips.startTrip()
        trips.addPoint(empty, fix(40.0, 1_000, 1f))
        trips.endTrip(empty)
        assertNull(trips.trip(empty))

        // Media alone keeps a trip, and it is classed "stationary".
        val photoOnly = trips.startTrip()
        trips.addMedia(TripMedia(tripId = photoOnly, filePath = "/p.jpg", lat = 40.0, lng = -120.0, timestamp = 1_000))
        trips.endTrip(photoOnly)
        assertEquals("stationary", trips.trip(photoOnly)!!.activity)

        // One GPS spike and standing still do not turn a walk into a drive.
        val walk = trips.startTrip()
        // The median of 0.1, 0.2, 1.2, 1.4 and 30 is 1.2 m/s, so the 30 m/s spike leaves it a
        // walk; the drive's median below is 14 m/s.
        listOf(0.1f, 0.2f, 1.2f, 1.4f, 30f).forEachIndexed { i, s -> trips.addPoint(walk, fix(40.0 + i * 1e-4, 1_000L + i, s)) }
        trips.endTrip(walk)
        val drive = trips.startTrip()
        listOf(2f, 14f, 25f).forEachIndexed { i, s -> trips.addPoint(drive, fix(40.0 + i * 1e-2, 1_000L + i, s)) }
        trips.endTrip(drive)
        assertEquals(listOf("walk", "drive"), listOf(trips.trip(walk)!!.activity, trips.trip(drive)!!.activity))
        assertTrue(trips.trip(walk)!!.endedAt != null)
    }

    @Test
    fun insertPlannedTimesHopsByProfileSpeedOnceName() = runBlocking {
        val a = 40.0 to -120.0
        val b = 40.01 to -120.0
        val before = System.currentTimeMillis()
        // Under the "direct" profile each hop's time is its haversine distance divided by 29.1
        // m/s, in ms, and the first point is stamped no earlier than the call.
        val id = trips.insertPlanned("Coast", listOf(a, a, b), "direct", stopsJson = "[]")!!
        val ts = trips.points(id).map { it.timestamp }
        // 0.01° of latitude is about 1112 m, which at 29.1 m/s gives a hop of roughly 38_200 ms.
        val hop = (GeoUtils.haversineMeters(a.first, a.second, b.first, b.second) / 29.1 * 1000).toLong()
        assertTrue(ts[0] >= before)
        // Coincident points still move the clock by 1 ms.
        assertEquals(listOf(1L, hop), ts.zipWithNext { x, y -> y - x })
        val trip = trips.trip(id)!!
        // The trip is "planned", runs from the first to the last point time, and keeps the given
        // stopsJson.
        assertEquals(listOf<Any?>("planned", ts[0], ts[2], "[]"), listOf(trip.activity, trip.startedAt, trip.endedAt, trip.stopsJson))
        // A second planned trip named "Coast" is refused with null, and so is a trip with a single
        // point.
        assertNull(trips.insertPlanned("Coast", listOf(a, b)))
        assertNull(trips.insertPlanned("Inland", listOf(a)))
    }

    @Test
    fun insertRestoredSetsWalkOrDriveFromAverageSpeedOncePerStart() = runBlocking {
        // About 1.1 km: in 1000 s a walk, in 100 s a drive; with no end the last point closes it.
        fun track(start: Long, secs: Long) = listOf(Triple(40.0, -120.0, start), Triple(40.01, -120.0, start + secs * 1000))
        // Returns true when stored and false for a repeated start time; "Again" shares 1_000_000
        // with "Stroll".
        assertTrue(trips.insertRestored("Stroll", 1_000_000, 2_000_000, track(1_000_000, 1000)))
        assertTrue(trips.insertRestored(null, 5_000_000, null, track(5_000_000, 100)))
        assertFalse(trips.insertRestored("Again", 1_000_000, 2_000_000, track(1_000_000, 1000)))
        // Ids 1 and 2 are the two trips just inserted: 1.1 km in 1000 s is about 1.1 m/s (walk),
        // and in 100 s about 11 m/s (drive).
        assertEquals(listOf("walk", "drive"), listOf(trips.trip(1)!!.activity, trips.trip(2)!!.activity))
    }

    private suspend fun names() = route.observeStops().first().map { it.name }

    @Test
    fun addStopSmartTakesTheLeastDetourSlot() = runBlocking {
        // The first smart stop simply becomes the only stop; B and C are appended in order by
        // plain addStop.
        route.addStopSmart("A", 40.0, -120.0)
        route.addStop("B", 40.0, -119.0)
        route.addStop("C", 40.0, -118.0)
        // Between B at -119 and C at -118 the detour is smallest, so Mid lands there.
        route.addStopSmart("Mid", 40.05, -118.5)
        // With the origin given at -121, placing First before A costs least, and Last, east of C,
        // is cheapest at the end.
        route.addStopSmart("First", 40.0, -120.5, originLat = 40.0, originLng = -121.0)
        route.addStopSmart("Last", 40.0, -117.0)
        assertEquals(listOf("First", "A", "B", "Mid", "C", "Last"), names())
    }

    @Test
    fun insertAtKeepsOrderAcrossSeqGaps() = runBlocking {
        // A, B and C are added in order; removing position 2 drops B and leaves A and C with a gap
        // between their seq values.
        listOf("A", "B", "C").forEachIndexed { i, n -> route.addStop(n, 40.0, -120.0 + i) }
        route.removeAt(2)
        // Positions count from 1 over the current list: X goes between A and C, Y before A, and
        // 99, past the end, appends Z.
        route.insertAt(2, "X", 40.0, -119.5)
        route.insertAt(1, "Y", 40.0, -121.0)
        route.insertAt(99, "Z", 40.0, -117.0)
        assertEquals(listOf("Y", "A", "X", "C", "Z"), names())
    }

    @Test
    fun loadSavedRouteReplacesStopsButKeepsThemOnABadPayload() = runBlocking {
        route.addStop("A", 40.0, -120.0, nights = 2)
        route.addStop("B", 41.0, -120.0)
        route.setLodgingAt(2, "Lodge", 41.1, -120.1, website = "https://lodge.example")
        // An empty name is saved as "Route".
        assertTrue(route.saveCurrentRoute(""))
        val saved = route.observeSavedRoutes().first().single()
        assertEquals("Route", saved.name)
        route.clear()
        route.addStop("Z", 42.0, -120.0)
        // Loading replaces Z with the saved A and B.
        route.loadSavedRoute(saved.id)
        val bad = appGraph<SavedRouteDao>().insert(SavedRoute(name = "Bad", stopsJson = "{not json"))
        // The unparseable payload leaves the stops from the previous load in place.
        route.loadSavedRoute(bad)
        val stops = route.observeStops().first()
        assertEquals(listOf("A", "B"), stops.map { it.name })
        // Nights and the lodging set on the second stop survive the save and the load.
        assertEquals(listOf(2, 1), stops.map { it.nights })
        assertEquals(listOf("Lodge", "https://lodge.example"), listOf(stops[1].lodgingName, stops[1].lodgingWebsite))
    }
}
