/*
 * Sends events, trips, saved places and media metadata to the app's backend as JSON POSTs, queued
 * asynchronously on OkHttp with both outcomes ignored. The private post() builds each body lazily
 * on OkHttp's thread, always adding the profile phone read at send time. The top-level tripJson,
 * pointsJson and mediaJson helpers define the shared wire shapes, and CopilotApi also uses them
 * for shares and submissions, so a change here changes those requests too.
 */
package com.syterex.app.data.remote

import android.content.Context
import android.util.Base64
import com.syterex.app.R
import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.local.Trip
import com.syterex.app.data.local.TripMedia
import com.syterex.app.data.local.TripPoint
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink

/**
 * Pushes events, trips, places and media to the app's own backend, fire-and-forget: every call
 * returns at once and failures are dropped. Each record carries the profile phone (null when none
 * is set), which the backend uses to build backups.
 */
@Singleton
class SyncManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: OkHttpClient,
) {
    /**
     * Params go out as a string-to-string object, and "at" is the device clock in milliseconds
     * when the body is built.
     */
    fun logEvent(name: String, params: Map<String, String> = emptyMap()) = post("events") {
        put("name", name)
        put("params", JsonObject(params.mapValues { JsonPrimitive(it.value) }))
        put("at", System.currentTimeMillis())
    }

    /** Points, when given, replace the trip's stored track; without them only the trip row is sent. */
    fun syncTrip(trip: Trip, points: List<TripPoint>? = null) = post("sync/trip") {
        // Only the trip row's fields are sent, using the same shape as web shares.
        put("trip", tripJson(trip))
        // An empty list is still sent as [], unlike null, which leaves the points key out.
        if (points != null) put("points", pointsJson(points))
    }

    /**
     * All given places go in one request, whatever their number.
     */
    fun syncPlaces(places: List<SavedLocation>) = post("sync/places") {
        put("places", JsonArray(places.map { p ->
            buildJsonObject {
                put("id", p.id)
                put("name", p.name)
                // The category is sent by its enum name, so renaming an enum constant changes what
                // the backend receives.
                put("category", p.category.name)
                put("lat", p.lat)
                put("lng", p.lng)
                put("note", p.note)
                put("websiteUrl", p.websiteUrl)
                put("createdAt", p.createdAt)
                put("source", p.source)
            }
        }))
    }

    /** A photo whose file exists goes with its bytes, so a restore by phone can bring it back. */
    fun syncMediaMeta(media: TripMedia) = post("sync/media") {
        // The photo is read from disk when the body is built on OkHttp's thread, not when this is
        // called.
        put("media", mediaJson(media))
    }

    // The body is built on OkHttp's thread (the caller may be the main thread and a photo has to
    // be read); any failure there ends up in onFailure.
    private fun post(path: String, fields: JsonObjectBuilder.() -> Unit) {
        // lazy builds the bytes once, on the first call to contentLength or writeTo, and reuses
        // them if OkHttp writes the body again.
        val body = object : RequestBody() {
            private val bytes by lazy {
                try {
                    buildJsonObject {
                        // The phone is read when the body is built, so it reflects the profile at
                        // send time. It goes out as JSON null when none is saved.
                        put("phone", context.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("phone", null))
                        fields()
                    }.toString().encodeToByteArray()
                } catch (e: Exception) {
                    // Wrapping the error as an IOException lets a failed build reach onFailure
                    // like any other I/O error.
                    throw IOException(e)
                }
            }
            override fun contentType() = JSON_TYPE
            // Asking for the length forces the body to be built, so build errors surface at that
            // point.
            override fun contentLength() = bytes.size.toLong()
            override fun writeTo(sink: BufferedSink) { sink.write(bytes) }
        }
        // A bad URL from the base string throws while building the request, and runCatching drops
        // it like any other failure.
        runCatching {
            val request = Request.Builder().url(context.getString(R.string.backend_base_url) + path).post(body).build()
            client.newCall(request).enqueue(object : Callback {
                // Failures are ignored, and nothing retries the request.
                override fun onFailure(call: Call, e: IOException) = Unit
                // The response is closed without being read, which frees its connection.
                override fun onResponse(call: Call, response: Response) = response.close()
            })
        }
    }
}

/**
 * This is shared by every JSON request in this package.
 */
internal val JSON_TYPE = "application/json".toMediaType()

/**
 * This one shape serves both sync and web sharing, so a field added here appears in both requests.
 */
internal fun tripJson(trip: Trip): JsonObject = buildJsonObject {
    put("id", trip.id)
    put("name", trip.name)
    put("startedAt", trip.startedAt)
    put("endedAt", trip.endedAt)
    put("activity", trip.activity)
    put("description", trip.description)
    put("catalogId", trip.catalogId)
}

/** Points as [lat, lng, timestamp] triples. */
internal fun pointsJson(points: List<TripPoint>): JsonArray = JsonArray(points.map { p ->
    buildJsonArray {
        // Each point is a [lat, lng, timestamp] array, which is the order the backup restore reads
        // back.
        add(JsonPrimitive(p.lat))
        add(JsonPrimitive(p.lng))
        add(JsonPrimitive(p.timestamp))
    }
})

/** Media metadata; a photo whose file exists also carries its bytes as imageBase64. */
internal fun mediaJson(media: TripMedia): JsonElement = buildJsonObject {
    put("id", media.id)
    put("tripId", media.tripId)
    put("isVideo", media.isVideo)
    put("lat", media.lat)
    put("lng", media.lng)
    put("timestamp", media.timestamp)
    put("description", media.description)
    put("durationMs", media.durationMs)
    // Videos never carry bytes. A photo whose file is missing is sent as metadata only.
    val file = File(media.filePath)
    // The whole file is loaded into memory and grows by about a third once base64-encoded.
    if (!media.isVideo && file.isFile) put("imageBase64", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
}
