/*
 * Exercises CopilotApi against a MockWebServer behind BackendRule, checking the JSON each call
 * sends, what it parses from each answer and what it returns when the backend fails. The server's
 * reply is a swappable function, respond, set by each test directly or through answer. After each
 * call, sent waits for the recorded request, checks its path and method, and parses its body for
 * comparison. The client is built with the app module's OkHttp client, so requests go out with the
 * app's HTTP setup.
 */
package com.syterex.app.data.remote

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.maps.model.LatLng
import com.syterex.app.BackendRule
import com.syterex.app.data.local.RouteStop
import com.syterex.app.data.local.Trip
import com.syterex.app.data.local.TripMedia
import com.syterex.app.data.local.TripPoint
import com.syterex.app.data.remote.CopilotApi.RouteSight
import com.syterex.app.di.AppModule
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** CopilotApi, the app's own backend, against a MockWebServer: what it sends, what it reads, how it fails. */
@RunWith(AndroidJUnit4::class)
class CopilotApiTest {
    /**
     * BackendRule calls this handler for every request; tests replace it before making calls, and
     * the default answers an empty 200.
     */
    private var respond: (RecordedRequest) -> MockResponse = { MockResponse() }
    @get:Rule val backend = BackendRule { respond(it) }

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val api = CopilotApi(app, AppModule.provideOkHttpClient())

    /**
     * Makes every following request get the same status and body, 200 unless a code is given.
     */
    private fun answer(body: String, code: Int = 200) { respond = { MockResponse().setResponseCode(code).setBody(body) } }
    private fun json(text: String) = Json.parseToJsonElement(text)
    /** The request to [path], checked for its method, with its body as JSON. */
    private fun sent(path: String, method: String = "POST") = backend.await("/api/$path").also {
        assertEquals("/api/$path", it.path)
        assertEquals(method, it.method)
    }.body.readUtf8().let { if (it.isEmpty()) null else json(it) }

    @Test
    fun chatSendsTheRouteAndHandsOnProgressBeforeTheReply() {
        // JSON lines: progress, a blank line, progress, then the reply.
        val reply = """{"reply":"Added Tunnel View as stop 2.","question":"Stay the night there?","options":["Yes","No"],
             "mutations":[{"type":"add_stop","name":"Tunnel View","lat":37.7159,"lng":-119.6771,"position":null,
               "kind":"sight","stayMinutes":45},
              {"type":"show_places","places":[{"name":"Upper Pines","address":null,"lat":37.73,"lng":-119.56}]},
              {"type":"show_trips","ids":["big-sur","tioga"]},{"type":"set_route_style","avoidHighways":true}]}"""
        // The regex removes each newline with its following indentation, so each object sits on a
        // single line. The four entries are then joined by newlines, giving the line stream the
        // client reads, blank line included.
        answer(
            listOf("""{"progress":"Reading your message…"}""", "", """{"progress":"Looking up Tunnel View…"}""", reply)
                .joinToString("\n") { it.replace(Regex("\n\\s*"), "") },
        )
        val progress = mutableListOf<String>()
        val stop = RouteStop(seq = 1, name = "Yosemite Village", lat = 37.7489, lng = -119.5874)
        val got = runBlocking {
            // The callback gets each progress text as its line is read, before chat returns the
            // reply; true asks to avoid highways.
            api.chat(listOf(ChatTurn("user", "add Tunnel View")), LatLng(37.7, -119.5), listOf(stop), true) { progress += it }
        }

        // Stops go with defaults for what the RouteStop did not set: 1 night, kind "stop", 0 stay
        // minutes and no lodging.
        assertEquals(
            json(
                """{"turns":[{"role":"user","content":"add Tunnel View"}],"here":{"lat":37.7,"lng":-119.5},
                "stops":[{"name":"Yosemite Village","lat":37.7489,"lng":-119.5874,"nights":1,"kind":"stop",
                  "stayMinutes":0,"lodgingName":null}],"avoidHighways":true}""",
            ),
            sent("chat"),
        )
        // The blank line produced no progress entry.
        assertEquals(listOf("Reading your message…", "Looking up Tunnel View…"), progress)
        // The reply text, question and options come from the last line, and each mutation fills
        // the fields of its own type: a stop, a place list, trip ids or a route style.
        assertEquals(
            CopilotReply(
                "Added Tunnel View as stop 2.",
                listOf(
                    RouteMutation("add_stop", "Tunnel View", 37.7159, -119.6771, kind = "sight", stayMinutes = 45),
                    RouteMutation("show_places", null, null, null, places = listOf(PlaceResult("Upper Pines", null, LatLng(37.73, -119.56)))),
                    RouteMutation("show_trips", null, null, null, ids = listOf("big-sur", "tioga")),
                    RouteMutation("set_route_style", null, null, null, avoidHighways = true),
                ),
                "Stay the night there?",
                listOf("Yes", "No"),
            ),
            got,
        )
    }

    @Test
    fun chatIsNullWhenTheTurnDoesNotComplete() {
        fun turn() = runBlocking { api.chat(listOf(ChatTurn("user", "hi")), null, emptyList(), false) {} }
        // A stream that ends after a progress line, with no reply line, yields null.
        answer("""{"progress":"Reading your message…"}""" + "\n") // connection dropped before the reply
        assertNull(turn())
        // A non-2xx answer with a plain-text body also yields null.
        answer("upstream timed out", 504)
        assertNull(turn())
        // A null location is left out of the request rather than sent as null.
        assertFalse("here" in (sent("chat") as JsonObject))
    }

    @Test
    fun catalogListsRoutesAndServesEachWithItsLineAndSights() {
        val route = """{"id":"big-sur","name":"Big Sur Coast","description":"Highway 1","region":"California",
            "routeType":"scenic","distanceMiles":95,"estHours":2.1,"thumbnailUrl":"http://x/t.jpg","mediaUrls":["http://x/t.jpg"]}"""
        // One handler serves three paths: the catalog list, one route with its line, and
        // everything else with sights.
        respond = { r ->
            MockResponse().setBody(
                when (r.path) {
                    "/api/catalog" -> """{"routes":[$route,{"id":"mine","name":"Mine"}]}"""
                    "/api/catalog/big-sur" -> """{"route":$route,"points":[[36.55,-121.92],[36.45,-121.92]]}"""
                    else -> """{"sights":[{"name":"McWay Falls","lat":36.158,"lng":-121.672,"description":"Falls"}]}"""
                },
            )
        }
        val bigSur = CatalogRoute(
            "big-sur", "Big Sur Coast", "Highway 1", "California", "scenic", 95, 2.1, "http://x/t.jpg", listOf("http://x/t.jpg"),
        )

        // The second route lacks most fields, so routeType defaults to "mixed" and the rest to
        // null.
        assertEquals(listOf(bigSur, CatalogRoute("mine", "Mine", null, null, "mixed", null, null)), runBlocking { api.catalogRoutes() })
        // The catalog list is fetched by GET with no body.
        assertNull(sent("catalog", "GET"))
        // A route's points come back as latitude-longitude pairs alongside the route itself.
        assertEquals(bigSur to listOf(36.55 to -121.92, 36.45 to -121.92), runBlocking { api.catalogRoutePoints("big-sur") })
        assertEquals(listOf(RouteSight("McWay Falls", 36.158, -121.672, "Falls")), runBlocking { api.catalogSights("big-sur") })
        // Sights are fetched by GET under the route's id.
        sent("catalog/big-sur/sights", "GET")
    }

    @Test
    fun restoreReadsTheTripsAndPhotosStoredUnderThePhone() {
        // The second trip has no end and no points; the photo is kept as the Base64 text it
        // arrived as.
        answer(
            """{"trips":[{"name":"Coast","startedAt":1000,"endedAt":5000,"points":[[36.5,-121.9,1000],[36.4,-121.9,2000]]},
                {"name":null,"startedAt":7000,"endedAt":null,"points":[]}],
              "media":[{"timestamp":1500,"imageBase64":"AAEC","lat":36.5,"lng":-121.9,"description":null}]}""",
        )
        val backup = runBlocking { api.restoreBackup("555 010 7788") }

        // The phone goes as the only field of a POST body.
        assertEquals(json("""{"phone":"555 010 7788"}"""), sent("backup"))
        // Each point array of latitude, longitude and time becomes a Triple with the time as Long.
        assertEquals(
            CopilotApi.Backup(
                listOf(
                    CopilotApi.RestoredTrip("Coast", 1000, 5000, listOf(Triple(36.5, -121.9, 1000L), Triple(36.4, -121.9, 2000L))),
                    CopilotApi.RestoredTrip(null, 7000, null, emptyList()),
                ),
                listOf(CopilotApi.RestoredMedia(1500, "AAEC", 36.5, -121.9, null)),
            ),
            backup,
        )
    }

    @Test
    fun submissionsAndSharesCarryWhatTheBackendStores() {
        // A readable photo file, and a video entry whose path does not exist.
        val photo = File(app.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val media = listOf(TripMedia(7, 1, photo.path, false, 36.5, -121.9, 1500), TripMedia(8, 1, "/gone.mp4", true, 36.4, -121.9, 1600))
        val points = listOf(TripPoint(1, 1, 36.5, -121.9, 1000), TripPoint(2, 1, 36.4, -121.9, 2000))
        val trip = Trip(1, "Coast", 1000, 5000, "drive")
        // One answer serves every call here: the submissions only look at the status, and the
        // share reads the url from it.
        answer("""{"url":"http://127.0.0.1:8787/share/abc"}""")

        assertTrue(runBlocking { api.submitProfile("Ada", "555 010 7788") })
        assertEquals(json("""{"name":"Ada","phone":"555 010 7788"}"""), sent("profile"))
        assertTrue(runBlocking { api.submitPlace("Lake", "PARK", 36.5, -121.9, null) })
        assertEquals(json("""{"name":"Lake","category":"PARK","lat":36.5,"lng":-121.9,"note":null}"""), sent("places/submit"))
        assertTrue(runBlocking { api.submitTripToCatalog("Coast", null, "scenic", points, media) })
        // The photo's file bytes are inlined as imageBase64, while the video entry, whose path
        // does not exist, carries no imageBase64 field.
        val mediaJson = """[{"id":7,"tripId":1,"isVideo":false,"lat":36.5,"lng":-121.9,"timestamp":1500,"description":null,
            "durationMs":null,"imageBase64":"AQID"},{"id":8,"tripId":1,"isVideo":true,"lat":36.4,"lng":-121.9,
            "timestamp":1600,"description":null,"durationMs":null}]"""
        assertEquals(
            json("""{"name":"Coast","description":null,"routeType":"scenic","points":[[36.5,-121.9,1000],[36.4,-121.9,2000]],"media":$mediaJson}"""),
            sent("catalog/submit"),
        )
        // Returns the url from the answer; the body nests the trip with its null fields and adds
        // the recipient and cast.
        assertEquals("http://127.0.0.1:8787/share/abc", runBlocking { api.shareTripWeb(trip, points, media, "link", listOf("a@b.c")) })
        assertEquals(
            json(
                """{"trip":{"id":1,"name":"Coast","startedAt":1000,"endedAt":5000,"activity":"drive","description":null,
                "catalogId":null},"points":[[36.5,-121.9,1000],[36.4,-121.9,2000]],"media":$mediaJson,
                "recipient":"link","cast":["a@b.c"]}""",
            ),
            sent("share"),
        )
    }

    @Test
    fun voiceAndPhotoNotesGoAsTheBackendReadsThem() {
        // The TTS path answers with raw bytes rather than JSON; the other two answer JSON.
        respond = { r ->
            when (r.path) {
                "/api/tts" -> MockResponse().setBody(okio.Buffer().write(byteArrayOf(82, 73, 70, 70)))
                "/api/transcribe" -> MockResponse().setBody("""{"text":"add Tunnel View"}""")
                else -> MockResponse().setBody("""{"description":"Photo taken at Tunnel View."}""")
            }
        }
        val clip = File(app.cacheDir, "clip.m4a").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        val photo = File(app.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        // synthesize returns the response body bytes unchanged.
        assertArrayEquals(byteArrayOf(82, 73, 70, 70), runBlocking { api.synthesize("Added Tunnel View") })
        assertEquals(json("""{"text":"Added Tunnel View"}"""), sent("tts"))
        assertEquals("add Tunnel View", runBlocking { api.transcribe(clip) })
        // The audio file goes as the raw request body, not wrapped in JSON.
        assertArrayEquals(byteArrayOf(9, 8, 7), backend.await("/api/transcribe").body.readByteArray())
        assertEquals(
            "Photo taken at Tunnel View.",
            runBlocking { api.describeMedia(photo, 37.71, -119.67, "drive", "2024-05-01 10:00", true, null) },
        )
        // The photo goes Base64-encoded without line breaks, with place, activity, time text and
        // the near-home flag beside it.
        assertEquals(
            json(
                """{"imageBase64":"${Base64.encodeToString(byteArrayOf(1, 2, 3), Base64.NO_WRAP)}","lat":37.71,"lng":-119.67,
                "activityType":"drive","timestamp":"2024-05-01 10:00","nearHome":true,"journeyCue":null}""",
            ),
            sent("media/describe"),
        )
        // Blank answers count as none.
        respond = { r -> MockResponse().setBody(if (r.path == "/api/tts") "" else """{"text":" ","description":""}""") }
        // An empty TTS body, a text of " " and an empty description each give null.
        assertNull(runBlocking { api.synthesize("Hi") })
        assertNull(runBlocking { api.transcribe(clip) })
        assertNull(runBlocking { api.describeMedia(null, 37.71, -119.67, null, "t", false, null) })
    }

    @Test
    fun enrichmentAndFederalCampgroundsReadTheirPlaces() {
        respond = { r ->
            MockResponse().setBody(
                if (r.path == "/api/enrich") """{"sights":[{"name":"Tunnel View","lat":37.71,"lng":-119.67}],"name":"Valley loop"}"""
                else """{"places":[{"name":"Upper Pines","address":null,"lat":37.73,"lng":-119.56,"website":"https://r.gov"}]}""",
            )
        }
        // The enrichment yields the sights and a suggested name.
        assertEquals(
            CopilotApi.RouteEnrichment(listOf(RouteSight("Tunnel View", 37.71, -119.67)), "Valley loop"),
            runBlocking { api.enrichRoute(listOf(LatLng(37.7, -119.5), LatLng(37.8, -119.4))) },
        )
        // Points go as [lat, lng] arrays.
        assertEquals(json("""{"points":[[37.7,-119.5],[37.8,-119.4]]}"""), sent("enrich"))
        assertEquals(
            listOf(PlaceResult("Upper Pines", null, LatLng(37.73, -119.56), "https://r.gov")),
            runBlocking { api.federalCampgrounds(37.7, -119.5, null) },
        )
        // A null query is sent as JSON null.
        assertEquals(json("""{"lat":37.7,"lng":-119.5,"query":null}"""), sent("campgrounds/federal"))
    }

    @Test
    fun latestVersionIsReadAndEveryCallFailsQuietly() {
        answer("""{"versionCode":94,"versionName":"0.75.0"}""")
        // versionCode and versionName are read as a pair.
        assertEquals(94 to "0.75.0", runBlocking { api.latestVersion() })
        sent("version", "GET")

        val none = CopilotApi.Backup(emptyList(), emptyList())
        val file = File(app.cacheDir, "x").apply { writeText("x") }
        // Two failures: a 500 with a JSON body, and a 200 whose body is not JSON.
        for (broken in listOf(MockResponse().setResponseCode(500).setBody("{}"), MockResponse().setBody("<html>"))) {
            respond = { broken }
            // MockResponse's default status line is "HTTP/1.1 200 OK", so ok is true only for the
            // HTML answer.
            val ok = broken.status.contains("200")
            runBlocking {
                // Every reading call returns null, an empty list or an empty Backup rather than
                // throwing.
                assertNull(api.latestVersion())
                assertNull(api.catalogRoutes())
                assertNull(api.catalogRoutePoints("big-sur"))
                assertEquals(emptyList<RouteSight>(), api.catalogSights("big-sur"))
                assertEquals(none, api.restoreBackup("555"))
                assertNull(api.shareTripWeb(Trip(startedAt = 1), emptyList(), emptyList(), "link", emptyList()))
                assertNull(api.enrichRoute(emptyList()))
                assertNull(api.federalCampgrounds(null, null, "x"))
                assertNull(api.transcribe(file))
                assertNull(api.describeMedia(null, 0.0, 0.0, null, "t", false, null))
                // Submissions only ask whether the backend took them.
                assertEquals(ok, api.submitProfile("Ada", "555"))
                // So the 500 makes these false, while the unreadable 200 makes them true.
                assertEquals(ok, api.submitPlace("Lake", "PARK", 0.0, 0.0, null))
                assertEquals(ok, api.submitTripToCatalog("Coast", null, "mixed", emptyList(), emptyList()))
            }
        }
    }
}
