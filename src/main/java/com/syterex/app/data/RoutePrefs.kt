/*
 * Stores two routing settings in a private SharedPreferences file and exposes each as a StateFlow
 * seeded from disk. Each setter writes the preference and then updates its flow, so observers and
 * the next launch see the same value.
 */
package com.syterex.app.data

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Routing preferences kept in SharedPreferences.
 */
@Singleton
class RoutePrefs @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val prefs = context.getSharedPreferences("route_prefs", Context.MODE_PRIVATE)

    private val _avoidHighways = MutableStateFlow(prefs.getBoolean(KEY_AVOID, false))
    val avoidHighways: StateFlow<Boolean> = _avoidHighways.asStateFlow()

    fun setAvoidHighways(value: Boolean) {
        // apply() writes to disk in the background. The flow is updated right away, without
        // waiting for the write.
        prefs.edit().putBoolean(KEY_AVOID, value).apply()
        _avoidHighways.value = value
    }

    /**
     * Trip used for guidance. Null = no active guidance.
     */
    private val _guideTripId = MutableStateFlow(prefs.getLong(KEY_GUIDE, -1L).takeIf { it > 0 })
    /**
     * The stored value uses -1 for "none". takeIf maps any value of 0 or below to null, so a
     * stored 42 reads as 42, while -1 or 0 reads as null.
     */
    val guideTripId: StateFlow<Long?> = _guideTripId.asStateFlow()

    fun setGuideTrip(tripId: Long?) {
        // Null is written as -1, which the initializer reads back as null on the next launch.
        prefs.edit().putLong(KEY_GUIDE, tripId ?: -1L).apply()
        _guideTripId.value = tripId
    }

    private companion object {
        const val KEY_AVOID = "avoid_highways"
        const val KEY_GUIDE = "guide_trip_id"
    }
}
