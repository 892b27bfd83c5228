package com.syterex.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartAsksForTheProfileAndSubmitsIt() {
        backend.await("/events", "app_open")
        compose.onNodeWithText("Welcome to SyteRex").assertIsDisplayed()
        compose.onNodeWithText("Name").performTextInput("Ada Lovelace")
        compose.onNodeWithText("Phone").performTextInput("555 010 7788")
        compose.onNodeWithText("Save").performClick()
        backend.await("/profile", "555 010 7788")
        compose.onNodeWithText("Welcome to SyteRex").assertDoesNotExist()
    }
}
