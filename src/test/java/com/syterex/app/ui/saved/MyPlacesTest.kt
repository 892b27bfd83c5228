/*
 * Runs the My Places screen end to end under Robolectric. The rule orders start the mock backend
 * first, then seed one viewpoint into the database, then launch MainActivity, so the activity sees
 * both. The test reclassifies the seeded place and redeems a share code built by ShareCodec. It
 * then checks that the new place is posted to the backend, and finally deletes that place while a
 * category filter is active.
 */
package com.syterex.app.ui.saved

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syterex.app.BackendRule
import com.syterex.app.MainActivity
import com.syterex.app.Presets
import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.model.Category
import com.syterex.app.util.ShareCodec
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MyPlacesTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val presets = Presets { db ->
        db.savedLocationDao().insert(SavedLocation(name = "Morro Rock", category = Category.VIEWPOINT, lat = 35.3710, lng = -120.8680))
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Matches by substring, so it also finds a name inside a longer message such as the redeem
     * confirmation. It polls for up to ten seconds.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listsPlacesRedeemsACodeAndChangesACategory() {
        compose.onNodeWithText("My Places").performClick()
        waitForText("Morro Rock")

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Reclassify Location").performClick()
        compose.onNodeWithText("Coffee").performClick()
        // Waiting for Viewpoint to vanish confirms the change was stored and the list redrawn
        // before Coffee is checked.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Viewpoint").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Coffee").assertExists()

        // The code is built with the app's own encoder, so the test does not depend on its format.
        val code = ShareCodec.shareMessage(
            listOf(SavedLocation(name = "Firestone Grill", category = Category.FOOD, lat = 35.2799, lng = -120.6624)),
        )
        compose.onNodeWithContentDescription("Redeem pack code").performClick()
        // The field is found by its placeholder. The words typed before the code check that the
        // code is picked out of pasted message text.
        compose.onNodeWithText("ORM1.…").performTextInput("from a friend: $code")
        compose.onNodeWithText("Redeem").performClick()
        waitForText("Added \"Firestone Grill\"")
        waitForText("Firestone Grill")
        // Redeeming also syncs: the test waits for a places post whose body names the new place.
        backend.await("/sync/places", "Firestone Grill")

        // Filtered to Food, its last place goes: the filter row hides, and the list shows the rest.
        compose.onAllNodesWithText("Food")[0].performClick()
        // Morro Rock is now filed under Coffee, so the Food filter hides it until the last Food
        // place is deleted.
        compose.onNodeWithText("Morro Rock").assertDoesNotExist()
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Delete").performClick()
        waitForText("Morro Rock")
    }
}
