/*
 * Drives the copilot chat against canned replies. The backend picks each reply by the last message
 * the user sent, and the reply carries route mutations that the app applies to its stops. Tests
 * either type into the screen or call the view model through turn(), then read the stops from the
 * repository and the state from the view model. The rules run in order: server, stored profile,
 * location, then the activity launch.
 */
package com.syterex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syterex.app.data.repo.RouteRepository
import com.syterex.app.ui.copilot.CopilotViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CopilotTest {
    /**
     * The position is interpolated as it stands, so a null position gives "position":null in the
     * JSON.
     */
    private fun stop(name: String, lat: Double, position: Int? = null) =
        """{"type":"add_stop","name":"$name","lat":$lat,"lng":-109.5,"position":$position}"""

    /** The chat answer for the last thing the user said. */
    private fun answer(r: RecordedRequest): MockResponse {
        // Captures the content of the message that closes the messages array, which is the last
        // one. A content holding a quote doesn't match, and the !! then throws.
        val said = Regex(""""content":"([^"]*)"\}\]""").find(r.body.clone().readUtf8())!!.groupValues[1]
        // Any text without a case here, such as "lost", gets a 503, which the app reports as a
        // dropped connection.
        return when (said) {
            "Add Moab Diner" -> chat("Added Moab Diner as stop 1.", stop("Moab Diner", 38.5768))
            "plan" -> chat(
                "", """{"type":"set_route_name","name":"Canyon run"}""", stop("Moab", 38.57), stop("Green River", 38.99),
                """{"type":"show_places","places":[{"name":"Arches","lat":38.73,"lng":-109.59}]}""",
            )
            "insert" -> chat("", stop("Crescent Junction", 38.94, position = 2), """{"type":"add_stop","name":"Nowhere"}""")
            "lodging" -> chat("", """{"type":"set_lodging","position":3,"name":"Green River KOA","lat":38.99,"lng":-110.16}""")
            "clear" -> chat("Cleared.", """{"type":"clear_route"}""")
            "trips" -> chat("", """{"type":"show_trips","ids":["b","gone","a"]}""")
            else -> MockResponse().setResponseCode(503)
        }
    }

    @get:Rule(order = 0) val backend = BackendRule { r ->
        when (r.path) {
            "/api/chat" -> answer(r)
            "/api/catalog" -> MockResponse().setBody("""{"routes":[{"id":"a","name":"Alpha loop"},{"id":"b","name":"Bravo run"}]}""")
            "/directions/v2:computeRoutes" -> MockResponse().setBody(TWO_HOUR_ROUTE)
            else -> MockResponse().setBody("{}")
        }
    }
    @get:Rule(order = 1) val presets = Presets()
    @get:Rule(order = 2) val located = Located()
    @get:Rule(order = 3) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aTypedRequestAddsTheStopFromTheReply() {
        compose.onNode(hasSetTextAction()).performTextInput("Add Moab Diner")
        compose.onNode(hasSetTextAction()).performImeAction()
        // The 2.0h comes from the 7200 s leg in TWO_HOUR_ROUTE.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("1 stop · 1 night · 2.0h").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText("Added Moab Diner as stop 1.").fetchSemanticsNodes().isNotEmpty())
    }

    /**
     * This is lazy because the activity exists only after the compose rule has launched it. The
     * provider returns the instance kept in the activity's store.
     */
    private val copilot by lazy { ViewModelProvider(compose.activity)[CopilotViewModel::class.java] }

    private fun turn(text: String) {
        copilot.send(text)
        // waitForIdle inside the condition lets compose and the main looper run, so the reply is
        // applied before busy is read.
        compose.waitUntil(10_000) { compose.waitForIdle(); !copilot.busy.value }
    }

    /**
     * first() takes the current list from the stop flow.
     */
    private fun stops() = runBlocking { appGraph<RouteRepository>().observeStops().first() }

    @Test
    fun mutationsInsertAtTheirPositionSetLodgingAndClear() {
        turn("plan")
        turn("insert")
        // The position puts the stop second; a stop without coordinates is skipped.
        assertEquals(listOf("Moab", "Crescent Junction", "Green River"), stops().map { it.name })
        assertTrue(copilot.routeBuiltAt.value > 0)
        turn("lodging")
        // Positions count from 1. After "insert" the stops are Moab, Crescent Junction and Green
        // River, so position 3 is index 2.
        assertEquals("Green River KOA", stops()[2].lodgingName)
        // Choosing lodging drops the earlier place suggestions.
        assertEquals(emptyList<Any>(), copilot.suggestedPlaces.value)
        turn("clear")
        assertEquals(emptyList<Any>(), stops())
        assertNull(copilot.suggestedRouteName.value)
    }

    @Test
    fun shownTripsKeepTheirOrderAndADroppedTurnRetriesOnForeground() {
        turn("trips")
        // The catalog holds only "a" and "b", so "gone" is dropped and the rest follow the order
        // of the ids: b, then a.
        assertEquals(listOf("Bravo run", "Alpha loop"), copilot.suggestedTrips.value.map { it.name })
        turn("lost")
        assertEquals("Connection dropped mid-build — reopening the app retries automatically.", copilot.status.value)
        copilot.onForeground()
        backend.await("/api/chat", "lost")
    }
}
