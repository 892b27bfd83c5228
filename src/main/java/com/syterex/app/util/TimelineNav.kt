/*
 * Opens the first of two settings screens the device can resolve, returning false when neither
 * opens.
 */
package com.syterex.app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Opens Google's Timeline / location-history settings where available. */
object TimelineNav {

    fun openTimelineSettings(context: Context): Boolean {
        // Order sets priority: the location-history action is tried first, then the general
        // location settings.
        val intents = listOf(
            Intent("com.google.android.gms.location.settings.LOCATION_HISTORY"),
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
        )
        for (intent in intents) {
            // Only ActivityNotFoundException is caught; other exceptions from startActivity reach
            // the caller.
            try {
                context.startActivity(intent)
                return true
            } catch (_: ActivityNotFoundException) {
                // try the next candidate
            }
        }
        return false
    }
}
