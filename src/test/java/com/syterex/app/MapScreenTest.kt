/*
 * Checks three map-screen paths against a backend that answers place searches and route requests.
 * The first adds a search result to the route, the second lists and syncs a quick-saved spot, and
 * the third saves a planned route as a trip. The rules start the server, store the profile and the
 * location, then launch the activity. Each test ends by awaiting the request its action must send.
 */
package com.syterex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.maps.model.LatLng
import com.syterex.app.data.repo.TripRepository
import com.syterex.app.ui.map.MapViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)

class MapScreenTest {
    @get:Rule(order = 0) val backend = BackendRule { r ->
        when (r.path) {
            "/v1/places:searchText" -> MockResponse().setBody(
                """{"places":[{"displayName":{"text":"Moab Diner"},"formattedAddress":"189 N Main St, Moab, UT",""" +
                    """"location":{"latitude":38.5768,"longitude":-109.5498}}]}""",
            )
            "/directions/v2:computeRoutes" -> MockResponse().setBody(TWO_HOUR_ROUTE)
            else -> MockResponse().setBody("{}")
        }
    }
    @get:Rule(order = 1) val presets = Presets()
    @get:Rule(order = 2) val located = Located()
    @get:Rule(order = 3) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 10 s until at least one node shows exactly this text.
     */
    private fun showing(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aSearchResultAddedToTheRouteShowsInTheRouteBarWithItsHours() {
        // onNode(hasSetTextAction()) needs exactly one editable field on screen, here the search
        // box. The IME action then submits it.
        compose.onNode(hasSetTextAction()).performTextInput("Moab Diner")
        compose.onNode(hasSetTextAction()).performImeAction()
        showing("189 N Main St, Moab, UT")
        compose.onNodeWithText("189 N Main St, Moab, UT").performClick()
        compose.onNodeWithText("Add to route").performClick()
        // One stop, one night, and 2.0 h from the two-hour route reply.
        showing("1 stop · 1 night · 2.0h")
        backend.await("/v1/places:searchText", "Moab Diner")
    }

    @Test
    fun aQuickSaveAppearsInMyPlaces() {
        compose.onNodeWithContentDescription("Save this spot").performClick()
        compose.onNodeWithText("Name").performTextInput("Dead Horse overlook")
        compose.onNodeWithText("Viewpoint").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("My Places").performClick()
        showing("Dead Horse overlook")
        // /sync/places gets the default "{}" answer. The check is that the chosen chip is sent as
        // VIEWPOINT.
        backend.await("/sync/places", "\"category\":\"VIEWPOINT\"")
    }

    @Test
    fun aBuiltRouteSavesAsAPlannedTrip() {
        compose.onNodeWithContentDescription("Build a route").performClick()
        showing("Tap the map to add points · 0 points")
        // Map taps don't run without Play services: the builder's calls for two tapped points.
        val vm = ViewModelProvider(compose.activity)[MapViewModel::class.java]
        // If snapRoute returns null, the !! fails the test.
        val snapped = runBlocking { vm.snapRoute(listOf(LatLng(38.57, -109.55), LatLng(38.73, -109.59))) }!!
        var saved: Boolean? = null
        vm.savePlannedRoute("Arches loop", "scenic", snapped, "Out to the arches") { saved = it }
        // waitForIdle inside the condition lets the save finish on the main looper before saved is
        // read.
        compose.waitUntil(10_000) { compose.waitForIdle(); saved != null }
        // single() also checks that the save produced exactly one trip.
        val trip = runBlocking { appGraph<TripRepository>().observeTrips().first() }.single()
        assertEquals(listOf("Arches loop", "planned", "Out to the arches"), listOf(trip.name, trip.activity, trip.description))
        backend.await("/events", "route_built")
    }
}
