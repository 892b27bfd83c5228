/*
 * Round-trips the share code for saved places and the stops JSON. Broken input must give null or
 * an empty list, not an exception. shared() compares only the fields a share code carries, so ids
 * are left out.
 */
package com.syterex.app.data

import android.util.Base64
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syterex.app.data.local.RouteStop
import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.model.Category
import com.syterex.app.util.ItineraryStop
import com.syterex.app.util.ShareCodec
import com.syterex.app.util.StopsJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CodecsTest {
    /**
     * The first place carries quotes, non-ASCII letters and a URL with & to test escaping.
     */
    private val places = listOf(
        SavedLocation(id = 7, name = "Café Ñ \"Best\"", category = Category.COFFEE, lat = 36.25, lng = -121.78,
            note = "California", websiteUrl = "https://cafe.example/?a=1&b=2"),
        SavedLocation(name = "Spot", category = Category.VIEWPOINT, lat = -1.5, lng = 2.0),
    )
    private fun SavedLocation.shared() = listOf(name, category, lat, lng, note, websiteUrl)

    @Test
    fun shareCodeRoundTripsEvenInsideOtherText() {
        val code = ShareCodec.encodePlaces(places)
        assertEquals(places.map { it.shared() }, ShareCodec.decodePlaces(code)!!.map { it.shared() })
        // Ids aren't carried, so decoded places come back with id 0.
        assertEquals(0L, ShareCodec.decodePlaces(code)!!.first().id)
        // The code is still found with text in front of it.
        assertEquals(places.map { it.shared() }, ShareCodec.decodePlaces("Look: " + ShareCodec.shareMessage(places))!!.map { it.shared() })
    }

    @Test
    fun badShareCodesGiveNull() {
        // Valid Base64 after the prefix, but of text that isn't JSON.
        val notJson = "ORM1." + Base64.encodeToString("hello".toByteArray(), Base64.URL_SAFE)
        // assertNull takes the input as its message, so a failure names the code that decoded.
        listOf("no code here", "ORM1. ", "ORM1.A", notJson)
            .forEach { assertNull(it, ShareCodec.decodePlaces(it)) }
    }

    @Test
    fun stopsJsonCarriesStopsAndTakesBadInputAsNoStops() {
        val stops = listOf(
            RouteStop(id = 3, seq = 1, name = "Camp", lat = 40.0, lng = -120.0, nights = 2, kind = "camp", stayMinutes = 30,
                lodgingName = "Lodge", lodgingLat = 40.1, lodgingLng = -120.1, lodgingWebsite = "w", lodgingPhone = "p"),
            RouteStop(seq = 2, name = "View", lat = 41.0, lng = -121.0),
        )
        assertEquals(
            listOf(
                ItineraryStop("Camp", 40.0, -120.0, "camp", 2, 30, "Lodge", 40.1, -120.1, "w", "p"),
                ItineraryStop("View", 41.0, -121.0, nights = 1),
            ),
            StopsJson.decode(StopsJson.encode(stops)),
        )
        // Unknown keys are ignored, and whole numbers are read as coordinates.
        assertEquals(listOf(ItineraryStop("A", 1.0, 2.0)), StopsJson.decode("""[{"name":"A","lat":1,"lng":2,"extra":true}]"""))
        // Both null and a JSON object, rather than an array, decode to no stops.
        listOf(null, "{}").forEach { assertEquals(emptyList<ItineraryStop>(), StopsJson.decode(it)) }
    }
}
