/*
 * Drives the app's data jobs end to end inside a launched MainActivity: the park registry loaded
 * at start, file imports through the trips view model, a shared trip file fed back into import,
 * and restore by phone from a mock backend. The rules run in order: the backend answers first, the
 * presets seed one saved place into the database, and only then does the activity start, so
 * start-up work sees both. Each import or restore is started on the view model, and waitFor idles
 * the main looper until its state or callback settles. The repositories from the app graph are
 * then read directly to check what was stored.
 */
package com.syterex.app.data

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syterex.app.BackendRule
import com.syterex.app.MainActivity
import com.syterex.app.Presets
import com.syterex.app.appGraph
import com.syterex.app.data.importer.ParksPackImporter
import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.model.Category
import com.syterex.app.data.repo.LocationsRepository
import com.syterex.app.data.importer.ImportResult
import com.syterex.app.data.repo.TripRepository
import com.syterex.app.ui.trips.ImportState
import com.syterex.app.ui.trips.TripsViewModel
import com.syterex.app.util.TripShare
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The park registry loaded at start (job 1), imports through the trips list's file picker and the
 * export read back (job 4), restore by phone (job 5).
 */
@RunWith(AndroidJUnit4::class)
class DataJobsTest {
    /**
     * Every request ending in /backup gets the backup payload below, and anything else gets an
     * empty JSON object. The lambda reads backup only when a request arrives, by which time every
     * field of the instance is set.
     */
    @get:Rule(order = 0) val backend = BackendRule { r ->
        MockResponse().setBody(if (r.path!!.endsWith("/backup")) backup else "{}")
    }
    /**
     * Seeds a personal saved place whose name also appears in the park registry, so the start-up
     * load has a name it must skip.
     */
    @get:Rule(order = 1) val presets = Presets { db ->
        db.savedLocationDao().insert(SavedLocation(name = "Custer State Park", category = Category.PERSONAL, lat = 43.7, lng = -103.4))
    }
    /**
     * Order 2 makes the activity launch only after the backend and the seed data are in place.
     */
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Taken from the activity's ViewModelProvider, so it is the same TripsViewModel instance the
     * screen holds, created on first use after the activity is up.
     */
    private val vm by lazy { ViewModelProvider(compose.activity)[TripsViewModel::class.java] }
    private val repo by lazy { appGraph<TripRepository>() }
    /**
     * Takes the first emission of the trips flow, a snapshot of what is stored right now.
     */
    private fun trips() = runBlocking { repo.observeTrips().first() }

    /** Runs the main looper, where the view model's work resumes, until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // A 10-second ceiling; past it the check throws IllegalStateException with "timed out"
        // instead of hanging the run.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling the Robolectric main looper runs coroutine continuations posted there, and
            // the short sleep lets work on other threads advance between passes.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** What the picker hands over: the file at [uri] goes through the trips list's import. */
    private fun import(uri: Uri): ImportState {
        // Clearing the previous Done or Error first keeps the wait below from returning at once
        // with the last import's result.
        vm.dismissImportState()
        vm.importTimeline(uri)
        waitFor { vm.importState.value.let { it is ImportState.Done || it is ImportState.Error } }
        return vm.importState.value
    }
    /**
     * Writes the text to a file under the activity's cache directory and imports it by a file Uri,
     * as the picker would hand one over.
     */
    private fun import(name: String, text: String) =
        import(Uri.fromFile(File(compose.activity.cacheDir, name).apply { writeText(text) }))
    /**
     * The expected end state: trips imported, points stored, and trips skipped as already present.
     */
    private fun done(imported: Int, points: Int, skipped: Int) = ImportState.Done(ImportResult(imported, points, skipped))

    @Test
    fun startLoadsTheParkRegistrySkippingSavedNames() {
        val places = appGraph<LocationsRepository>()
        // The registry loads in the background after start, so this waits until ten places exist
        // in total, the seeded one included.
        waitFor { runBlocking { places.observeAll().first() }.size == 10 }
        val saved = runBlocking { places.observeAll().first() }
        // The seeded entry keeps its "user" source, and single() fails if the registry added a
        // second place under the same name.
        assertEquals("user", saved.single { it.name == "Custer State Park" }.source)
        val bigSur = saved.single { it.name == "Pfeiffer Big Sur State Park" }
        assertEquals(listOf<Any?>(Category.PARK, "registry", "California", "https://www.parks.ca.gov/?page_id=570"),
            listOf(bigSur.category, bigSur.source, bigSur.note, bigSur.websiteUrl))
        // Running the registry import again adds nothing, because every name is already saved.
        assertEquals(0, runBlocking { appGraph<ParksPackImporter>().import() })
    }

    /**
     * Base epoch milliseconds for all generated times; iso turns them into the ISO-8601 strings
     * the history formats carry.
     */
    private val t0 = 1_700_000_000_000L
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

    @Test
    fun historyExportsImportAsTripsOnce() {
        // Two drives 20 minutes apart, ten fixes each a minute and ~110 m apart; one fix too inaccurate.
        val records = (0 until 20).joinToString(",", """{"locations":[""", "]}") { i ->
            val t = t0 + i * 60_000 + (if (i >= 10) 20 * 60_000 else 0)
            """{"latitudeE7":${400000000 + i * 10000},"longitudeE7":-1200000000,"timestamp":"${iso(t)}",""" +
                """"accuracy":${if (i == 5) 500 else 10}}"""
        }
        // Fix i is at t0 plus i minutes, plus 20 more when i ≥ 10, so fix 9 is at 9 min and fix 10
        // at 30 min. Latitude steps by 10000 E7 units, 0.001°. Fix 5's accuracy of 500 drops it,
        // leaving 19 points in 2 trips.
        assertEquals(done(2, 19, 0), import("Records.json", records))

        // A drive with untimed waypoints is spread over its duration.
        val t1 = t0 + 86_400_000
        // Only the activitySegment makes a trip; the placeVisit holds no path. Its three waypoints
        // carry no times, so they are spread over the 10-minute duration at t1, t1 + 5 min and t1
        // + 10 min, as checked at the end.
        val timeline = """{"timelineObjects":[{"placeVisit":{"location":{"name":"Home"}}},{"activitySegment":{
            "duration":{"startTimestamp":"${iso(t1)}","endTimestamp":"${iso(t1 + 600_000)}"},"waypointPath":{"waypoints":[
            {"latE7":410000000,"lngE7":-1200000000},{"latE7":410100000,"lngE7":-1200000000},{"latE7":410200000,"lngE7":-1200000000}]}}}]}"""
        assertEquals(done(1, 3, 0), import("Timeline.json", timeline))

        val t2 = t0 + 2 * 86_400_000
        // In the semantic-segment format the timelinePath segment gives one trip of two timed
        // points, while the visit segment adds none.
        val semantic = """{"semanticSegments":[{"startTime":"${iso(t2)}","timelinePath":[
            {"point":"42.0°, -120.0°","time":"${iso(t2)}"},{"point":"42.01°, -120.0°","time":"${iso(t2 + 300_000)}"}]},
            {"startTime":"${iso(t2 + 400_000)}","visit":{"probability":0.9}}]}"""
        assertEquals(done(1, 2, 0), import("location-history.json", semantic))

        // The same records under another file name import nothing and report both drives skipped,
        // so duplicates are found by content, not by file name.
        assertEquals(done(0, 0, 2), import("Records (1).json", records))
        // A GeoJSON FeatureCollection matches none of the history formats and ends in Error; the
        // cast fails loudly if the state is anything else.
        val error = import("other.json", """{"type":"FeatureCollection","features":[]}""")
        assertTrue(error.toString(), (error as ImportState.Error).message.startsWith("Unrecognized file"))

        val stored = trips().sortedBy { it.startedAt }
        // Sorted by start: the two record drives (t0, and t0 + 30 min from fix 10), the timeline
        // trip at t1 and the semantic trip at t2. The repeated and rejected files added nothing.
        assertEquals(listOf(t0, t0 + 30 * 60_000, t1, t2), stored.map { it.startedAt })
        // stored[2] is the timeline trip, whose untimed waypoints were given evenly spaced times.
        assertEquals(listOf(t1, t1 + 300_000, t1 + 600_000), runBlocking { repo.points(stored[2].id) }.map { it.timestamp })
    }

    @Test
    fun gpxTracksAndRoutesImportAsPlannedTripsOnce() {
        // One named track of three timed points, one lone waypoint, and one unnamed route of two
        // points under a metadata name.
        val gpx = """<?xml version="1.0"?><gpx version="1.1" xmlns="http://www.topografix.com/GPX/1/1">
            <metadata><name>Big Sur</name></metadata>
            <trk><name>Coast Drive</name><trkseg>
              <trkpt lat="36.0" lon="-121.0"><name>Start</name><time>2024-05-01T10:00:00Z</time></trkpt>
              <trkpt lat="36.1" lon="-121.1"><time>2024-05-01T10:10:00Z</time></trkpt>
              <trkpt lat="36.2" lon="-121.2"><time>2024-05-01T10:20:00Z</time></trkpt></trkseg></trk>
            <wpt lat="1" lon="1"><name>Lone</name></wpt>
            <rte><rtept lat="37.0" lon="-122.0"/><rtept lat="37.1" lon="-122.0"/></rte></gpx>"""
        // The track and the route become two trips with 3 + 2 = 5 points; the lone waypoint makes
        // no trip.
        assertEquals(done(2, 5, 0), import("coast.gpx", gpx))
        // Re-importing the same content under a new file name skips both trips.
        assertEquals(done(0, 0, 2), import("coast again.gpx", gpx))
        val planned = trips().sortedBy { it.name }
        // The unnamed route takes the metadata name, while the track keeps its own.
        assertEquals(listOf("Big Sur", "Coast Drive"), planned.map { it.name })
        assertEquals(listOf("planned", "planned"), planned.map { it.activity })
        val start = Instant.parse("2024-05-01T10:00:00Z").toEpochMilli()
        // The timed track spans its first to last point time, 20 minutes or 1_200_000 ms.
        assertEquals(listOf(start, start + 1_200_000), listOf(planned[1].startedAt, planned[1].endedAt))

        // Unnamed tracks under one metadata name are numbered, so none is skipped as already there.
        val desert = """<gpx><metadata><name>Desert</name></metadata>
            <trk><trkseg><trkpt lat="38.0" lon="-110.0"/><trkpt lat="38.1" lon="-110.0"/></trkseg></trk>
            <trk><trkseg><trkpt lat="39.0" lon="-110.0"/><trkpt lat="39.1" lon="-110.0"/></trkseg></trk></gpx>"""
        // Both tracks import with two points each, four points in all.
        assertEquals(done(2, 4, 0), import("desert.gpx", desert))
        assertEquals(listOf("Desert (1)", "Desert (2)"), trips().mapNotNull { it.name }.filter { it.startsWith("Desert") }.sorted())
    }

    @Test
    fun sharedTripFileReadsBackThroughImport() {
        // Three points 0.001° of latitude and one minute apart, stored as a restored trip.
        val track = (0..2).map { Triple(40.0 + it * 0.001, -120.0, t0 + it * 60_000L) }
        runBlocking { repo.insertRestored("Shared", t0, t0 + 120_000, track) }
        val trip = trips().single()
        // The result is a chooser whose wrapped intent carries the trip file as EXTRA_STREAM.
        val chooser = TripShare.shareIntent(compose.activity, trip, runBlocking { repo.points(trip.id) })
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // A content Uri, so import has to read it through the content resolver rather than as a
        // plain file.
        assertEquals("content", uri.scheme)
        // While the original trip is stored, the file is recognised as already there and skipped.
        assertEquals(done(0, 0, 1), import(uri))

        runBlocking { repo.delete(trip.id) }
        // After the delete, the same file brings back one trip with its three points, and its
        // times and coordinates survive the round trip exactly.
        assertEquals(done(1, 3, 0), import(uri))
        val back = trips().single()
        assertEquals(listOf(t0, t0 + 120_000), listOf(back.startedAt, back.endedAt))
        assertEquals(track, runBlocking { repo.points(back.id) }.map { Triple(it.lat, it.lng, it.timestamp) })
    }

    /**
     * These bytes go Base64-encoded into the first media entry of the backup, so the restored file
     * can be compared byte for byte.
     */
    private val photo = "jpeg bytes".toByteArray()
    /**
     * Two trips. "Stroll" covers 0.01° of latitude, about 1.1 km, in 1000 s, near 1.1 m/s. The
     * unnamed one covers 0.02° in 100 s, near 22 m/s. The first photo lies inside Stroll's time
     * span, and the second, at t0 + 25 h, lies in no trip's span.
     */
    private val backup = """{"trips":[
        {"name":"Stroll","startedAt":$t0,"endedAt":${t0 + 1_000_000},"points":[[40.0,-120.0,$t0],[40.01,-120.0,${t0 + 1_000_000}]]},
        {"name":null,"startedAt":${t0 + 5_000_000},"endedAt":${t0 + 5_100_000},
         "points":[[41.0,-120.0,${t0 + 5_000_000}],[41.01,-120.0,${t0 + 5_050_000}],[41.02,-120.0,${t0 + 5_100_000}]]}],
        "media":[{"timestamp":${t0 + 500_000},"imageBase64":"${Base64.encodeToString(photo, Base64.NO_WRAP)}",
                  "lat":40.005,"lng":-120.0,"description":"Lookout"},
                 {"timestamp":${t0 + 90_000_000},"imageBase64":"AA==","lat":0,"lng":0}]}"""

    /**
     * Starts a restore for the phone and waits until restoreNow hands its message to the callback.
     */
    private fun restore(): String {
        var message: String? = null
        vm.restoreNow("555 010 7788") { message = it }
        waitFor { message != null }
        return message!!
    }

    @Test
    fun restoreByPhoneAddsTripsAndPhotos() {
        // Both trips and one photo are restored.
        assertEquals("Restored 2 of 2 trips and 1 photos", restore())
        // Awaits the /backup request through BackendRule, passing the phone the request is
        // expected to carry.
        backend.await("/backup", "555 010 7788")
        val (walk, drive) = trips().sortedBy { it.startedAt }
        // Activity follows average speed: about 1.1 m/s gives walk and about 22 m/s gives drive,
        // and the null name stays null.
        assertEquals(listOf("Stroll" to "walk", null to "drive"), listOf(walk.name to walk.activity, drive.name to drive.activity))
        assertEquals(3, runBlocking { repo.points(drive.id) }.size)
        val media = runBlocking { repo.mediaForTrip(walk.id) }.single()
        assertEquals(listOf<Any?>(t0 + 500_000, "Lookout"), listOf(media.timestamp, media.description))
        // The restored photo is written to a file whose bytes equal the original.
        assertEquals(photo.toList(), File(media.filePath).readBytes().toList())

        // A second restore finds every trip and photo already present and adds nothing, so the
        // trip count stays 2.
        assertEquals("Restored 0 of 2 trips and 0 photos (rest already here)", restore())
        assertEquals(2, trips().size)
    }
}
