package com.syterex.app.util

import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Distances on the earth's surface and their display text. */
object GeoUtils {
    private const val EARTH_RADIUS_M = 6_371_000.0
    const val METERS_PER_MILE = 1609.344

    /** Great-circle distance between two points, in meters. */
    fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    /** "850 ft" under a tenth of a mile, "2.4 mi" under ten miles, else "37 mi". */
    fun formatDistance(meters: Double): String {
        val miles = meters / METERS_PER_MILE
        return when {
            miles < 0.1 -> "${(meters * 3.28084).toInt()} ft"
            miles < 10 -> String.format(Locale.US, "%.1f mi", miles)
            else -> "${miles.toInt()} mi"
        }
    }

    /** "45 min" under an hour, else "2h 05m". */
    fun formatDuration(millis: Long): String {
        val minutes = millis.coerceAtLeast(0) / 60_000
        return if (minutes < 60) "$minutes min"
        else String.format(Locale.US, "%dh %02dm", minutes / 60, minutes % 60)
    }
}
