package com.syterex.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.syterex.app.data.local.RouteStop

/** Hands the planned route to a navigation app. */
object MapsHandoff {
    /**
     * Driving directions from the current position through the stops not yet visited, the last
     * one as the destination, in a Google Maps directions link.
     */
    fun launchDrive(context: Context, stops: List<RouteStop>) {
        val remaining = stops.filter { !it.visited }.ifEmpty { return }
        fun ll(s: RouteStop) = "${s.lat},${s.lng}"
        val uri = Uri.parse("https://www.google.com/maps/dir/").buildUpon()
            .appendQueryParameter("api", "1")
            .appendQueryParameter("destination", ll(remaining.last()))
            .appendQueryParameter("travelmode", "driving")
            .apply {
                if (remaining.size > 1) {
                    appendQueryParameter("waypoints", remaining.dropLast(1).joinToString("|") { ll(it) })
                }
            }
            .build()
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
