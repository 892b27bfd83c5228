/*
 * Checks RoutesApi and PlacesApi against a MockWebServer that answers in the shape of Google's
 * Routes and Places APIs. Both clients are built with the app's OkHttp client. Each test sets the
 * next reply, makes a call, and reads the recorded request back through BackendRule to check the
 * method, the key and field-mask headers, and the JSON body. It then compares what the client
 * parsed, and failures and empty answers are checked to come back as null or an empty list.
 */
package com.syterex.app.data.remote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.maps.model.LatLng
import com.syterex.app.BackendRule
import com.syterex.app.di.AppModule
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** RoutesApi and PlacesApi against a MockWebServer that answers as Google's APIs do. */
@RunWith(AndroidJUnit4::class)
class GoogleApisTest {
    /**
     * BackendRule gives this response to every request; tests replace it before each call.
     */
    private var reply = MockResponse()
    @get:Rule val backend = BackendRule { reply }

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val routes = RoutesApi(app, AppModule.provideOkHttpClient())
    private val places = PlacesApi(app, AppModule.provideOkHttpClient())
    /**
     * Three stops: the first becomes the origin, the last the destination, and the one between an
     * intermediate.
     */
    private val stops = listOf(LatLng(38.5, -120.2), LatLng(40.7, -120.95), LatLng(43.252, -126.453))

    private fun json(body: String) = MockResponse().setBody(body)
    private fun RecordedRequest.json() = Json.parseToJsonElement(body.readUtf8())
    /**
     * Both APIs are called by POST with the configured maps key and a field mask naming exactly
     * the fields read back.
     */
    private fun assertGoogleCall(r: RecordedRequest, mask: String) {
        assertEquals("POST", r.method)
        assertEquals("local-maps-key", r.getHeader("X-Goog-Api-Key"))
        assertEquals(mask, r.getHeader("X-Goog-FieldMask"))
    }

    @Test
    fun routeGoesThroughEveryWaypointAndReadsEachLeg() {
        // Google leaves a zero distance out of a leg.
        reply = json(
            """{"routes":[{"polyline":{"encodedPolyline":"_p~iF~ps|U_ulLnnqC_mqNvxq`@"},
                "legs":[{"duration":"5400s","distanceMeters":160934},{"duration":"900s"}]}]}""",
        )
        val route = runBlocking { routes.computeRoute(stops, avoidHighways = true) }

        val r = backend.await("/directions/v2:computeRoutes")
        assertGoogleCall(r, "routes.polyline.encodedPolyline,routes.legs.duration,routes.legs.distanceMeters")
        fun at(lat: Double, lng: Double) = """{"location":{"latLng":{"latitude":$lat,"longitude":$lng}}}"""
        assertEquals(
            Json.parseToJsonElement(
                """{"origin":${at(38.5, -120.2)},"destination":${at(43.252, -126.453)},
                "intermediates":[${at(40.7, -120.95)}],"travelMode":"DRIVE","routeModifiers":{"avoidHighways":true}}""",
            ),
            r.json(),
        )
        // "5400s" reads as 1.5 hours and "900s" as 0.25 hours, and the second leg, without
        // distanceMeters, reads as 0.0 meters.
        assertEquals(RouteComputation(stops, listOf(1.5, 0.25), listOf(160934.0, 0.0)), route)
    }

    @Test
    fun routeIsNullWhenItCannotBeComputed() {
        // A single stop gives null.
        assertNull(runBlocking { routes.computeRoute(stops.take(1)) })
        // An HTTP error status gives null.
        reply = MockResponse().setResponseCode(403).setBody("""{"error":{"code":403}}""")
        assertNull(runBlocking { routes.computeRoute(stops) })
        reply = json("{}") // no route between the points
        assertNull(runBlocking { routes.computeRoute(stops) })
    }

    @Test
    fun placesSearchIsBiasedNearThePointAndReadsEachPlace() {
        reply = json(
            """{"places":[{"displayName":{"text":"Upper Pines Campground","languageCode":"en"},
                "formattedAddress":"Yosemite Valley, CA 95389","location":{"latitude":37.7366,"longitude":-119.5637},
                "websiteUri":"https://www.recreation.gov","nationalPhoneNumber":"(877) 444-6777",
                "photos":[{"name":"places/up1/photos/ph1"}]},
              {"displayName":{"text":"Tunnel View"},"location":{"latitude":37.7159,"longitude":-119.6771}}]}""",
        )
        // The search is biased near the given point.
        val found = runBlocking { places.searchText("camping", LatLng(37.7, -119.5)) }

        val r = backend.await("/v1/places:searchText")
        assertGoogleCall(
            r,
            "places.displayName,places.formattedAddress,places.location," +
                "places.websiteUri,places.nationalPhoneNumber,places.photos",
        )
        // The bias is a circle of 50000 m around the point.
        assertEquals(
            Json.parseToJsonElement(
                """{"textQuery":"camping","locationBias":{"circle":
                {"center":{"latitude":37.7,"longitude":-119.5},"radius":50000.0}}}""",
            ),
            r.json(),
        )
        // The photo link is built from the mock base URL, the photo's resource name, a media path
        // with an 800 px width limit, and the key. The second place lacks address, website, phone
        // and photo, so those are null.
        assertEquals(
            listOf(
                PlaceResult(
                    "Upper Pines Campground", "Yosemite Valley, CA 95389", LatLng(37.7366, -119.5637),
                    "https://www.recreation.gov", "(877) 444-6777",
                    "http://127.0.0.1:8787/v1/places/up1/photos/ph1/media?maxWidthPx=800&key=local-maps-key",
                ),
                PlaceResult("Tunnel View", null, LatLng(37.7159, -119.6771)),
            ),
            found,
        )
    }

    @Test
    fun placesSearchIsEmptyWithoutMatchesAndNullWhenItFails() {
        reply = json("{}") // no matches
        // An answer with no places key gives an empty list, not null.
        assertEquals(emptyList<PlaceResult>(), runBlocking { places.searchText("zzz", null) })
        // Without a point, no locationBias is sent.
        assertFalse("locationBias" in backend.await("/v1/places:searchText").json().jsonObject)
        reply = MockResponse().setResponseCode(400)
        // A 400 gives null.
        assertNull(runBlocking { places.searchText("camping", null) })
        reply = json("""{"places":[{"displayName":{"text":"No location"}}]}""")
        // One place without a location makes the whole search null rather than dropping just that
        // place.
        assertNull(runBlocking { places.searchText("camping", null) })
    }
}
