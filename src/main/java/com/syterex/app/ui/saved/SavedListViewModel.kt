/*
 * A Hilt view model for the saved-places screen that exposes the stored locations, the device's
 * last known position and one nullable status message as StateFlows. Each user action launches a
 * coroutine in viewModelScope, so pending work is cancelled when the view model is cleared.
 * Promote, submit and redeem write their outcome to the shared message flow, and a newer result
 * replaces an unread one until dismissPackMessage clears it.
 */
package com.syterex.app.ui.saved

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.model.LatLng
import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.model.Category
import com.syterex.app.data.remote.CopilotApi
import com.syterex.app.data.remote.SyncManager
import com.syterex.app.data.repo.LocationsRepository
import com.syterex.app.data.repo.RouteRepository
import com.syterex.app.util.ShareCodec
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@HiltViewModel
class SavedListViewModel @Inject constructor(
    private val locationsRepo: LocationsRepository,
    private val routeRepo: RouteRepository,
    private val syncManager: SyncManager,
    private val copilotApi: CopilotApi,
    fused: FusedLocationProviderClient,
) : ViewModel() {

    /**
     * Sharing stops five seconds after the last collector leaves, so a brief configuration change
     * keeps the repository flow alive; until it emits, collectors see an empty list.
     */
    val locations: StateFlow<List<SavedLocation>> = locationsRepo.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _userLatLng = MutableStateFlow<LatLng?>(null)
    /** Current fix (when permitted). */
    val userLatLng: StateFlow<LatLng?> = _userLatLng.asStateFlow()

    init {
        viewModelScope.launch {
            // This runs once, at construction: a SecurityException from missing location
            // permission, or a null last location, leaves the value null.
            _userLatLng.value = try {
                fused.lastLocation.await()?.let { LatLng(it.latitude, it.longitude) }
            } catch (e: SecurityException) { null }
        }
    }

    // Result of a registry pack submit/redeem.
    private val _packMessage = MutableStateFlow<String?>(null)
    val packMessage: StateFlow<String?> = _packMessage.asStateFlow()

    /**
     * Returning the Job lets callers join or cancel the delete.
     */
    fun delete(location: SavedLocation): Job =
        viewModelScope.launch { locationsRepo.delete(location) }

    fun addToRoute(location: SavedLocation): Job =
        viewModelScope.launch { routeRepo.addStop(location) }

    /**
     * Promote a save into the My Places registry, log the save and report it.
     */
    fun addToMyPlaces(location: SavedLocation, category: Category = location.category): Job =
        viewModelScope.launch {
            locationsRepo.promoteToUser(location, category)
            // The event is logged and the message set only after promoteToUser returns; if it
            // throws, neither happens.
            syncManager.logEvent("registry_save", mapOf("name" to location.name))
            _packMessage.value = "\"${location.name}\" added to My Places"
        }

    /** Override a place's category. */
    fun changeCategory(location: SavedLocation, category: Category): Job =
        viewModelScope.launch { locationsRepo.setCategory(location, category) }

    /**
     * Submit this place to the community registry for review. It joins the
     * public library only once approved.
     */
    fun shareToRegistry(location: SavedLocation) {
        viewModelScope.launch {
            // submitPlace reports success as a boolean, and false selects the connection message.
            val ok = copilotApi.submitPlace(
                name = location.name,
                category = location.category.name,
                lat = location.lat,
                lng = location.lng,
                note = location.note,
            )
            _packMessage.value = if (ok) {
                "\"${location.name}\" submitted — it joins the public library once approved"
            } else {
                "Couldn't submit — check your connection"
            }
        }
    }

    fun dismissPackMessage() { _packMessage.value = null }

    /**
     * Redeem an SyteRex share code pasted by the user. Decodes the embedded
     * places and saves any that aren't already in the library.
     */
    fun redeemCode(text: String) {
        viewModelScope.launch {
            val places = ShareCodec.decodePlaces(text)
            // Text that yields no places, whether null or an empty list, ends here without
            // touching storage.
            if (places.isNullOrEmpty()) {
                _packMessage.value = "No SyteRex code found in that text"
                return@launch
            }
            // Matching is by exact name only, against names stored before this redemption, so a
            // known name at new coordinates is skipped.
            val existing = locationsRepo.allNames().toHashSet()
            // Each new place is saved and copied with the id that save returns; for example, three
            // decoded places with one name already stored saves two and reports "Added 2 shared
            // places".
            val fresh = places.filter { it.name !in existing }
                .map { it.copy(id = locationsRepo.save(it)) }
            // Sync and logging run even when nothing new was saved.
            syncManager.syncPlaces(fresh)
            syncManager.logEvent("redeem_code", mapOf("count" to fresh.size.toString()))
            _packMessage.value = when {
                fresh.isEmpty() -> "Already in your places"
                fresh.size == 1 -> "Added \"${fresh.first().name}\""
                else -> "Added ${fresh.size} shared places"
            }
        }
    }
}
