/*
 * Drives SyncManager against BackendRule's mock server and checks the whole JSON body each call
 * posts under /api. The rule answers every request with 500, and later posts still arrive, so a
 * failed post does not stop the ones after it. Each assertion reads the next recorded request
 * through posted, which removes fields that vary by run or are checked in another test. Whole
 * objects are then compared, so any extra or missing field fails the test.
 */
package com.syterex.app.data.remote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syterex.app.BackendRule
import com.syterex.app.data.model.Category
import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.local.Trip
import com.syterex.app.data.local.TripMedia
import com.syterex.app.data.local.TripPoint
import com.syterex.app.di.AppModule
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** SyncManager's fire-and-forget posts: each record reaches its endpoint in the shape the backend stores. */
@RunWith(AndroidJUnit4::class)
class SyncManagerTest {
    @get:Rule val backend = BackendRule { MockResponse().setResponseCode(500) } // failures are dropped

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val sync = SyncManager(app, AppModule.provideOkHttpClient())

    /** The next post to [path], without the fields named in [drop]. */
    private fun posted(path: String, vararg drop: String): JsonObject {
        // Posts are fire-and-forget, so the test reads them back from the server rather than from
        // the call's result.
        val r = backend.await("/api/$path")
        assertEquals("POST" to "/api/$path", r.method to r.path)
        // Subtracting drop.toSet() removes those keys before comparing. JsonObject equality then
        // requires every remaining key, including ones sent as explicit nulls.
        return JsonObject(Json.parseToJsonElement(r.body.readUtf8()).jsonObject - drop.toSet())
    }
    private fun json(text: String) = Json.parseToJsonElement(text)

    @Test
    fun recordsCarryTheProfilePhone() {
        sync.logEvent("app_open")
        // Before any profile is saved, the phone is sent as an explicit null rather than left out.
        // An event with no params still carries an empty object.
        assertEquals(json("""{"phone":null,"name":"app_open","params":{}}"""), posted("events", "at"))
        // commit() writes synchronously, so the profile phone is already stored when the next
        // record is built.
        app.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putString("phone", "555 010 7788").commit()
        sync.logEvent("quick_save", mapOf("category" to "PARK"))
        assertEquals(json("""{"phone":"555 010 7788","name":"quick_save","params":{"category":"PARK"}}"""), posted("events", "at"))
        // Fields left at their defaults still appear as nulls, and each place is sent with source
        // "user".
        sync.syncPlaces(listOf(SavedLocation(4, "Lake", Category.PARK, 36.5, -121.9, createdAt = 9)))
        assertEquals(
            json(
                """{"phone":"555 010 7788","places":[{"id":4,"name":"Lake","category":"PARK","lat":36.5,"lng":-121.9,
                "note":null,"websiteUrl":null,"createdAt":9,"source":"user"}]}""",
            ),
            posted("sync/places"),
        )
    }

    @Test
    fun tripWithPointsSendsItsTrackAndAloneOnlyTheTrip() {
        val trip = Trip(3, "Coast", 1000, 5000, "drive")
        val tripJson = """{"id":3,"name":"Coast","startedAt":1000,"endedAt":5000,"activity":"drive","description":null,"catalogId":null}"""
        // Each point is flattened to a [lat, lng, time] triple. The first two TripPoint
        // constructor values do not appear in the body.
        sync.syncTrip(trip, listOf(TripPoint(1, 3, 36.5, -121.9, 1000), TripPoint(2, 3, 36.4, -121.9, 2000)))
        assertEquals(json("""{"trip":$tripJson,"points":[[36.5,-121.9,1000],[36.4,-121.9,2000]]}"""), posted("sync/trip", "phone"))
        // Without points, the points key is absent altogether rather than sent as an empty array.
        sync.syncTrip(trip)
        assertEquals(json("""{"trip":$tripJson}"""), posted("sync/trip", "phone"))
    }

    @Test
    fun photoTravelsWithItsBytesAndVideoWithout() {
        // The bytes 1, 2, 3 encode in Base64 as AQID, which is the imageBase64 expected below. The
        // file path itself is never sent.
        val photo = File(app.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        sync.syncMediaMeta(TripMedia(7, 3, photo.path, false, 36.5, -121.9, 1500, "Falls"))
        assertEquals(
            json("""{"media":{"id":7,"tripId":3,"isVideo":false,"lat":36.5,"lng":-121.9,"timestamp":1500,"description":"Falls","durationMs":null,"imageBase64":"AQID"}}"""),
            posted("sync/media", "phone"),
        )
        // The video file has content too, yet no imageBase64 key appears, and the unset
        // description goes out as null.
        sync.syncMediaMeta(TripMedia(8, 3, File(app.cacheDir, "v.mp4").apply { writeBytes(byteArrayOf(4)) }.path, true, 36.4, -121.9, 1600, durationMs = 3000))
        assertEquals(
            json("""{"media":{"id":8,"tripId":3,"isVideo":true,"lat":36.4,"lng":-121.9,"timestamp":1600,"description":null,"durationMs":3000}}"""),
            posted("sync/media", "phone"),
        )
    }
}
