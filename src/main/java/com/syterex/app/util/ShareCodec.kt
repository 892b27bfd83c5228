package com.syterex.app.util

import android.util.Base64
import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.model.Category
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Self-contained share codec. Packs saved places into a
 * compact, versioned string a friend can redeem in Wanderly.
 *
 * Format:  "ORM1." + base64url(Json(Payload))
 *
 * Versioned (`v`); unknown JSON keys are ignored when decoding.
 */
object ShareCodec {

    private const val PREFIX = "ORM1."
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class Payload(
        @SerialName("v") val version: Int = 1,
        @SerialName("p") val places: List<PlaceDto>,
    )

    @Serializable
    private data class PlaceDto(
        @SerialName("n") val name: String,
        @SerialName("c") val category: String,
        @SerialName("la") val latitude: Double,
        @SerialName("lo") val longitude: Double,
        @SerialName("w") val websiteUrl: String? = null,
        @SerialName("t") val note: String? = null,
    )

    fun encodePlaces(places: List<SavedLocation>): String {
        val payload = Payload(
            places = places.map {
                PlaceDto(it.name, it.category.name, it.lat, it.lng, it.websiteUrl, it.note)
            },
        )
        val raw = json.encodeToString(Payload.serializer(), payload).toByteArray(Charsets.UTF_8)
        /**
         * NO_WRAP keeps the code on one line, and URL_SAFE uses '-' and '_', so the token scan in
         * decodePlaces reads the whole code.
         */
        val b64 = Base64.encodeToString(raw, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return PREFIX + b64
    }

    /**
     * Human share message: a readable intro + the code + one-line instructions.
     */
    fun shareMessage(places: List<SavedLocation>): String {
        // An empty list reads "0 places" and still encodes a valid code.
        val name = if (places.size == 1) "\"${places.first().name}\"" else "${places.size} places"
        return buildString {
            appendLine("$name — shared from Wanderly.")
            appendLine()
            append(encodePlaces(places))
            appendLine()
            appendLine()
            append("To add: open Wanderly → My Places → redeem icon → paste this whole message.")
        }
    }

    /**
     * Decode a redeemed code back into places. Tolerates surrounding text —
     * "I went here, try ORM1.…, amazing!" still parses. Returns null on bad
     * input. Decoded places come back with the default id.
     */
    fun decodePlaces(text: String): List<SavedLocation>? {
        // Only the first "ORM1." in the text is used, so any later code in the same message is
        // ignored.
        val start = text.indexOf(PREFIX)
        if (start < 0) return null
        // The token ends at the first character outside the base64url alphabet, so trailing
        // punctuation, spaces or newlines are dropped.
        val token = text.substring(start + PREFIX.length)
            .takeWhile { it.isLetterOrDigit() || it == '-' || it == '_' }
        if (token.isEmpty()) return null
        return try {
            val raw = Base64.decode(token, Base64.URL_SAFE)
            val payload = json.decodeFromString(Payload.serializer(), String(raw, Charsets.UTF_8))
            // A category name this build doesn't know becomes OTHER instead of failing the whole
            // decode.
            payload.places.map { dto ->
                SavedLocation(
                    name = dto.name,
                    category = runCatching { Category.valueOf(dto.category) }.getOrDefault(Category.OTHER),
                    lat = dto.latitude,
                    lng = dto.longitude,
                    note = dto.note,
                    websiteUrl = dto.websiteUrl,
                )
            }
        } catch (e: Exception) {
            // Bad base64, malformed JSON or missing required fields all end up here.
            null
        }
    }
}
