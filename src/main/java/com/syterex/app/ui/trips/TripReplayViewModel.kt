/*
 * Loads one trip's record, route points and attached media for a replay screen and exposes each as
 * a read-only state flow, along with catalog sights when the trip has a catalog id. Both sharing
 * actions send the points and media loaded at that moment to the remote API and raise a single
 * busy flag around the call. Picked media is imported, placed at its own EXIF position or else at
 * the chosen route point, attached to the trip, and then the media list is reloaded. All work runs
 * in viewModelScope, and results come back through callbacks or flow updates.
 */
package com.syterex.app.ui.trips

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syterex.app.data.MediaService
import com.syterex.app.data.RoutePrefs
import com.syterex.app.data.local.Trip
import com.syterex.app.data.local.TripMedia
import com.syterex.app.data.local.TripPoint
import com.syterex.app.data.remote.CopilotApi
import com.syterex.app.data.repo.TripRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class TripReplayViewModel @Inject constructor(
    private val tripRepo: TripRepository,
    private val mediaService: MediaService,
    private val copilotApi: CopilotApi,
    private val routePrefs: RoutePrefs,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    // True while a Community-Library share is in flight.
    private val _shareBusy = MutableStateFlow(false)
    val shareBusy: StateFlow<Boolean> = _shareBusy.asStateFlow()

    /**
     * The saved state must hold tripId; checkNotNull throws IllegalStateException during
     * construction when it is absent.
     */
    private val tripId: Long = checkNotNull(savedStateHandle["tripId"])

    private val _trip = MutableStateFlow<Trip?>(null)
    val trip: StateFlow<Trip?> = _trip.asStateFlow()

    private val _points = MutableStateFlow<List<TripPoint>>(emptyList())
    val points: StateFlow<List<TripPoint>> = _points.asStateFlow()

    private val _media = MutableStateFlow<List<TripMedia>>(emptyList())
    val media: StateFlow<List<TripMedia>> = _media.asStateFlow()

    // Sights overlaid on the route map.
    private val _sights = MutableStateFlow<List<CopilotApi.RouteSight>>(emptyList())
    val sights: StateFlow<List<CopilotApi.RouteSight>> = _sights.asStateFlow()

    init {
        viewModelScope.launch {
            // The three loads run one after another in a single coroutine, so the trip is set
            // before its catalogId is read below.
            _trip.value = tripRepo.trip(tripId)
            _points.value = tripRepo.points(tripId)
            _media.value = tripRepo.mediaForTrip(tripId)
            // A published trip shows the sights of its catalog entry.
            val catalogId = _trip.value?.catalogId ?: return@launch
            _sights.value = copilotApi.catalogSights(catalogId)
        }
    }

    // "Follow on map": switch guidance to this trip's route.
    fun followOnMap() {
        routePrefs.setGuideTrip(tripId)
    }

    // Publish this trip to the Community Library.
    fun submitToLibrary(
        name: String,
        description: String?,
        routeType: String,
        onDone: (Boolean) -> Unit,
    ) {
        viewModelScope.launch {
            _shareBusy.value = true
            // Sends whatever the flows hold now, so a call made before init finishes loading can
            // send empty lists.
            val ok = copilotApi.submitTripToCatalog(
                name = name,
                description = description,
                routeType = routeType,
                points = _points.value,
                media = _media.value,
            )
            // Both share actions use this one flag, so it tracks the most recent call to finish.
            _shareBusy.value = false
            onDone(ok)
        }
    }

    // Create a web link to this trip; reports null when the trip isn't loaded.
    fun createWebShare(access: String, emails: List<String>, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            // With no loaded trip, the callback gets null and the busy flag is never raised.
            val t = _trip.value ?: return@launch onResult(null)
            _shareBusy.value = true
            val url = copilotApi.shareTripWeb(t, _points.value, _media.value, access, emails)
            _shareBusy.value = false
            onResult(url)
        }
    }

    fun attachAtPoint(uri: Uri, point: TripPoint?) {
        viewModelScope.launch {
            val importedMedia = mediaService.importPicked(uri) ?: return@launch
            // Latitude and longitude each take the EXIF value first and the point's value second;
            // with neither, nothing is attached.
            val lat = importedMedia.exifLatLng?.latitude ?: point?.lat ?: return@launch
            val lng = importedMedia.exifLatLng?.longitude ?: point?.lng ?: return@launch
            // The point's timestamp is used even when the position came from EXIF; with no point,
            // the current time is used.
            val ts = point?.timestamp ?: System.currentTimeMillis()
            mediaService.attach(
                tripId,
                importedMedia.file,
                importedMedia.isVideo,
                lat,
                lng,
                ts,
                importedMedia.durationMs,
            ) {
                // Reload the media list once the attachment is stored.
                refreshMedia()
            }
        }
    }

    /**
     * Replaces the whole list with a fresh read from the repository instead of adding the new item
     * locally.
     */
    private fun refreshMedia() {
        viewModelScope.launch {
            _media.value = tripRepo.mediaForTrip(tripId)
        }
    }
}
