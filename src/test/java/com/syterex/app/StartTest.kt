/*
 * Covers the first-start profile form. With no stored profile flags the welcome screen shows, and
 * saving posts the name and phone. The backend holds back the profile reply for 3 s. The second
 * test can therefore destroy the activity while the submission is in flight and check that the
 * next launch sends it again.
 */
package com.syterex.app

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartTest {
    // The profile submission is answered late, so a test can leave before it finishes.
    @get:Rule(order = 0) val backend = BackendRule { r ->
        MockResponse().setBody("{}").apply { if (r.path!!.endsWith("/profile")) setHeadersDelay(3, TimeUnit.SECONDS) }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartAsksForTheProfileAndSubmitsIt() {
        backend.await("/events", "app_open")
        compose.onNodeWithText("Welcome to SyteRex").assertIsDisplayed()
        compose.onNodeWithText("Name").performTextInput("Ada Lovelace")
        compose.onNodeWithText("Phone").performTextInput("555 010 7788")
        compose.onNodeWithText("Save").performClick()
        backend.await("/profile", "555 010 7788")
        // The request has been recorded while its reply is still held back, so the form must close
        // without waiting for it.
        compose.onNodeWithText("Welcome to SyteRex").assertDoesNotExist()
    }

    @Test
    fun aSubmissionCutOffByLeavingIsRetriedAtTheNextStart() {
        compose.onNodeWithText("Name").performTextInput("Ada Lovelace")
        compose.onNodeWithText("Phone").performTextInput("555 010 7788")
        compose.onNodeWithText("Save").performClick()
        backend.await("/profile", "555 010 7788")
        compose.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Moves the main looper by a second so the relaunched activity can send its retry.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // The first request was already taken off the queue by the earlier await, so this one
            // needs a new request.
            backend.await("/profile", "555 010 7788")
        }
    }
}
