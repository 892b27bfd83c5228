/*
 * Holds shared suggestion state as a singleton. Places, catalog trips and a route name are exposed
 * as read-only StateFlows whose setters replace the whole value. A prompt can be queued and later
 * taken once, after which it is cleared.
 */
package com.syterex.app.data.remote

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class CopilotSuggestions @Inject constructor() {
    private val _places = MutableStateFlow<List<PlaceResult>>(emptyList())
    val places: StateFlow<List<PlaceResult>> = _places.asStateFlow()

    private val _trips = MutableStateFlow<List<CatalogRoute>>(emptyList())
    val trips: StateFlow<List<CatalogRoute>> = _trips.asStateFlow()

    private val _routeName = MutableStateFlow<String?>(null)
    val routeName: StateFlow<String?> = _routeName.asStateFlow()

    /**
     * Both methods that touch this are synchronized, so a read-and-clear cannot interleave with a
     * queue; a newly queued prompt overwrites any unconsumed one.
     */
    @Volatile
    private var pendingPrompt: String? = null

    fun setRouteName(name: String?) { _routeName.value = name }
    fun setPlaces(places: List<PlaceResult>) { _places.value = places }
    fun setTrips(trips: List<CatalogRoute>) { _trips.value = trips }
    /**
     * Leaves the route name and any queued prompt untouched.
     */
    fun clear() { _places.value = emptyList(); _trips.value = emptyList() }
    @Synchronized fun queuePrompt(text: String) { pendingPrompt = text }
    @Synchronized fun consumePendingPrompt(): String? {
        val p = pendingPrompt
        pendingPrompt = null
        return p
    }
}
