/*
 * Builds a share-sheet intent for one recorded trip: the trip and its points are written as a JSON
 * file in the app cache, then handed to the receiving app through a FileProvider content URI with
 * a read grant.
 */
package com.syterex.app.util

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.syterex.app.data.local.Trip
import com.syterex.app.data.local.TripPoint
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Exports a recorded trip as a shareable JSON file.
 */
object TripShare {

    /** A chooser intent that shares [trip]'s points as a JSON file via the system share sheet. */
    fun shareIntent(context: Context, trip: Trip, points: List<TripPoint>): Intent {
        // Wraps one trip in a list under syterexTrips; each point becomes a three-number array
        // [lat, lng, timestamp], with the Long timestamp widened to Double to fit List<Double>.
        val dto = FileDto(
            listOf(
                TripDto(
                    name = trip.name,
                    startedAt = trip.startedAt,
                    endedAt = trip.endedAt,
                    points = points.map { listOf(it.lat, it.lng, it.timestamp.toDouble()) },
                )
            )
        )
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        // The file name is keyed by startedAt, so sharing the same trip again overwrites the
        // earlier file.
        val file = File(dir, "syterex-trip-${trip.startedAt}.json")
        file.writeText(Json.encodeToString(FileDto.serializer(), dto))

        // getUriForFile needs a provider declared with this authority whose paths cover the cache
        // share folder.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/json")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, "A trip shared from SyteRex. To view: SyteRex → Trips → import icon → pick this file.")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(send, "Share trip")
    }

    @Serializable private data class FileDto(val syterexTrips: List<TripDto>)
    @Serializable private data class TripDto(
        val name: String?,
        val startedAt: Long,
        val endedAt: Long?,
        val points: List<List<Double>>,
    )
}
