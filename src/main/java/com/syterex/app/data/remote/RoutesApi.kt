/*
 * Asks the Routes API for one driving route through an ordered list of points. The request sends
 * the first point as origin, the last as destination and the rest as intermediates, with a field
 * mask limiting the reply to the encoded polyline and each leg's duration and distance. The reply
 * is turned into a RouteComputation: the polyline is decoded locally into LatLngs, durations are
 * converted to hours and distances stay in meters.
 */
package com.syterex.app.data.remote

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.syterex.app.R
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private val json = Json { ignoreUnknownKeys = true }

/**
 * Client of Google's Routes API (computeRoutes): driving geometry and per-leg duration and distance.
 */
@Singleton
class RoutesApi @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: OkHttpClient,
) {
    /** A driving route through [points] in order; null with fewer than two points or on any failure. */
    suspend fun computeRoute(points: List<LatLng>, avoidHighways: Boolean = false): RouteComputation? {
        // This returns before any network work, so a single point or an empty list costs nothing.
        if (points.size < 2) return null
        return withContext(Dispatchers.IO) {
            runCatching {
                val body = buildJsonObject {
                    put("origin", waypoint(points.first()))
                    put("destination", waypoint(points.last()))
                    // For points A, B, C, D the origin is A, the intermediates are [B, C] and the
                    // destination is D. With two points the intermediates are an empty array.
                    put("intermediates", JsonArray(points.subList(1, points.size - 1).map(::waypoint)))
                    put("travelMode", "DRIVE")
                    // avoidHighways is always sent, as false by default.
                    putJsonObject("routeModifiers") { put("avoidHighways", avoidHighways) }
                }
                // The key and base URL come from string resources. The field mask names exactly
                // the three values read below.
                val request = Request.Builder()
                    .url(context.getString(R.string.routes_base_url) + "directions/v2:computeRoutes")
                    .header("X-Goog-Api-Key", context.getString(R.string.maps_api_key))
                    .header("X-Goog-FieldMask", "routes.polyline.encodedPolyline,routes.legs.duration,routes.legs.distanceMeters")
                    .post(body.toString().toRequestBody(JSON_TYPE))
                    .build()
                // A non-2xx response returns null without reading the body.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@runCatching null
                    // Only the first route is used. A reply with no routes throws here, and the
                    // call yields null.
                    val route = json.parseToJsonElement(response.body!!.string())
                        .jsonObject["routes"]!!.jsonArray[0].jsonObject
                    // Google leaves out zero values, so a missing duration or distance counts as 0.
                    val legs = route["legs"]?.jsonArray.orEmpty().map { it.jsonObject }
                    // Durations like "5400s" lose the s and are divided by 3600, giving 1.5 hours,
                    // and unparsable text counts as 0. Both lists follow the legs' order.
                    RouteComputation(
                        decodePolyline(route["polyline"]!!.jsonObject["encodedPolyline"]!!.jsonPrimitive.content),
                        legs.map { leg ->
                            (leg["duration"]?.jsonPrimitive?.content?.removeSuffix("s")?.toDoubleOrNull() ?: 0.0) / 3600.0
                        },
                        legs.map { it["distanceMeters"]?.jsonPrimitive?.doubleOrNull ?: 0.0 },
                    )
                }
            }.getOrNull()
        }
    }

    /**
     * Each point is wrapped as {location: {latLng: {latitude, longitude}}}.
     */
    private fun waypoint(p: LatLng): JsonObject = buildJsonObject {
        putJsonObject("location") {
            putJsonObject("latLng") {
                put("latitude", p.latitude)
                put("longitude", p.longitude)
            }
        }
    }

    /** Google's encoded-polyline format: zigzag-encoded deltas of 1e-5 degrees in 5-bit chunks. */
    private fun decodePolyline(encoded: String): List<LatLng> {
        // Each pass of the outer loop reads one latitude delta and then one longitude delta,
        // adding one point. A string that ends partway throws, and computeRoute turns that into
        // null.
        val out = ArrayList<LatLng>()
        var index = 0
        // These hold running totals in 1e-5 degree units, since each pair in the string is a delta
        // from the previous point.
        var lat = 0
        var lng = 0
        while (index < encoded.length) {
            for (axis in 0..1) {
                var shift = 0
                var result = 0
                var chunk: Int
                do {
                    // Subtracting 63 gives a 0..63 value. The 0x20 bit means another chunk
                    // follows, and the low five bits carry data.
                    chunk = encoded[index++].code - 63
                    // Chunks arrive least significant first, so each one's five bits land five
                    // places higher than the last.
                    result = result or ((chunk and 0x1f) shl shift)
                    shift += 5
                } while (chunk >= 0x20)
                // Zigzag decoding makes odd values negative and even values positive: 3 gives -2
                // and 4 gives 2.
                val delta = if (result and 1 != 0) (result shr 1).inv() else result shr 1
                if (axis == 0) lat += delta else lng += delta
            }
            // For "_p~iF" the latitude chunks sum to 7700000, which halves to 3850000 and gives
            // 38.5 degrees.
            out += LatLng(lat / 1e5, lng / 1e5)
        }
        return out
    }
}
