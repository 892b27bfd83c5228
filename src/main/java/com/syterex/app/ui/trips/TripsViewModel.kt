/*
 * Backs the trips screen by exposing date-filtered trips, per-trip thumbnails, saved routes,
 * catalog routes and several status flows as StateFlows for the UI to collect. On creation it
 * launches independent one-time coroutines: converting legacy saved routes into planned trips,
 * restoring from the server backup, syncing media metadata, loading the catalog and checking for a
 * newer build. SharedPreferences flags or name matching keep these passes from repeating their
 * work. User actions such as restore, share, pin, preview and import each run on viewModelScope.
 * Their results come back through callbacks or through the exploreStatus, updateStatus and
 * importState flows.
 */
package com.syterex.app.ui.trips

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.syterex.app.data.importer.GpxImporter
import com.syterex.app.data.importer.TimelineImporter
import com.syterex.app.data.local.SavedRoute
import com.syterex.app.data.local.Trip
import com.syterex.app.data.local.TripMedia
import com.syterex.app.data.remote.CatalogRoute
import com.syterex.app.data.remote.CopilotApi
import com.syterex.app.data.remote.CopilotSuggestions
import com.syterex.app.data.remote.RoutesApi
import com.syterex.app.data.remote.SyncManager
import com.syterex.app.data.repo.RouteRepository
import com.syterex.app.data.repo.StopDto
import com.syterex.app.data.repo.TripRepository
import com.syterex.app.util.ItineraryStop
import com.syterex.app.util.StopsJson
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

@HiltViewModel
class TripsViewModel @Inject constructor(
    private val tripRepo: TripRepository,
    private val routeRepo: RouteRepository,
    private val timelineImporter: TimelineImporter,
    private val gpxImporter: GpxImporter,
    private val copilotApi: CopilotApi,
    private val syncManager: SyncManager,
    private val copilotSuggestions: CopilotSuggestions,
    private val routesApi: RoutesApi,
    @ApplicationContext private val appContext: Context,
) : ViewModel() {

    /**
     * These three passes run as separate coroutines, and each wraps its body in runCatching, so a
     * failure in one does not stop the others.
     */
    init {
        viewModelScope.launch { convertLegacySavedRoutes() }
        viewModelScope.launch { restoreFromBackup() }
        viewModelScope.launch { backfillMediaBytes() }
    }

    /** Restore trips and photos from the server backup for [phone] and report the outcome. */
    fun restoreNow(phone: String, onDone: (String) -> Unit) {
        viewModelScope.launch {
            val payload = copilotApi.restoreBackup(phone)
            // Only trips that insertRestored accepts are counted. For example, five trips with two
            // already stored gives "Restored 3 of 5 trips … (rest already here)".
            var inserted = 0
            payload.trips.forEach { t ->
                if (tripRepo.insertRestored(t.name, t.startedAt, t.endedAt, t.points)) inserted++
            }
            val photos = insertRestoredMedia(payload.media)
            // Saving the phone and setting restored_v1 makes the automatic restoreFromBackup skip
            // on later launches, because it returns early when that flag is set.
            appContext.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
                .putString("phone", phone)
                .putBoolean("restored_v1", true)
                .apply()
            onDone(
                if (payload.trips.isEmpty() && payload.media.isEmpty()) "Server sent no trips for that number"
                else "Restored $inserted of ${payload.trips.size} trips and $photos photos" +
                    (if (inserted < payload.trips.size) " (rest already here)" else "")
            )
        }
    }

    // Writes restored photos into the trip whose time span covers them
    // (a minute before the start to an hour after the end); photos whose
    // timestamp is already stored are skipped, and one that fails to decode
    // or store does not stop the rest. Returns how many were added.
    private suspend fun insertRestoredMedia(media: List<CopilotApi.RestoredMedia>): Int {
        // An empty list returns before trips and media are loaded.
        if (media.isEmpty()) return 0
        var count = 0
        runCatching {
            // Trips and stored media are read once as snapshots with first(). A photo goes to the
            // first trip in list order whose window covers its timestamp.
            val trips = tripRepo.observeTrips().first()
            val existing = tripRepo.observeAllMedia().first().map { it.timestamp }.toSet()
            val dir = File(appContext.filesDir, "media").apply { mkdirs() }
            media.forEach { m ->
                if (m.timestamp in existing) return@forEach
                // Example: for a trip from 10:00 to 12:00, a photo at 09:59:30 matches, one at
                // 12:59 matches, and one at 13:01 does not. An open trip with no endedAt measures
                // the hour from startedAt.
                val trip = trips.firstOrNull { t ->
                    m.timestamp >= t.startedAt - 60_000 &&
                        m.timestamp <= (t.endedAt ?: t.startedAt) + 3_600_000
                } ?: return@forEach
                // This inner runCatching limits a bad Base64 string or a failed write to that one
                // photo. count rises only after addMedia returns.
                runCatching {
                    // The file name is built from the timestamp, the same value used to skip
                    // photos already stored.
                    val file = File(dir, "restored_${m.timestamp}.jpg")
                    file.writeBytes(Base64.decode(m.imageBase64, Base64.DEFAULT))
                    tripRepo.addMedia(
                        TripMedia(0L, trip.id, file.absolutePath, false, m.lat, m.lng, m.timestamp, m.description)
                    )
                    count++
                }
            }
        }
        return count
    }

    // One-time pass that syncs the metadata of every stored photo whose file still exists.
    private suspend fun backfillMediaBytes() {
        // media_bytes_v1 is set only after every syncMediaMeta call returns without throwing. If
        // one throws, the flag stays unset and the whole pass runs again the next time the view
        // model is created.
        runCatching {
            val prefs = appContext.getSharedPreferences("sync", Context.MODE_PRIVATE)
            if (prefs.getBoolean("media_bytes_v1", false)) return@runCatching
            // Videos and rows whose file is gone from disk are left out before syncing.
            tripRepo.observeAllMedia().first()
                .filter { !it.isVideo && File(it.filePath).exists() }
                .forEach { syncManager.syncMediaMeta(it) }
            prefs.edit().putBoolean("media_bytes_v1", true).apply()
        }
    }

    // Restores once from the server backup when a phone number is on file.
    private suspend fun restoreFromBackup() {
        runCatching {
            val prefs = appContext.getSharedPreferences("profile", Context.MODE_PRIVATE)
            // Both conditions must hold: no earlier restore, and a stored phone number. restoreNow
            // writes both.
            if (prefs.getBoolean("restored_v1", false)) return@runCatching
            val phone = prefs.getString("phone", null) ?: return@runCatching
            val payload = copilotApi.restoreBackup(phone)
            var count = 0
            payload.trips.forEach { t ->
                if (tripRepo.insertRestored(t.name, t.startedAt, t.endedAt, t.points)) count++
            }
            // The photo count returned here is not used; only the trip count reaches the welcome
            // message.
            insertRestoredMedia(payload.media)
            prefs.edit().putBoolean("restored_v1", true).apply()
            // The message appears only when at least one trip was inserted. A count of 1 reads "1
            // trip" and 3 reads "3 trips".
            if (count > 0) {
                _exploreStatus.value =
                    "Welcome back — restored $count trip${if (count > 1) "s" else ""} from your backup."
            }
        }
    }

    // Legacy on-device saved routes convert into planned trip cards; a route
    // whose name already exists as a planned trip is skipped.
    private suspend fun convertLegacySavedRoutes() {
        runCatching {
            // The set of planned names is taken once, before the loop, from a single snapshot of
            // trips.
            val plannedNames = tripRepo.observeTrips().first()
                .filter { it.activity == "planned" }.mapNotNull { it.name }.toSet()
            val saved = routeRepo.observeSavedRoutes().first()
            for (s in saved) {
                if (s.name in plannedNames) continue // already converted
                // Saved routes hold RouteRepository's compact stop payload.
                val stops = runCatching { Json.decodeFromString<List<StopDto>>(s.stopsJson) }.getOrDefault(emptyList()).map {
                    ItineraryStop(
                        it.n, it.la, it.lo, nights = it.ni, lodgingName = it.ln, lodgingLat = it.lla,
                        lodgingLng = it.llo, lodgingWebsite = it.lw, lodgingPhone = it.lp,
                    )
                }
                // Each stop adds its own point, plus a lodging point when both lodging coordinates
                // are present. Two stops with lodging therefore give four waypoints.
                val wps = stops.flatMap { st ->
                    listOfNotNull(
                        LatLng(st.lat, st.lng),
                        st.lodgingLat?.let { a -> st.lodgingLng?.let { LatLng(a, it) } },
                    )
                }
                // A route needs at least two points; with fewer, no planned trip is created for
                // this saved route.
                if (wps.size < 2) continue
                // Road geometry from the Routes API; straight lines between
                // the stops remain the fallback.
                val geom = if (wps.size <= 25) {
                    routesApi.computeRoute(wps)?.points
                } else {
                    // >25 stops → route leg by leg and stitch (dropping shared ends);
                    // a failed leg falls back to straight lines
                    val all = mutableListOf<LatLng>()
                    var ok = true
                    // With 30 waypoints this makes 29 two-point requests. The first failed leg
                    // stops the loop.
                    for (i in 0 until wps.size - 1) {
                        val leg = routesApi.computeRoute(listOf(wps[i], wps[i + 1]))?.points
                        if (leg == null) {
                            ok = false
                            break
                        }
                        // Each leg after the first starts where the previous one ended, so its
                        // first point is dropped to avoid a duplicate at the joint.
                        all.addAll(if (all.isNotEmpty()) leg.drop(1) else leg)
                    }
                    // A single failed leg discards the partly stitched geometry, and the whole
                    // route falls back to the straight-line waypoints.
                    if (ok) all else null
                } ?: wps
                // Carry the stops along as the trip's itinerary.
                val itineraryJson = StopsJson.encodeItinerary(stops)
                // The geometry is stored as latitude/longitude pairs with activity "mixed". The
                // stop list itself travels as the itinerary JSON.
                tripRepo.insertPlanned(s.name, geom.map { it.latitude to it.longitude }, "mixed", stopsJson = itineraryJson)
            }
        }
    }

    // Share a trip as a public link; shareBusyId marks the trip while the link is made.
    private val _shareBusyId = MutableStateFlow<Long?>(null)
    val shareBusyId: StateFlow<Long?> = _shareBusyId.asStateFlow()
    fun shareTrip(trip: Trip, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            // The trip id is set before the network call and cleared after it, so the UI can show
            // busy state on exactly that card.
            _shareBusyId.value = trip.id
            // tripRepo supplies the trip's points and media. A null URL from the call is passed on
            // to onResult unchanged.
            val url = copilotApi.shareTripWeb(
                trip, tripRepo.points(trip.id), tripRepo.mediaForTrip(trip.id),
                recipient = "link", cast = emptyList(),
            )
            _shareBusyId.value = null
            onResult(url)
        }
    }

    /** Pin a catalog route as a planned trip, queue a copilot prompt to build it out, then open the map. */
    fun buildOutRoute(route: CatalogRoute, onGoToMap: () -> Unit) {
        viewModelScope.launch {
            _exploreStatus.value = "Opening the copilot…"
            val detail = copilotApi.catalogRoutePoints(route.id)
            // If the catalog details can't be fetched, nothing is inserted, but the prompt is
            // still queued and the map still opens.
            if (detail != null) {
                val (plan, points) = detail
                tripRepo.insertPlanned(
                    plan.name, points, plan.routeType,
                    imageUrl = plan.thumbnailUrl, catalogId = route.id,
                )
            }
            copilotSuggestions.queuePrompt(
                "I pinned the pre-built route \"${route.name}\". Build it out as my trip — start from my location, " +
                    "show me the days with hours, then sights and where to stay each night."
            )
            _exploreStatus.value = null
            onGoToMap()
        }
    }

    // Manual app-update check; the outcome is shown through updateStatus.
    private val _updateStatus = MutableStateFlow<Pair<Boolean, String>?>(null)
    val updateStatus: StateFlow<Pair<Boolean, String>?> = _updateStatus.asStateFlow()
    /** The installed build, which the update checks compare against. */
    val installedBuild: Int = PackageInfoCompat.getLongVersionCode(
        appContext.packageManager.getPackageInfo(appContext.packageName, 0),
    ).toInt()
    /**
     * The build to compare is passed in by the caller rather than read from installedBuild.
     */
    fun checkForUpdate(installedCode: Int) {
        viewModelScope.launch {
            _updateStatus.value = false to "Checking…"
            val latest = copilotApi.latestVersion()
            // The Pair's Boolean says whether an update is offered. latest.first is compared as
            // the build number, and latest.second is shown as the version name.
            _updateStatus.value = when {
                latest == null -> false to "Couldn't reach the update server."
                latest.first > installedCode -> true to
                    "You have v0.74.0 (build $installedCode) — " +
                    "v${latest.second} (build ${latest.first}) is available. Tap Update below."
                else -> false to "You're on the latest version."
            }
        }
    }
    /**
     * Set only by the startup check in the second init block, and only when the server's build is
     * newer than installedBuild.
     */
    private val _updateAvailable = MutableStateFlow<Pair<Int, String>?>(null)
    val updateAvailable: StateFlow<Pair<Int, String>?> = _updateAvailable.asStateFlow()

    /**
     * WhileSubscribed(5_000) keeps the upstream alive for five seconds after the last collector
     * leaves, so a brief resubscription does not restart the query.
     */
    val savedRoutes: StateFlow<List<SavedRoute>> = routeRepo.observeSavedRoutes()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Pre-built catalog routes for the Explore tab.
    private val _exploreRoutes = MutableStateFlow<List<CatalogRoute>>(emptyList())
    val exploreRoutes: StateFlow<List<CatalogRoute>> = _exploreRoutes.asStateFlow()
    private val _exploreStatus = MutableStateFlow<String?>(null)
    val exploreStatus: StateFlow<String?> = _exploreStatus.asStateFlow()

    init {
        viewModelScope.launch {
            // A null catalog becomes an empty list, which also skips the backfill below.
            val routes = copilotApi.catalogRoutes() ?: emptyList()
            _exploreRoutes.value = routes
            // Backfill card art and catalog ids on planned trips that match a
            // catalog route by name.
            if (routes.isNotEmpty()) {
                // associateBy keeps the last route when several share a name.
                val byName = routes.associateBy { it.name }
                tripRepo.observeTrips().first()
                    .filter { it.activity == "planned" && (it.imageUrl == null || it.catalogId == null) }
                    .forEach { trip ->
                        val r = byName[trip.name] ?: return@forEach
                        // Each missing field is filled separately, and an existing image or
                        // catalog id is never replaced.
                        if (trip.imageUrl == null) r.thumbnailUrl?.let { tripRepo.setTripImage(trip.id, it) }
                        if (trip.catalogId == null) tripRepo.setTripCatalogId(trip.id, r.id)
                    }
            }
        }
        viewModelScope.launch {
            val latest = copilotApi.latestVersion()
            // updateAvailable stays null when the server can't be reached or reports a build that
            // is not newer.
            if (latest != null && latest.first > installedBuild) _updateAvailable.value = latest
        }
    }

    fun addCatalogRoute(route: CatalogRoute) {
        viewModelScope.launch {
            _exploreStatus.value = "Pinning ${route.name}…"
            val detail = copilotApi.catalogRoutePoints(route.id)
            if (detail == null) {
                _exploreStatus.value = "Couldn't fetch the trip — check your connection."
                return@launch
            }
            val (plan, points) = detail
            val id = tripRepo.insertPlanned(
                plan.name, points, plan.routeType,
                imageUrl = plan.thumbnailUrl, catalogId = route.id,
            )
            // A null id is treated as already pinned. Only a new insert logs the catalog_add
            // event.
            _exploreStatus.value = if (id == null) "${route.name} is already pinned."
            else {
                syncManager.logEvent("catalog_add", mapOf("route" to route.id))
                "${route.name} pinned to your planned trips."
            }
        }
    }

    fun dismissExploreStatus() { _exploreStatus.value = null }

    /**
     * Explore "Preview": fetch the route's details and map line, save the
     * card as a planned trip, and hand its id to the caller, which opens
     * the trip page.
     */
    fun previewCatalogRoute(route: CatalogRoute, onOpen: (Long) -> Unit) {
        viewModelScope.launch {
            _exploreStatus.value = "Opening preview…"
            val detail = copilotApi.catalogRoutePoints(route.id)
            if (detail == null) {
                _exploreStatus.value = "Couldn't fetch the trip — check your connection."
                return@launch
            }
            val (plan, points) = detail
            var id = tripRepo.insertPlanned(
                plan.name, points, plan.routeType,
                imageUrl = plan.thumbnailUrl, catalogId = route.id,
            )
            // insert returns null when a planned trip with this name already
            // exists: reopen the card you already have.
            if (id == null) {
                // The existing card is looked up by the name from the fetched plan, not by
                // route.name.
                id = tripRepo.observeTrips().first()
                    .firstOrNull { it.activity == "planned" && it.name == plan.name }?.id
            }
            _exploreStatus.value = null
            // If no trip id can be found, onOpen is not called; the status is cleared either way.
            id?.let(onOpen)
        }
    }

    /** Load a saved route into the planner, flag it for preview, then call [onLoaded]. */
    fun loadRoute(id: Long, onLoaded: () -> Unit) {
        viewModelScope.launch {
            // The route is loaded before pendingPreview is set and before onLoaded runs, so the
            // planner sees both when it opens.
            routeRepo.loadSavedRoute(id)
            routeRepo.pendingPreview = true
            onLoaded()
        }
    }

    /**
     * The Job is returned so a caller can wait for the deletion to finish.
     */
    fun deleteSavedRoute(id: Long): Job = viewModelScope.launch { routeRepo.deleteSavedRoute(id) }

    private val _range = MutableStateFlow(DateRange())
    val range: StateFlow<DateRange> = _range.asStateFlow()

    private val _importState = MutableStateFlow<ImportState>(ImportState.Idle)
    val importState: StateFlow<ImportState> = _importState.asStateFlow()

    /**
     * Any change to the stored trips or to the range re-runs this filter.
     */
    val trips: StateFlow<List<Trip>> = combine(tripRepo.observeTrips(), _range) { all, r ->
        // Planned trips always show, whatever the date filter.
        all.filter {
            val from = r.fromMillis
            val to = r.toMillis
            // A dated trip shows when its span overlaps the range. Example: with from=100 and
            // to=200, a trip spanning 50–150 shows, one starting at 210 does not, and an open trip
            // started at 90 uses 90 as its end and is hidden.
            it.activity == "planned" ||
                ((from == null || (it.endedAt ?: it.startedAt) >= from) && (to == null || it.startedAt <= to))
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** First still per trip, for the card thumbnails. One query instead of N. */
    val tripThumbs: StateFlow<Map<Long, String>> =
        tripRepo.observeAllMedia().map { all ->
            all.filter { !it.isVideo }.groupBy { it.tripId }
                .mapValues { (_, v) -> v.first().filePath }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    fun setRange(r: DateRange) { _range.value = r }
    fun delete(trip: Trip): Job = viewModelScope.launch { tripRepo.delete(trip.id) }

    fun importTimeline(uri: Uri) {
        // A call made while an import is running is ignored, so only one import runs at a time.
        if (_importState.value is ImportState.Importing) return
        viewModelScope.launch {
            _importState.value = ImportState.Importing
            _importState.value = try {
                // The GPX check picks the importer, and the same flag chooses the event name
                // logged below.
                val isGpx = gpxImporter.looksLikeGpx(uri)
                val result = if (isGpx) gpxImporter.import(uri) else timelineImporter.import(uri)
                if (result.tripsImported > 0) {
                    syncManager.logEvent(
                        if (isGpx) "gpx_import" else "timeline_import",
                        mapOf("trips" to result.tripsImported.toString(),
                              "points" to result.pointsImported.toString()),
                    )
                    // Sync the freshly imported trips.
                    viewModelScope.launch {
                        tripRepo.observeTrips().first().forEach { syncManager.syncTrip(it) }
                    }
                }
                ImportState.Done(result)
            } catch (e: Exception) {
                // Any exception from detection, import or logging ends as Error, using "Import
                // failed" when the exception has no message.
                ImportState.Error(e.message ?: "Import failed")
            }
        }
    }
    /**
     * Resets to Idle, which also lets the guard in importTimeline accept a new import.
     */
    fun dismissImportState() { _importState.value = ImportState.Idle }
}
