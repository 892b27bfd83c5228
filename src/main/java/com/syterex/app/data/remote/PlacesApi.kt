/*
 * Runs one text search per call as a POST to the places endpoint. The API key and a response field
 * mask are sent as headers, and each returned place becomes a PlaceResult. The base URL and key
 * are read from string resources on every call.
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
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
 * Client of the Places API (New) text search.
 */
@Singleton
class PlacesApi @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: OkHttpClient,
) {
    /** Places matching [query], biased to 50 km around [near] when given; null on any failure. */
    suspend fun searchText(query: String, near: LatLng?): List<PlaceResult>? = withContext(Dispatchers.IO) {
        // Any exception, including a missing required field, yields null rather than a partial
        // list.
        runCatching {
            val base = context.getString(R.string.places_base_url)
            val key = context.getString(R.string.maps_api_key)
            val body = buildJsonObject {
                put("textQuery", query)
                // The bias block is added only when a position is known. Without it the search is
                // unbiased.
                if (near != null) putJsonObject("locationBias") {
                    putJsonObject("circle") {
                        putJsonObject("center") {
                            put("latitude", near.latitude)
                            put("longitude", near.longitude)
                        }
                        // The radius is in meters, so 50000.0 is the 50 km circle around the
                        // position.
                        put("radius", 50000.0)
                    }
                }
            }
            // The field mask limits the response to the listed fields. A field read below but not
            // listed here would always come back missing.
            val request = Request.Builder()
                .url(base + "v1/places:searchText")
                .header("X-Goog-Api-Key", key)
                .header(
                    "X-Goog-FieldMask",
                    "places.displayName,places.formattedAddress,places.location," +
                        "places.websiteUri,places.nationalPhoneNumber,places.photos",
                )
                .post(body.toString().toRequestBody(JSON_TYPE))
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@runCatching null
                // No matches come back as {} without a "places" array.
                val places = json.parseToJsonElement(response.body!!.string()).jsonObject["places"]?.jsonArray
                // No matches give an empty list, which is distinct from the null returned for
                // failures.
                places.orEmpty().map { element ->
                    val p = element.jsonObject
                    // location is required, and one place without it makes the whole search return
                    // null.
                    val location = p["location"]!!.jsonObject
                    // Only the first photo's name is used. It becomes a media URL that carries the
                    // key as a query parameter and caps the width at 800 px.
                    val photo = p["photos"]?.jsonArray?.firstOrNull()?.jsonObject?.text("name")
                    // A place without a display name gets an empty name rather than being dropped.
                    PlaceResult(
                        name = p["displayName"]?.jsonObject?.text("text").orEmpty(),
                        address = p.text("formattedAddress"),
                        latLng = LatLng(location["latitude"]!!.jsonPrimitive.double, location["longitude"]!!.jsonPrimitive.double),
                        website = p.text("websiteUri"),
                        phone = p.text("nationalPhoneNumber"),
                        photoUrl = photo?.let { "${base}v1/$it/media?maxWidthPx=800&key=$key" },
                    )
                }
            }
        }.getOrNull()
    }

    /**
     * This gives null for a missing key or JSON null, but throws when the value is an object or
     * array.
     */
    private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
}
