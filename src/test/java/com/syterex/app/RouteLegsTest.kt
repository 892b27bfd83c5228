/*
 * Seeds two stops, the second with lodging. The backend fails any route request with intermediate
 * points but answers each single leg with two hours and 150 km. The summary can therefore only
 * come from routing leg by leg: three legs give 6.0 h.
 */
package com.syterex.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syterex.app.data.local.RouteStop
import okhttp3.mockwebserver.MockResponse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RouteLegsTest {
    // The whole route fails; each leg alone routes in two hours.
    @get:Rule(order = 0) val backend = BackendRule { r ->
        when {
            // A route request counts as a single leg when its body holds an empty intermediates
            // list.
            r.path != "/directions/v2:computeRoutes" -> MockResponse().setBody("{}")
            "\"intermediates\":[]" in r.body.clone().readUtf8() -> MockResponse().setBody(TWO_HOUR_ROUTE)
            else -> MockResponse().setResponseCode(500)
        }
    }
    @get:Rule(order = 1) val presets = Presets { db ->
        db.routeDao().insert(RouteStop(seq = 1, name = "Moab", lat = 38.57, lng = -109.55))
        db.routeDao().insert(
            RouteStop(seq = 2, name = "Green River", lat = 38.99, lng = -110.16, lodgingName = "Green River KOA", lodgingLat = 38.98, lodgingLng = -110.15),
        )
    }
    @get:Rule(order = 2) val located = Located()
    @get:Rule(order = 3) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun legsRoutedOneByOneFoldOntoTheStopsTheyArriveAt() {
        // Legs: here → Moab, Moab → Green River, Green River → its lodging (folded onto Green River).
        compose.waitUntil(10_000) { compose.onAllNodesWithText("2 stops · 2 nights · 6.0h").fetchSemanticsNodes().isNotEmpty() }
        // The click is sent as a semantics action, not a touch gesture.
        compose.onNodeWithText("Tap for itinerary", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        // Moab's leg: 150000 m is about 93 mi.
        compose.onNodeWithText("2.0h · 93 mi").assertExists()
        // Green River takes two legs, its own and the one to its lodging: 4.0 h and 300 km, about
        // 186 mi.
        compose.onNodeWithText("4.0h · 186 mi · Stay: Green River KOA").assertExists()
    }
}
