/*
 * Exercises the Trips screen under Robolectric. A scripted backend serves a one-route catalog,
 * that route's track and a version document, and the database is seeded with a legacy saved route.
 * Imports go through the real file-picker flow: the test catches the activity the app starts and
 * returns a file Uri as its result. The tests cover importing a backup as a drive, turning the
 * saved route and a catalog route into planned trips, comparing the server's latest version with
 * the installed build, and filtering drives by a custom range of local days.
 */
package com.syterex.app.ui.trips

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syterex.app.BackendRule
import com.syterex.app.MainActivity
import com.syterex.app.Presets
import com.syterex.app.appGraph
import com.syterex.app.data.repo.TripRepository
import com.syterex.app.data.local.SavedRoute
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class TripsTest {
    private val route = """{"id":"pch","name":"Pacific Coast Highway","routeType":"scenic","distanceMiles":120}"""
    /**
     * Read each time /api/version is requested, so a test sets it before the app asks. The default
     * empty object carries no version.
     */
    private var latestVersion = "{}"
    /**
     * Any path not listed gets an empty object with the default 200 status, so calls these tests
     * ignore still succeed.
     */
    @get:Rule(order = 0) val backend = BackendRule { r ->
        when (r.path) {
            "/api/catalog" -> MockResponse().setBody("""{"routes":[$route]}""")
            "/api/catalog/pch" -> MockResponse().setBody("""{"route":$route,"points":[[36.60,-121.90],[36.27,-121.81],[35.68,-121.17]]}""")
            "/api/version" -> MockResponse().setBody(latestVersion)
            else -> MockResponse().setBody("{}")
        }
    }
    @get:Rule(order = 1) val presets = Presets { db ->
        db.savedRouteDao().insert(SavedRoute(name = "Coast loop", stopsJson = """[{"n":"Monterey","la":36.6,"lo":-121.9},{"n":"Big Sur","la":36.27,"lo":-121.81}]"""))
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the import button and hands [file] back from the file picker. */
    private fun pickForImport(file: File) {
        compose.onNodeWithContentDescription("Import a file").performClick()
        // Robolectric records the picker intent instead of opening anything. receiveResult then
        // delivers the file as if the user had chosen it.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun anImportedFileIsADriveAndAPinnedRouteOpensItsTripPage() {
        compose.onNodeWithText("Trips").performClick()
        waitForText("No drives yet")
        val backup = File(compose.activity.cacheDir, "backup.json").apply {
            // Two points ten minutes apart, with epoch-millisecond times, which yields the
            // expected message of 1 trip and 2 points.
            writeText("""{"syterexTrips":[{"points":[[36.60,-121.90,1700000000000],[36.61,-121.91,1700000600000]]}]}""")
        }
        pickForImport(backup)
        waitForText("Imported 1 trips (2 points)")
        compose.onNodeWithText("No drives yet").assertDoesNotExist()

        compose.onNodeWithText("Planned trips & imports").performClick()
        waitForText("Pacific Coast Highway")
        // The legacy saved route became a planned trip.
        compose.waitUntil(10_000) {
            // The check goes through the repository because the planned trip need not be on
            // screen. Each poll takes the first list the flow emits.
            runBlocking { appGraph<TripRepository>().observeTrips().first() }.any { it.name == "Coast loop" && it.activity == "planned" }
        }
        compose.onNodeWithText("\u2192 Select on map").performClick()
        waitForText("pinned to your planned trips")
        // The planned entry can sit below the visible area, so the first scrollable container is
        // scrolled to it before the click.
        compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Planned route", substring = true))
        compose.onNodeWithText("Planned route", substring = true).performClick()
        // The Play control appearing shows that the trip page opened. The route name on that page
        // confirms it is the catalog route.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Pacific Coast Highway").assertExists()
    }

    @Test
    fun updatesAreCheckedAgainstTheInstalledBuild() {
        // Server and installed build both report 94, so equal codes must read as up to date.
        latestVersion = """{"versionCode":94,"versionName":"0.75.0"}"""
        // Robolectric's package info is mutable, which lets the test set the installed version
        // code the app reads.
        shadowOf(compose.activity.packageManager).getInternalMutablePackageInfo(compose.activity.packageName).longVersionCode = 94
        compose.onNodeWithText("Trips").performClick()
        compose.onNodeWithContentDescription("About & restore").performClick()
        compose.onNodeWithText("Check for update").performClick()
        waitForText("You're on the latest version.")
        compose.onNodeWithText("Update available").assertDoesNotExist()
    }

    @Test
    fun aCustomRangeKeepsTheDrivesOfThePickedLocalDays() {
        // The default zone is process-wide, so it is saved here and restored in finally to leave
        // other tests unaffected.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
        try {
            // A drive on the evening of the 10th here, which is the 11th in UTC.
            val day = LocalDate.now().withDayOfMonth(10)
            // 20:00 in Los Angeles is 03:00 or 04:00 UTC the next day, at UTC-8 or UTC-7. A range
            // that used UTC days would therefore drop this drive.
            val start = day.atTime(20, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            val backup = File(compose.activity.cacheDir, "evening.json").apply {
                // The second point comes 600,000 ms, or ten minutes, after the first.
                writeText("""{"syterexTrips":[{"points":[[36.60,-121.90,$start],[36.61,-121.91,${start + 600_000}]]}]}""")
            }
            compose.onNodeWithText("Trips").performClick()
            pickForImport(backup)
            waitForText("Imported 1 trips")
            compose.onNodeWithText("Custom…").performClick()
            // The 10th as both ends of the range.
            val tenth = day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US))
            // Clicking the same day twice makes it both the start and the end of the range.
            repeat(2) { compose.onNodeWithText(tenth, substring = true).performClick() }
            compose.onNodeWithText("OK").performClick()
            compose.waitForIdle()
            // The drive still being listed shows the range was applied in local days.
            compose.onNodeWithText("No drives yet").assertDoesNotExist()
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
