/*
 * Grants location and camera permission on the application before launch and feeds fixes through
 * Robolectric's shadow LocationManager. Also holds the shared route reply (7200 s and 150000 m,
 * read as 2.0 h and about 93 mi) and chat(), which writes a progress line, then a final line with
 * the mutations joined into one array.
 */
package com.syterex.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Location and camera granted before launch, and a first fix (in Moab) from the location stand-in. */
class Located : ExternalResource() {
    override fun before() {
        shadowOf(ApplicationProvider.getApplicationContext<SyteRexApp>())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        // The first fix is set before launch, so the app has a location as soon as it starts.
        fix(38.5733, -109.5498)
    }

    /**
     * The defaults give a standing fix stamped now. Tests pass a speed and a time to build a
     * track.
     */
    fun fix(lat: Double, lng: Double, speed: Float = 0f, time: Long = System.currentTimeMillis()) =
        shadowOf(ApplicationProvider.getApplicationContext<SyteRexApp>().getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
                it.latitude = lat
                it.longitude = lng
                it.speed = speed
                it.time = time
            })
}

/** A Routes API answer of one two-hour, 150 km leg. */
const val TWO_HOUR_ROUTE =
    """{"routes":[{"legs":[{"duration":"7200s","distanceMeters":150000}],"polyline":{"encodedPolyline":"_p~iF~ps|U_ulLnnqC"}}]}"""

/** A copilot chat answer: a progress line, then the reply with these mutations (JSON objects). */
fun chat(reply: String, vararg mutations: String): MockResponse = MockResponse().setBody(
    """{"progress":"Reading your message…"}""" + "\n" +
        """{"reply":"$reply","mutations":[${mutations.joinToString(",")}],"question":null,"options":[]}""" + "\n",
)
