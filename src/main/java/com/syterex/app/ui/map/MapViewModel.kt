package com.syterex.app.ui.map

import android.location.Location
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.CancellationTokenSource
import com.syterex.app.data.MediaService
import com.syterex.app.data.RoutePrefs
import com.syterex.app.data.local.RouteStop
import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.model.Category
import com.syterex.app.data.remote.CatalogRoute
import com.syterex.app.data.remote.CopilotApi
import com.syterex.app.data.remote.CopilotSuggestions
import com.syterex.app.data.remote.PlaceResult
import com.syterex.app.data.remote.PlacesApi
import com.syterex.app.data.remote.RouteComputation
import com.syterex.app.data.remote.RoutesApi
import com.syterex.app.data.remote.SyncManager
import com.syterex.app.data.repo.LocationsRepository
import com.syterex.app.data.repo.RouteRepository
import com.syterex.app.data.repo.TripRepository
import com.syterex.app.service.RecordingState
import com.syterex.app.util.GeoUtils
import com.syterex.app.util.StopsJson
import com.syterex.app.util.VoiceRecorder
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

@HiltViewModel
class MapViewModel @Inject constructor(
    internal val locationsRepo: LocationsRepository,
    private val routeRepo: RouteRepository,
    internal val routesApi: RoutesApi,
    private val placesApi: PlacesApi,
    private val copilotSuggestions: CopilotSuggestions,
    private val copilotApi: CopilotApi,
    internal val mediaService: MediaService,
    private val routePrefs: RoutePrefs,
    internal val tripRepo: TripRepository,
    private val voiceRecorder: VoiceRecorder,
    internal val syncManager: SyncManager,
    private val fused: FusedLocationProviderClient,
) : ViewModel() {

    data class GuideTrip(val tripId: Long, val name: String, val coords: List<LatLng>)

    /** The trip whose line is drawn as a guide: the chosen trip, null when none is followed. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val guideTrip: StateFlow<GuideTrip?> =
        routePrefs.guideTripId.transformLatest(guideTripTransform())
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    internal fun guideTripFlow(tripId: Long?): Flow<GuideTrip?> = flow { GuideTripFlow(tripId, this@MapViewModel).run(this) }

    /** Unbind the guided trip so its line stops drawing. */
    fun stopFollowing() {
        routePrefs.setGuideTrip(null)
    }

    val recordingPaused: StateFlow<Boolean> = RecordingState.pausedFlow

    /** Copilot place suggestions shown on the map. */
    val suggestions: StateFlow<List<PlaceResult>> = copilotSuggestions.places

    /** Returns true once when a route preview is pending, clearing the flag. */
    fun consumePendingPreview(): Boolean {
        val v = routeRepo.pendingPreview
        // The flag is cleared only when set, so exactly one caller sees true.
        if (v) routeRepo.pendingPreview = false
        return v
    }

    /** Once per process: if route stops are left over, call [onStale] so the
     *  user can keep or clear them. */
    fun checkStaleRoute(onStale: () -> Unit) {
        if (stalePromptShown) return
        // The flag is set before the stops are read, so a second call made while that read is
        // suspended returns at once instead of prompting twice.
        stalePromptShown = true
        viewModelScope.launch {
            if (routeRepo.observeStops().first().isNotEmpty()) onStale()
        }
    }

    /** Pin a catalog route to the user's planned trips. [onDone] fires with a
     *  status line for a snackbar. */
    fun pinCatalogRoute(route: CatalogRoute, onDone: (String) -> Unit) {
        viewModelScope.launch {
            val data = copilotApi.catalogRoutePoints(route.id)
            // A null result from catalogRoutePoints ends here with the connection message.
            if (data == null) { onDone("Couldn't fetch the trip — check your connection."); return@launch }
            val inserted = tripRepo.insertPlanned(
                name = data.first.name, points = data.second,
                routeType = data.first.routeType,
                imageUrl = data.first.thumbnailUrl, catalogId = route.id,
            )
            // A null id from insertPlanned is reported as the route being already pinned. The
            // catalog_add event is logged only for a new insert.
            val status = if (inserted == null) "${route.name} is already pinned."
            else {
                syncManager.logEvent("catalog_add", mapOf("route" to route.id))
                "${route.name} pinned to your planned trips."
            }
            onDone(status)
        }
    }

    /**
     * Snap a hand-drawn polyline to the road network, honoring the highways toggle.
     * Returns the routed polyline, or null with fewer than two points or when the
     * route couldn't be computed.
     */
    suspend fun snapRoute(points: List<LatLng>): List<LatLng>? {
        if (points.size < 2) return null
        // The highways toggle is read at call time, so a later change does not re-snap.
        return routesApi.computeRoute(points, routePrefs.avoidHighways.value)?.points
    }

    /** Persist the user's hand-drawn route as a planned trip; status via [onDone]. */
    fun savePlannedRoute(
        name: String,
        routeType: String,
        points: List<LatLng>,
        description: String? = null,
        onDone: (Boolean) -> Unit,
    ) {
        viewModelScope.launch {
            val id = tripRepo.insertPlanned(
                name, points.map { it.latitude to it.longitude }, routeType, description,
            )
            if (id != null) {
                syncManager.logEvent("route_built", mapOf("name" to name))
            }
            onDone(id != null)
        }
    }

    /** Copilot enrichment for a built route; [onResult] gets null when it
     *  couldn't be fetched. */
    fun enrichBuiltRoute(
        points: List<LatLng>,
        onResult: (CopilotApi.RouteEnrichment?) -> Unit,
    ) {
        viewModelScope.launch {
            val enrichment = copilotApi.enrichRoute(points)
            enrichment?.let {
                syncManager.logEvent("route_enrich", mapOf("sights" to it.sights.size.toString()))
            }
            onResult(enrichment)
        }
    }

    fun newCaptureFile(): File = mediaService.newCaptureFile()

    /** Attach captured media to the active recording, at [exifLatLng] or the
     *  current GPS fix. */
    fun attachToRecording(file: File, isVideo: Boolean, exifLatLng: LatLng?, durationMs: Long? = null) {
        viewModelScope.launch {
            AttachRecordingToTrip(exifLatLng, this@MapViewModel, file, isVideo, durationMs).run()
        }
    }

    fun newVideoCaptureFile(): File = mediaService.newVideoCaptureFile()

    /** Attach a recorded video at the current GPS fix; dropped when no recording
     *  is active or no fix is available. */
    fun attachCapturedVideoToRecording(file: File) {
        viewModelScope.launch {
            val tripId = RecordingState.activeTripId.value ?: return@launch
            // Unlike photos, video is dropped without a GPS fix.
            val fix = currentLatLng() ?: return@launch
            mediaService.attachCapturedVideo(tripId, file, fix.latitude, fix.longitude)
        }
    }

    fun importPickedToRecording(uri: Uri) {
        viewModelScope.launch {
            val picked = mediaService.importPicked(uri) ?: return@launch
            // Imported media goes through the same attach path, including the EXIF-or-GPS
            // fallback.
            attachToRecording(picked.file, picked.isVideo, picked.exifLatLng, picked.durationMs)
        }
    }

    fun startVoiceCapture(): Boolean = voiceRecorder.start()

    /** Stop + transcribe; returns the text to append as a note, or null. */
    suspend fun finishVoiceCapture(): String? =
        voiceRecorder.stop()?.let { copilotApi.transcribe(it) }

    fun cancelVoiceCapture() { voiceRecorder.cancel() }

    /** Set while [transcribeOnce] listens; completing it ends the listening early. */
    private var listening: CompletableDeferred<Unit>? = null

    /**
     * Listens until [stopRecordingManually] or [MAX_LISTEN_MS], then transcribes; null when the
     * microphone can't be opened or nothing was heard.
     */
    suspend fun transcribeOnce(): String? {
        if (!voiceRecorder.start()) return null
        val stop = CompletableDeferred<Unit>().also { listening = it }
        withTimeoutOrNull(MAX_LISTEN_MS) { stop.await() }
        listening = null
        return finishVoiceCapture()?.takeIf { it.isNotBlank() }
    }

    fun stopRecordingManually() {
        listening?.complete(Unit)
    }

    fun clearSuggestions() { copilotSuggestions.clear() }

    /**
     * stopIndex maps each waypoint position to its index in routeStops.
     */
    data class RouteWaypoints(val points: List<LatLng>, val stopIndex: List<Int>)

    val recordingTripId: StateFlow<Long?> = RecordingState.activeTripId

    val avoidHighways: StateFlow<Boolean> = routePrefs.avoidHighways

    fun setAvoidHighways(value: Boolean) {
        routePrefs.setAvoidHighways(value)
    }

    val savedLocations: StateFlow<List<SavedLocation>> =
        locationsRepo.observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val routeStops: StateFlow<List<RouteStop>> =
        routeRepo.observeStops()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Computed driving route — null until ≥2 waypoints; avoids highways when toggled.
     *  The current location, when known, is the origin in front of the stops. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val routeComputation: StateFlow<RouteComputation?> =
        combine(
            StopsWaypointsFlow(routeRepo.observeStops()),
            routePrefs.avoidHighways,
            PairWaypointsWithAvoid()::invoke,
        ).transformLatest(routeComputationTransform())
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val routePolyline: StateFlow<List<LatLng>> =
        RouteComputationPointsFlow(routeComputation)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Per-stop driving hours, index-aligned to routeStops. */
    val legHours: StateFlow<List<Double>> =
        routeComputation.map { it?.legHours ?: emptyList() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Per-stop leg miles, index-aligned to routeStops. */
    val legMiles: StateFlow<List<Double>> = routeComputation
        .map { route -> route?.legMeters?.map { it / GeoUtils.METERS_PER_MILE } ?: emptyList() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Place search results. */
    private val _placeResults = MutableStateFlow<List<PlaceResult>>(emptyList())
    val placeResults: StateFlow<List<PlaceResult>> = _placeResults.asStateFlow()

    /** True while a map place search is in flight. */
    private val _searchingPlaces = MutableStateFlow(false)
    val searchingPlaces: StateFlow<Boolean> = _searchingPlaces.asStateFlow()

    /** The map search in flight; a newer search cancels it, so only the newest one answers. */
    private var searchJob: Job? = null

    /** Search places for [query] near [near], plus up to four federal campgrounds. */
    fun searchMaps(query: String, near: LatLng?) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _searchingPlaces.value = true
            // A null from searchText is treated as no results.
            val found = placesApi.searchText(query, near) ?: emptyList()
            // Federal campgrounds join the same results, tagged "Federal campground"
            // when they carry no address, skipping names already found.
            val federal = copilotApi.federalCampgrounds(
                near?.latitude, near?.longitude, query,
            ).orEmpty().map { it.copy(address = it.address ?: "Federal campground") }
                .filter { fc -> found.none { it.name.equals(fc.name, ignoreCase = true) } }
                .take(4)
            // Place results always come before federal campgrounds.
            _placeResults.value = found + federal
            _searchingPlaces.value = false
            syncManager.logEvent("place_search")
        }
    }

    fun clearPlaceResults() { _placeResults.value = emptyList() }

    /** Lodging search results around an anchor point. */
    private val _lodgingResults = MutableStateFlow<List<PlaceResult>>(emptyList())
    val lodgingResults: StateFlow<List<PlaceResult>> = _lodgingResults.asStateFlow()
    private val _searchingLodging = MutableStateFlow(false)
    val searchingLodging: StateFlow<Boolean> = _searchingLodging.asStateFlow()

    fun searchLodging(kind: String, anchor: LatLng) {
        viewModelScope.launch {
            _searchingLodging.value = true
            // Each search replaces earlier lodging results rather than adding to them.
            _lodgingResults.value = placesApi.searchText(kind, anchor) ?: emptyList()
            _searchingLodging.value = false
        }
    }

    /** Federal-campground search around an anchor. */
    fun searchFederalLodging(anchor: LatLng) {
        viewModelScope.launch {
            _searchingLodging.value = true
            _lodgingResults.value =
                copilotApi.federalCampgrounds(anchor.latitude, anchor.longitude, null) ?: emptyList()
            _searchingLodging.value = false
        }
    }

    fun clearLodging() { _lodgingResults.value = emptyList() }

    /** Splice a lodging result in as a new stop after [after]. */
    fun insertStopAfter(after: RouteStop, place: PlaceResult): Job =
        viewModelScope.launch {
            routeRepo.insertAfter(after.seq, place.name, place.latLng.latitude, place.latLng.longitude)
            syncManager.logEvent("lodging_added")
        }

    /** Pick a lodging spot for a stop, with its website and phone. */
    fun setLodgingFor(stop: RouteStop, place: PlaceResult): Job =
        viewModelScope.launch {
            routeRepo.setLodging(stop.id, place.name, place.latLng.latitude, place.latLng.longitude, place.website, place.phone)
            syncManager.logEvent("lodging_set")
        }

    fun clearLodgingFor(stop: RouteStop): Job = viewModelScope.launch { routeRepo.clearLodging(stop.id) }

    fun setNights(stop: RouteStop, nights: Int): Job =
        viewModelScope.launch { routeRepo.setNights(stop.id, nights) }

    /** Save the compiled route as a planned trip (ordered trace + stops manifest). */
    fun saveRoute(name: String): Job =
        viewModelScope.launch {
            val ok = routeRepo.saveCurrentRoute(name)
            // A planned trip is written only after the repository save succeeds.
            if (!ok) return@launch
            // These are the last cached values. With fewer than two polyline points no planned
            // trip is written, yet route_saved is still logged.
            val pts = routePolyline.value
            val stops = routeStops.value
            if (pts.size >= 2) {
                tripRepo.insertPlanned(
                    name = name.ifBlank { "Route" },
                    points = pts.map { it.latitude to it.longitude },
                    routeType = "mixed",
                    stopsJson = StopsJson.encode(stops),
                )
            }
            syncManager.logEvent("route_saved")
        }

    /** Add [place] as a stop, placed using the current GPS fix when known. */
    fun addStop(place: PlaceResult): Job =
        viewModelScope.launch {
            // A null anchor passes null user coordinates to addStopSmart.
            val anchor = currentLatLng()
            routeRepo.addStopSmart(
                name = place.name,
                lat = place.latLng.latitude, lng = place.latLng.longitude,
                originLat = anchor?.latitude, originLng = anchor?.longitude,
            )
        }

    fun addStop(location: SavedLocation): Job =
        viewModelScope.launch { routeRepo.addStop(location) }

    /** The user's current GPS fix, or null when off / no permission. */
    suspend fun currentLatLng(): LatLng? = try {
        // getCurrentLocation can yield null, so the last known location is tried next. The token
        // is never cancelled, so the request runs to its own end.
        val loc = fused.getCurrentLocation(
            Priority.PRIORITY_BALANCED_POWER_ACCURACY, CancellationTokenSource().token,
        ).await() ?: fused.lastLocation.await()
        loc?.let { LatLng(it.latitude, it.longitude) }
    } catch (_: SecurityException) { null }

    /** Live location fixes; the flow closes with the error when location
     *  permission is missing. */
    fun locationUpdates(): Flow<Location> = callbackFlow {
        // This asks for a fix every 2 s, with updates suppressed for moves under 2 m.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2_000L)
            .setMinUpdateDistanceMeters(2f).build()
        // Only the newest location of a batch is sent.
        val callback = LocationUpdateCallback(this)
        try {
            // Callbacks run on the main looper.
            fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // close(e) ends the flow with the error, and awaitClose below still runs.
            close(e)
        }
        // awaitClose keeps the flow open until the collector cancels, then unregisters the
        // callback so updates stop.
        awaitClose { fused.removeLocationUpdates(callback) }
    }

    /** Save [at], or the current GPS fix when null, as a labeled location. */
    fun quickSave(name: String, category: Category, at: LatLng?, note: String?) {
        viewModelScope.launch {
            QuickSaveAction(at, this@MapViewModel, name, category, note).run()
        }
    }

    fun removeStop(id: Long): Job = viewModelScope.launch { routeRepo.removeStop(id) }

    fun toggleVisited(stop: RouteStop): Job =
        viewModelScope.launch { routeRepo.setVisited(stop.id, !stop.visited) }

    fun clearRoute(): Job = viewModelScope.launch { routeRepo.clear() }

    /**
     * Sum per-leg driving hours and meters by the stop each leg arrives at. With an
     * origin waypoint in front of the stops, leg i arrives at stop waypoint i;
     * otherwise at i + 1. With no legs or no stops, [computed] is returned unchanged.
     */
    internal fun foldLegsPerStop(
        computed: RouteComputation,
        stopIndex: List<Int>,
        hasOrigin: Boolean,
    ): RouteComputation {
        // When this returns early, legHours and legMeters stay per-leg rather than per-stop.
        if (computed.legHours.isEmpty() || stopIndex.isEmpty()) return computed
        // stopIndex holds 0..n-1, so last()+1 is the stop count and both arrays are index-aligned
        // to routeStops.
        val stopCount = stopIndex.last() + 1
        val hours = DoubleArray(stopCount)
        val meters = DoubleArray(stopCount)
        computed.legHours.forEachIndexed { idx, h ->
            val arrivalPoint = if (hasOrigin) idx else idx + 1
            // Legs whose arrival index falls past the last stop are dropped rather than thrown on.
            val stop = stopIndex.getOrNull(arrivalPoint) ?: return@forEachIndexed
            hours[stop] += h
            // A missing meters entry counts as 0.0, so a legMeters shorter than legHours still
            // folds.
            meters[stop] += computed.legMeters.getOrElse(idx) { 0.0 }
        }
        return RouteComputation(computed.points, hours.toList(), meters.toList())
    }

    private companion object {
        /**
         * This flag lives in the companion object, not the instance, so it outlasts a recreated
         * ViewModel and the stale-route prompt shows at most once per process.
         */
        var stalePromptShown = false

        /** Longest a single spoken request is listened to. */
        const val MAX_LISTEN_MS = 8_000L
    }
}
