/*
 * Records a drive straight through the app's trip repository, then replays it on the Trips screen
 * and shares it as a web link. Only the "captured" profile flag is preset, so the welcome screen
 * is skipped. The backend answers /share with a link and everything else with "{}". The chooser
 * the app starts is read back from the application's record of started activities.
 */
package com.syterex.app

import android.app.Application
import android.content.Intent
import android.location.Location
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syterex.app.data.local.TripMedia
import com.syterex.app.service.TripRecordingService
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class TripReplayTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule(order = 0) val backend = BackendRule { r ->
        MockResponse().setBody(if (r.path!!.endsWith("/share")) """{"url":"https://trips.test/s/abc"}""" else "{}")
    }
    @get:Rule(order = 1) val profileDone = object : ExternalResource() {
        override fun before() { app.getSharedPreferences("profile", 0).edit().putBoolean("captured", true).commit() }
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun recordedTripPlaysToItsPhotoAndSharesAWebLink() {
        // A drive recorded through the app's own repository (the Hilt graph's, via the service).
        val repo = Robolectric.buildService(TripRecordingService::class.java).create().get().tripRepository
        // The repository comes from a service that is built and created only to reach its injected
        // field; no start command is sent.
        runBlocking {
            val id = repo.startTrip()
            // Six points 0.01° apart in latitude and one minute apart from 1000 ms, so the last is
            // at 301000 ms.
            repeat(6) { i ->
                repo.addPoint(id, Location("gps").apply { latitude = 36.0 + i * 0.01; longitude = -121.9; time = 1_000L + i * 60_000; speed = 20f })
            }
            // Its timestamp 181000 and latitude 36.03 match the fourth point, so playback reaches
            // the photo partway through.
            repo.addMedia(TripMedia(tripId = id, filePath = "/nowhere.jpg", lat = 36.03, lng = -121.9, timestamp = 181_000, description = "Bixby Bridge"))
            repo.endTrip(id)
        }
        compose.onNodeWithText("Trips").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Drive ·", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Drive ·", substring = true).performClick()

        // Played to the end, then again: play at the last point rewinds and shows the photo anew.
        repeat(2) {
            compose.onNodeWithContentDescription("Play").performClick()
            compose.waitUntil(10_000) { // the playback ticks on the main looper's clock up to the last point
                // Each poll moves the looper clock by 250 ms. The wait ends when Play shows again.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
                compose.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Bixby Bridge").performClick() // the photo's overlay; a tap closes it
        }

        compose.onNodeWithContentDescription("Share web link").performClick()
        compose.onNodeWithText("Create link").performClick()
        backend.await("/share", "Bixby Bridge")
        // The dialog closes as the link comes back and is handed on.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Share a web link").fetchSemanticsNodes().isEmpty() }
        // The chooser wraps the send intent, which is read from EXTRA_INTENT below.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Watch my trip on SyteRex:\nhttps://trips.test/s/abc", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
