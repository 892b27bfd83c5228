/*
 * A serializable record of one itinerary stop: coordinates, kind and length of stay, plus optional
 * lodging fields that default to null.
 */
package com.syterex.app.util

import kotlinx.serialization.Serializable

/**
 * Defaulted properties may be absent from serialized input, and decoding then fills in their
 * defaults, such as kind becoming "stop".
 */
@Serializable
data class ItineraryStop(
    val name: String,
    val lat: Double,
    val lng: Double,
    val kind: String = "stop",
    val nights: Int = 0,
    val stayMinutes: Int = 0,
    val lodgingName: String? = null,
    val lodgingLat: Double? = null,
    val lodgingLng: Double? = null,
    val lodgingWebsite: String? = null,
    val lodgingPhone: String? = null,
)
