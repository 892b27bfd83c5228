/*
 * Sends every request to the app's backend through one private helper, call(). It runs on the IO
 * dispatcher, appends a path to the base URL from resources, posts a body that is built only at
 * that point or sends a GET when there is none, and passes a 2xx response to a reader lambda.
 * Public methods differ only in the JSON they send and the fields they read back. The lenient
 * str/dbl/int/long/bool/objs/strs readers at the bottom return null or an empty list for missing
 * or mistyped keys. A !! marks a field whose absence makes the whole call return its failure
 * value. The trip, point and media shapes come from helpers shared with SyncManager.
 */
package com.syterex.app.data.remote

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.google.android.gms.maps.model.LatLng
import com.syterex.app.R
import com.syterex.app.data.local.RouteStop
import com.syterex.app.data.local.Trip
import com.syterex.app.data.local.TripMedia
import com.syterex.app.data.local.TripPoint
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Only parseToJsonElement is used on this instance, so it yields a plain tree, and the field
 * readers decide what is required.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * Client of the app's own backend: copilot chat and speech, media notes, the route catalog, web
 * shares, backups, submissions and the latest app version. Failures come back as null, false or
 * empty, never as exceptions. Lists of points travel as [lat, lng] (or [lat, lng, ts]) arrays.
 */
@Singleton
class CopilotApi @Inject constructor(
    @ApplicationContext private val context: Context,
    private val client: OkHttpClient,
) {
    /**
     * Built by sight(), where name, lat and lng are required, so one sight without them fails the
     * whole response.
     */
    data class RouteSight(
        val name: String,
        val lat: Double,
        val lng: Double,
        val description: String? = null,
        val imageUrl: String? = null,
    )

    /** Sights along a drawn route, with a suggested name and description for saving it. */
    data class RouteEnrichment(
        val sights: List<RouteSight>,
        val name: String? = null,
        val description: String? = null,
    )

    /**
     * Points are (lat, lng, timestamp) triples read from the backup's [lat, lng, ts] arrays.
     * endedAt is null when the backup has none.
     */
    data class RestoredTrip(
        val name: String?,
        val startedAt: Long,
        val endedAt: Long?,
        val points: List<Triple<Double, Double, Long>>,
    )

    /**
     * imageBase64 is required by the reader, so a media entry without it makes the whole restore
     * fall back to empty lists.
     */
    data class RestoredMedia(
        val timestamp: Long,
        val imageBase64: String,
        val lat: Double,
        val lng: Double,
        val description: String?,
    )

    /**
     * Both lists are empty when the restore call fails. This is the same result as a phone with
     * nothing stored.
     */
    data class Backup(val trips: List<RestoredTrip>, val media: List<RestoredMedia>)

    /**
     * One copilot turn. The server streams JSON lines: any number of {"progress": …}, each handed
     * to [onProgress] as it arrives, then the reply. Null when the turn did not complete.
     */
    suspend fun chat(
        turns: List<ChatTurn>,
        here: LatLng?,
        stops: List<RouteStop>,
        avoidHighways: Boolean,
        onProgress: (String) -> Unit,
    ): CopilotReply? = call("chat", jsonBody {
        /**
         * Turns go out in order as {role, content} objects, which makes up the whole conversation
         * the server sees.
         */
        put("turns", JsonArray(turns.map { buildJsonObject { put("role", it.role); put("content", it.content) } }))
        /**
         * "here" is left out entirely when there is no position, rather than being sent as JSON
         * null.
         */
        if (here != null) put("here", buildJsonObject { put("lat", here.latitude); put("lng", here.longitude) })
        /**
         * Stops are sent in list order with every field, so the server sees the current plan as it
         * stands.
         */
        put("stops", JsonArray(stops.map { s ->
            buildJsonObject {
                put("name", s.name)
                put("lat", s.lat)
                put("lng", s.lng)
                put("nights", s.nights)
                put("kind", s.kind)
                put("stayMinutes", s.stayMinutes)
                put("lodgingName", s.lodgingName)
            }
        }))
        put("avoidHighways", avoidHighways)
    }) { response ->
        val source = response.body!!.source()
        var reply: CopilotReply? = null
        // The loop ends at the first non-progress line, and nothing after the reply is read.
        while (reply == null) {
            // If the stream ends before any reply line, the loop breaks and the turn yields null.
            val line = source.readUtf8Line() ?: break
            if (line.isBlank()) continue
            // A line that is not a JSON object throws here, and call() turns that into a null
            // result.
            val o = json.parseToJsonElement(line).jsonObject
            // A line with a progress string counts as progress. Any other object is taken as the
            // reply. Its text defaults to empty, and missing mutations or options default to empty
            // lists.
            val progress = o.str("progress")
            // onProgress runs inside call() on the IO dispatcher, not on the caller's thread.
            if (progress != null) onProgress(progress)
            else reply = CopilotReply(o.str("reply").orEmpty(), o.objs("mutations").map(::mutation), o.str("question"), o.strs("options"))
        }
        reply
    }

    /** Spoken audio for [text]. */
    suspend fun synthesize(text: String): ByteArray? =
        call("tts", jsonBody { put("text", text) }) { r -> r.body!!.bytes().takeIf { it.isNotEmpty() } }

    /** The text of a recorded voice clip, uploaded as raw bytes. */
    suspend fun transcribe(file: File): String? =
        call("transcribe", { file.asRequestBody("application/octet-stream".toMediaType()) }) {
            // Missing, null or blank text all give null, the same result as a failed call.
            it.obj().str("text")?.takeIf(String::isNotBlank)
        }

    /** A short note about a photo (sent as base64) or a video (no image) taken at [lat], [lng]. */
    suspend fun describeMedia(
        imageFile: File?,
        lat: Double,
        lng: Double,
        activityType: String?,
        timestamp: String,
        nearHome: Boolean,
        journeyCue: String?,
    ): String? = call("media/describe", jsonBody {
        // The photo is read whole and base64-encoded inside the body lambda, so on the IO thread.
        // NO_WRAP keeps the string free of line breaks, and a 3 MB photo becomes about 4 MB of
        // text.
        if (imageFile != null) put("imageBase64", Base64.encodeToString(imageFile.readBytes(), Base64.NO_WRAP))
        put("lat", lat)
        put("lng", lng)
        // activityType and journeyCue are sent as JSON null when absent. imageBase64, by contrast,
        // is left out.
        put("activityType", activityType)
        put("timestamp", timestamp)
        put("nearHome", nearHome)
        put("journeyCue", journeyCue)
    }) { it.obj().str("description")?.takeIf(String::isNotBlank) }

    /**
     * The result is null on failure but an empty list when the response lacks a routes array.
     */
    suspend fun catalogRoutes(): List<CatalogRoute>? = call("catalog") { it.obj().objs("routes").map(::catalogRoute) }

    /** A catalog route with its line as (lat, lng) pairs. */
    suspend fun catalogRoutePoints(id: String): Pair<CatalogRoute, List<Pair<Double, Double>>>? =
        call("catalog/${Uri.encode(id)}") { r ->
            val o = r.obj()
            // "route" and "points" are required. Each point needs at least two numbers, and any
            // further entries are ignored.
            catalogRoute(o["route"]!!.jsonObject) to o["points"]!!.jsonArray.map { p ->
                p.jsonArray.let { it[0].jsonPrimitive.double to it[1].jsonPrimitive.double }
            }
        }

    /**
     * orEmpty folds a failed call into the empty list, so callers cannot tell failure from no
     * sights.
     */
    suspend fun catalogSights(catalogId: String): List<RouteSight> =
        call("catalog/${Uri.encode(catalogId)}/sights") { it.obj().objs("sights").map(::sight) }.orEmpty()

    /** Publishes a trip to the community library, photos included. */
    suspend fun submitTripToCatalog(
        name: String,
        description: String?,
        routeType: String,
        points: List<TripPoint>,
        media: List<TripMedia>,
    ): Boolean = call("catalog/submit", jsonBody {
        // Any 2xx response counts as success whatever its body, and every failure becomes false
        // through the elvis.
        put("name", name)
        put("description", description)
        put("routeType", routeType)
        put("points", pointsJson(points))
        // Each photo whose file exists carries its bytes, so request size grows with the photos
        // attached.
        put("media", JsonArray(media.map(::mediaJson)))
    }) { true } ?: false

    /** Stores the trip as a web page and returns its link. */
    suspend fun shareTripWeb(
        trip: Trip,
        points: List<TripPoint>,
        media: List<TripMedia>,
        recipient: String,
        cast: List<String>,
    ): String? = call("share", jsonBody {
        // The trip, track and media use the same shapes that the sync calls send.
        put("trip", tripJson(trip))
        put("points", pointsJson(points))
        put("media", JsonArray(media.map(::mediaJson)))
        put("recipient", recipient)
        // Cast members go out as a plain array of strings.
        put("cast", JsonArray(cast.map { JsonPrimitive(it) }))
    }) { it.obj().str("url") }

    /** The trips and photos synced under [phone]; empty lists when there are none or on failure. */
    suspend fun restoreBackup(phone: String): Backup = call("backup", jsonBody { put("phone", phone) }) { r ->
        val o = r.obj()
        // Each trip needs startedAt and points given as three-number arrays. One malformed trip or
        // media entry fails the whole backup, which then comes back empty.
        Backup(
            o.objs("trips").map { t ->
                RestoredTrip(
                    t.str("name"), t.long("startedAt")!!, t.long("endedAt"),
                    t["points"]!!.jsonArray.map { p ->
                        p.jsonArray.let { Triple(it[0].jsonPrimitive.double, it[1].jsonPrimitive.double, it[2].jsonPrimitive.long) }
                    },
                )
            },
            o.objs("media").map { m ->
                RestoredMedia(m.long("timestamp")!!, m.str("imageBase64")!!, m.dbl("lat")!!, m.dbl("lng")!!, m.str("description"))
            },
        )
    } ?: Backup(emptyList(), emptyList())

    /** (version code, version name) of the newest release. */
    suspend fun latestVersion(): Pair<Int, String>? =
        call("version") { r -> r.obj().let { it.int("versionCode")!! to it.str("versionName")!! } }

    /**
     * Follows the same pattern as the other submissions: a 2xx response gives true, and anything
     * else gives false.
     */
    suspend fun submitProfile(name: String, phone: String): Boolean =
        call("profile", jsonBody { put("name", name); put("phone", phone) }) { true } ?: false

    /** Sends a place for review before it joins the public library. */
    suspend fun submitPlace(name: String, category: String, lat: Double, lng: Double, note: String?): Boolean =
        call("places/submit", jsonBody {
            // A missing note is sent as JSON null.
            put("name", name)
            put("category", category)
            put("lat", lat)
            put("lng", lng)
            put("note", note)
        }) { true } ?: false

    /**
     * Points go out as [lat, lng] pairs without timestamps. The name and description in the reply
     * may be null, while each sight needs name, lat and lng.
     */
    suspend fun enrichRoute(points: List<LatLng>): RouteEnrichment? = call("enrich", jsonBody {
        // Order is kept, so the server sees the route in drawing order.
        put("points", JsonArray(points.map { JsonArray(listOf(JsonPrimitive(it.latitude), JsonPrimitive(it.longitude))) }))
    }) { r -> r.obj().let { RouteEnrichment(it.objs("sights").map(::sight), it.str("name"), it.str("description")) } }

    /** Federal campgrounds near [lat], [lng] and/or matching [query]. */
    suspend fun federalCampgrounds(lat: Double?, lng: Double?, query: String?): List<PlaceResult>? =
        call("campgrounds/federal", jsonBody {
            // Any of lat, lng and query may be null, and each then goes out as JSON null.
            put("lat", lat)
            put("lng", lng)
            put("query", query)
        }) { it.obj().objs("places").map(::place) }

    // Runs on IO, building the body there too (it may read files); non-2xx and any error give null.
    private suspend fun <T> call(path: String, body: (() -> RequestBody)? = null, read: (Response) -> T?): T? =
        withContext(Dispatchers.IO) {
            // Network errors, non-object JSON and failed !! reads in the reader are all caught
            // here, so none of them reaches callers.
            runCatching {
                // Ids in paths are passed through Uri.encode by callers, so an id like "a/b"
                // becomes "a%2Fb" and stays one segment.
                val request = Request.Builder().url(context.getString(R.string.backend_base_url) + path)
                // With no body the builder stays a GET.
                if (body != null) request.post(body())
                // use() closes the response even when read throws, so readers must consume the
                // body inside the lambda. A non-2xx response is closed without being read.
                client.newCall(request.build()).execute().use { if (it.isSuccessful) read(it) else null }
            }.getOrNull()
        }

    /**
     * This returns a lambda instead of a body, so the JSON, and any file reads in it, are built
     * only when call() runs it on IO.
     */
    private fun jsonBody(fields: JsonObjectBuilder.() -> Unit): () -> RequestBody =
        { buildJsonObject(fields).toString().toRequestBody(JSON_TYPE) }

    /**
     * This reads the whole body as one string, so it fits single JSON responses and not the
     * streamed chat reply.
     */
    private fun Response.obj(): JsonObject = json.parseToJsonElement(body!!.string()).jsonObject

    /**
     * id and name are required. routeType falls back to "mixed", and every other field may be null
     * or empty.
     */
    private fun catalogRoute(o: JsonObject) = CatalogRoute(
        id = o.str("id")!!,
        name = o.str("name")!!,
        description = o.str("description"),
        region = o.str("region"),
        routeType = o.str("routeType") ?: "mixed",
        distanceMiles = o.int("distanceMiles"),
        estHours = o.dbl("estHours"),
        thumbnailUrl = o.str("thumbnailUrl"),
        mediaUrls = o.strs("mediaUrls"),
    )

    /**
     * name, lat and lng are required, while description and imageUrl may be null.
     */
    private fun sight(o: JsonObject) =
        RouteSight(o.str("name")!!, o.dbl("lat")!!, o.dbl("lng")!!, o.str("description"), o.str("imageUrl"))

    /**
     * Name and coordinates are required. Address, website, phone and photo may each be null.
     */
    private fun place(o: JsonObject) = PlaceResult(
        o.str("name")!!, o.str("address"), LatLng(o.dbl("lat")!!, o.dbl("lng")!!),
        o.str("website"), o.str("phone"), o.str("photoUrl"),
    )

    /**
     * Only type is defaulted, to an empty string. Every other field stays null or empty when
     * absent, so consumers must check what each type needs.
     */
    private fun mutation(o: JsonObject) = RouteMutation(
        type = o.str("type").orEmpty(),
        name = o.str("name"),
        lat = o.dbl("lat"),
        lng = o.dbl("lng"),
        position = o.int("position"),
        nights = o.int("nights"),
        website = o.str("website"),
        phone = o.str("phone"),
        avoidHighways = o.bool("avoidHighways"),
        places = o.objs("places").map(::place),
        id = o.str("id"),
        ids = o.strs("ids"),
        kind = o.str("kind"),
        stayMinutes = o.int("stayMinutes"),
    )
}

/**
 * contentOrNull gives null for JSON null, and gives the text of a number primitive, so 5 reads as
 * "5". Objects and arrays give null.
 */
private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
/**
 * The primitive's text is parsed, so both 12.5 and "12.5" read as 12.5, while "abc" reads as null.
 */
private fun JsonObject.dbl(key: String) = (this[key] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.longOrNull
private fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull
/**
 * A missing or non-array value gives an empty list, but an element that is not an object throws.
 */
private fun JsonObject.objs(key: String) = (this[key] as? JsonArray).orEmpty().map { it.jsonObject }
/**
 * Elements that are JSON null, objects or arrays are skipped instead of failing.
 */
private fun JsonObject.strs(key: String) = (this[key] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
