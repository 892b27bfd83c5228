package com.syterex.app.data.remote

import com.google.android.gms.maps.model.LatLng

/**
 * A driving route: its road geometry plus per-leg hours and meters, one entry per gap between
 * waypoints (legMeters may be empty when only hours are known).
 */
data class RouteComputation(
    val points: List<LatLng>,
    val legHours: List<Double>,
    val legMeters: List<Double> = emptyList(),
)
