package com.syterex.app.util

import com.syterex.app.data.local.RouteStop
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * (De)serialization of stop lists via the itinerary schema ([ItineraryStop]).
 * Unknown keys are ignored when decoding.
 */
object StopsJson {
    private val json = Json {
        ignoreUnknownKeys = true   // tolerate keys not in the schema
        // Fields left at their default values are still written, so decoders see every key.
        encodeDefaults = true
    }

    /** UI working-list ([RouteStop]) → itinerary JSON string. */
    fun encode(stops: List<RouteStop>): String = encodeItinerary(
        stops.map {
            // Fields are copied one by one; a RouteStop field not listed here is left out of the
            // JSON.
            ItineraryStop(
                name = it.name,
                lat = it.lat,
                lng = it.lng,
                kind = it.kind,
                nights = it.nights,
                stayMinutes = it.stayMinutes,
                lodgingName = it.lodgingName,
                lodgingLat = it.lodgingLat,
                lodgingLng = it.lodgingLng,
                lodgingWebsite = it.lodgingWebsite,
                lodgingPhone = it.lodgingPhone
            )
        }
    )

    /** Itinerary schema → JSON string. */
    fun encodeItinerary(stops: List<ItineraryStop>): String =
        json.encodeToString(ListSerializer(ItineraryStop.serializer()), stops)

    /** JSON string → itinerary schema. Empty on bad or absent input. */
    fun decode(raw: String?): List<ItineraryStop> {
        if (raw == null) return emptyList()
        // Any parse failure, from malformed JSON to a wrong shape, yields an empty list, so
        // callers cannot tell bad input from no stops.
        return runCatching { json.decodeFromString(ListSerializer(ItineraryStop.serializer()), raw) }
            .getOrElse { emptyList() }
    }
}
