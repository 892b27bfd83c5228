/*
 * Tests trip recording end to end. A tap on the record button starts TripRecordingService, which
 * the test must run by hand. Fixes from Located become stored points, and pause, stop and photo
 * capture lead to sync requests on the backend. One ServiceController is kept across commands, so
 * every start command reaches the same service, and it is destroyed after each test.
 */
package com.syterex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syterex.app.data.repo.TripRepository
import com.syterex.app.service.RecordingState
import com.syterex.app.service.TripRecordingService
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class RecordingTest {
    @get:Rule(order = 0) val backend = BackendRule { r ->
        if (r.path == "/api/media/describe") MockResponse().setBody("""{"description":"Sandstone fins at dusk"}""")
        else MockResponse().setBody("{}")
    }
    @get:Rule(order = 1) val presets = Presets()
    @get:Rule(order = 2) val located = Located()
    @get:Rule(order = 3) val compose = createAndroidComposeRule<MainActivity>()

    private var service: ServiceController<TripRecordingService>? = null

    /** FileProvider caches its roots statically, past the folders of one Robolectric test: drop them. */
    @Before @After
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @After
    fun endService() {
        service?.destroy()
    }

    /** Robolectric records started services without running them: run the next one. */
    private fun runStartedService(id: Int) {
        // nextStartedService takes the oldest recorded start, so each call pairs with one recorded
        // start, in order.
        val intent = shadowOf(compose.activity.application).nextStartedService
        // The first call builds and creates the service, and later calls reuse it. The id is
        // passed as the start id.
        service = (service ?: Robolectric.buildService(TripRecordingService::class.java, intent).create())
            .withIntent(intent).startCommand(0, id)
    }

    private fun startRecording(): Long {
        compose.onNodeWithContentDescription("Record trip").performClick()
        runStartedService(1)
        // The trip id is read only after the service has run its start command. That id is the
        // trip the test follows.
        compose.waitUntil(10_000) { compose.waitForIdle(); RecordingState.activeTripId.value != null }
        return RecordingState.activeTripId.value!!
    }

    @Test
    fun aStoppedRecordingKeepsItsPointsAndActivityAndIsSynced() {
        val id = startRecording()
        val start = System.currentTimeMillis()
        // Three fixes 5 s apart at 20 m/s, at latitudes 38.575, 38.580 and 38.585 on one
        // longitude.
        listOf(38.575, 38.580, 38.585).forEachIndexed { i, lat -> located.fix(lat, -109.55, 20f, start + i * 5_000L) }
        val trips = appGraph<TripRepository>()
        compose.waitUntil(10_000) { compose.waitForIdle(); runBlocking { trips.points(id) }.size == 3 }
        compose.onNodeWithText("Pause").performClick()
        runStartedService(2)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Resume").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Stop").performClick()
        runStartedService(3)
        val synced = backend.await("/sync/trip", "\"activity\":\"drive\"").body.readUtf8()
        // Each point is sent as [lat,lng,time], so the regex matches, for example,
        // [38.58,-109.55,12345]. Three matches mean all three fixes were synced.
        assertEquals(3, Regex("""\[38\.5\d+,-109\.55,\d+]""").findAll(synced).count())
        val trip = runBlocking { trips.trip(id) }!!
        assertEquals("drive", trip.activity)
        assertEquals(true, trip.endedAt != null)
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Record trip").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPhotoIsAttachedToTheRunningTripWithItsNote() {
        val id = startRecording()
        compose.onNodeWithContentDescription("Capture").performClick()
        compose.onNodeWithText("Photo").performClick()
        val camera = shadowOf(compose.activity).nextStartedActivityForResult
        val uri = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The image is written under filesDir/media, named by the uri's last segment.
        File(File(compose.activity.filesDir, "media"), uri.lastPathSegment!!).writeBytes(byteArrayOf(-1, -40, -1, -39))
        shadowOf(compose.activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        backend.await("/sync/media", "Sandstone fins at dusk").body.readUtf8().let {
            // The four bytes written above encode in Base64 as /9j/2Q==. The body must also name
            // the running trip.
            assertEquals(true, "\"tripId\":$id" in it && "\"imageBase64\":\"/9j/2Q==\"" in it)
        }
    }
}
