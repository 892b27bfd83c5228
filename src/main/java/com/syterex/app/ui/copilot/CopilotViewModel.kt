/*
 * Runs a chat copilot that edits the user's road trip. send adds the user's text to the
 * conversation, then runTurn sends the whole history to CopilotApi.chat together with the device's
 * last location, a snapshot of the current route stops and the avoid-highways preference. The
 * reply's structured mutations are applied in order to RouteRepository, RoutePrefs, TripRepository
 * and the shared CopilotSuggestions, and its reply and question feed the status, question and
 * option flows for the UI. _busy lets only one turn run at a time, and a null reply sets
 * needsRetry so that onForeground can replay the turn. In voice mode replies are spoken with
 * server-synthesized audio, or with Android TextToSpeech once it has initialized.
 */
package com.syterex.app.ui.copilot

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.model.LatLng
import com.syterex.app.data.RoutePrefs
import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.model.Category
import com.syterex.app.data.remote.CatalogRoute
import com.syterex.app.data.remote.ChatTurn
import com.syterex.app.data.remote.CopilotApi
import com.syterex.app.data.remote.CopilotSuggestions
import com.syterex.app.data.remote.PlaceResult
import com.syterex.app.data.remote.SyncManager
import com.syterex.app.data.repo.LocationsRepository
import com.syterex.app.data.repo.RouteRepository
import com.syterex.app.data.repo.TripRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@HiltViewModel
class CopilotViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val copilotApi: CopilotApi,
    private val routeRepo: RouteRepository,
    private val locationsRepo: LocationsRepository,
    private val routePrefs: RoutePrefs,
    private val tripRepo: TripRepository,
    private val suggestions: CopilotSuggestions,
    private val syncManager: SyncManager,
    private val fused: FusedLocationProviderClient,
) : ViewModel() {

    /**
     * Full conversation history sent on every turn; nothing here trims it, so each request carries
     * every earlier user and assistant turn.
     */
    private val _messages = MutableStateFlow<List<ChatTurn>>(emptyList())

    /**
     * Raised at the start of runTurn and lowered when its coroutine reaches either exit; send and
     * onForeground refuse to start a turn while it is true.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** Last status / summary the copilot produced — user-facing. */
    private val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status.asStateFlow()

    /** Open clarifying question waiting on the user (null = none). */
    private val _question = MutableStateFlow<String?>(null)
    val question: StateFlow<String?> = _question.asStateFlow()

    /** Contextual quick-pick chips for the open question. */
    private val _options = MutableStateFlow<List<String>>(emptyList())
    val options: StateFlow<List<String>> = _options.asStateFlow()

    /** The user's last utterance/typed message. */
    private val _lastUtterance = MutableStateFlow<String?>(null)
    val lastUtterance: StateFlow<String?> = _lastUtterance.asStateFlow()

    /** Bumps whenever a turn's mutations actually added route stops. */
    private val _routeBuiltAt = MutableStateFlow(0L)
    /**
     * Holds epoch milliseconds, so observers can react to each change; 0 means no turn has added
     * stops yet.
     */
    val routeBuiltAt: StateFlow<Long> = _routeBuiltAt.asStateFlow()

    /** Progress text reported while a turn is running, cleared when the turn
     *  finishes (or the connection drops). */
    private val _progress = MutableStateFlow<String?>(null)
    val progress: StateFlow<String?> = _progress.asStateFlow()

    /** Places + trips the copilot suggested, shared through CopilotSuggestions. */
    val suggestedPlaces: StateFlow<List<PlaceResult>> = suggestions.places
    val suggestedTrips: StateFlow<List<CatalogRoute>> = suggestions.trips
    val suggestedRouteName: StateFlow<String?> = suggestions.routeName

    private val _userLatLng = MutableStateFlow<LatLng?>(null)
    /**
     * Location read at the start of the last turn; null when permission is missing or no fix is
     * cached.
     */
    val userLatLng: StateFlow<LatLng?> = _userLatLng.asStateFlow()

    /** Server TTS preferred; Android TTS is the fallback. */
    private var mediaPlayer: MediaPlayer? = null

    private var tts: TextToSpeech? = null
    /**
     * Set asynchronously by the engine's init callback; until it reports SUCCESS, every local-TTS
     * fallback silently does nothing.
     */
    private var ttsReady = false

    /** A turn that died on a transport failure. Drained when the app comes back
     *  to the foreground. */
    private var needsRetry = false

    /**
     * Set by the first voice message and never reset here, so later typed turns are spoken as
     * well.
     */
    private var voiceMode = false

    init {
        tts = TextToSpeech(context) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
        }
    }

    /** Run the queued prompt like a typed message, once. */
    fun consumeQueuedPrompt() {
        // send's own guards still apply, so a blank prompt, or one taken while a turn is running,
        // is not sent.
        val prompt = suggestions.consumePendingPrompt() ?: return
        send(prompt)
    }

    /** Type a message. */
    fun send(text: String, fromVoice: Boolean = false) {
        // Rejecting input while busy keeps two turns from applying route mutations at the same
        // time.
        if (text.isBlank() || _busy.value) return
        if (fromVoice) voiceMode = true
        // Trimmed text is both stored and shown, e.g. "  add Yosemite " becomes "add Yosemite".
        _messages.value = _messages.value + ChatTurn("user", text.trim())
        _lastUtterance.value = text.trim()
        runTurn()
    }

    /** Called when the app returns to the foreground — replays a turn whose
     *  connection dropped out from under it. */
    fun onForeground() {
        // The failed turn's user message is still the last history entry, so replaying needs no
        // new message.
        if (needsRetry && !_busy.value) runTurn()
    }

    private fun runTurn() {
        // Stale question and chips are cleared before busy is raised, so the UI never offers
        // options from the previous turn.
        needsRetry = false
        _question.value = null
        _options.value = emptyList()
        _busy.value = true
        viewModelScope.launch {
            val here: LatLng? = try {
                // A null cached location and a SecurityException from missing permission both end
                // up as a null position.
                fused.lastLocation.await()?.let { LatLng(it.latitude, it.longitude) }
            } catch (_: SecurityException) { null }
            _userLatLng.value = here
            // Snapshot the live route for the copilot.
            val current = routeRepo.observeStops().first()

            // The callback mirrors each phase string into progress while the request runs.
            val resp = copilotApi.chat(
                _messages.value, here, current, routePrefs.avoidHighways.value,
            ) { phase -> _progress.value = phase }
            _progress.value = null
            // The user turn stays in history without an answer, which is what lets onForeground
            // resend it.
            if (resp == null) {
                // Transport failure — let a foreground return retry the turn.
                needsRetry = true
                _status.value = "Connection dropped mid-build — reopening the app retries automatically."
                _busy.value = false
                return@launch
            }

            var lodgingChosen = false
            var showedPlaces = false
            var routeChanged = false
            // Apply every structured mutation in order.
            for (m in resp.mutations) {
                // Unrecognised mutation types match no branch and are skipped.
                when (m.type) {
                    "set_route_name" -> {
                        suggestions.setRouteName(m.name)
                    }
                    "clear_route" -> {
                        routeRepo.clear()
                        suggestions.setRouteName(null)
                    }
                    "add_stop" -> {
                        // Stops lacking a name or coordinates are dropped; missing nights, kind
                        // and stay default to 1, "stop" and 0.
                        if (m.name != null && m.lat != null && m.lng != null) {
                            if (m.position != null) {
                                routeRepo.insertAt(
                                    m.position, m.name, m.lat, m.lng,
                                    nights = m.nights ?: 1, kind = m.kind ?: "stop",
                                    stayMinutes = m.stayMinutes ?: 0,
                                )
                                // Only add_stop sets routeChanged, so clears, updates, removals
                                // and lodging changes do not bump routeBuiltAt.
                                routeChanged = true
                            } else {
                                routeRepo.addStop(
                                    m.name, m.lat, m.lng,
                                    nights = m.nights ?: 1, kind = m.kind ?: "stop",
                                    stayMinutes = m.stayMinutes ?: 0,
                                )
                                routeChanged = true
                            }
                        }
                    }
                    "update_stop" -> {
                        // Only name and coordinates are replaced; nights, kind and stay time are
                        // not passed.
                        if (m.position != null && m.name != null && m.lat != null && m.lng != null) routeRepo.replaceAt(m.position, m.name, m.lat, m.lng)
                    }
                    "remove_stop" -> {
                        m.position?.let {
                            routeRepo.removeAt(it)
                        }
                    }
                    "set_route_style" -> m.avoidHighways?.let { routePrefs.setAvoidHighways(it) }
                    "set_lodging" -> {
                        if (m.position != null && m.name != null && m.lat != null && m.lng != null) {
                            routeRepo.setLodgingAt(
                                m.position, m.name, m.lat, m.lng,
                                website = m.website, phone = m.phone,
                            )
                            lodgingChosen = true
                        }
                    }
                    "show_places" -> {
                        // An empty list leaves the previous place suggestions in place.
                        val results = m.places
                        if (results.isNotEmpty()) {
                            suggestions.setPlaces(results)
                            showedPlaces = true
                        }
                    }
                    "show_trips" -> {
                        val ids = m.ids
                        if (ids.isNotEmpty()) {
                            // The catalog is fetched once per show_trips mutation; if that fetch
                            // returns null the mutation does nothing.
                            val catalog = copilotApi.catalogRoutes()
                            if (catalog != null) {
                                val byId = catalog.associateBy { it.id }
                                // Ids missing from the catalog are dropped, yet showedPlaces is
                                // still set even if none match.
                                suggestions.setTrips(ids.mapNotNull { byId[it] })
                                showedPlaces = true
                            }
                        }
                    }
                    "add_prebuilt_route" -> m.id?.let { srId ->
                        val detail = copilotApi.catalogRoutePoints(srId)
                        // The planned trip is saved through TripRepository, not into the live
                        // route stops.
                        if (detail != null) {
                            val (srRoute, pts) = detail
                            tripRepo.insertPlanned(
                                srRoute.name, pts, srRoute.routeType,
                                catalogId = srId, imageUrl = srRoute.thumbnailUrl,
                            )
                        }
                    }
                }
            }

            // A lodging change drops old suggestions unless this turn showed new ones.
            if (lodgingChosen && !showedPlaces) suggestions.clear()
            if (routeChanged) _routeBuiltAt.value = System.currentTimeMillis()

            // Falls back from reply to question, e.g. an empty reply with question "Which night?"
            // gives the status "Which night?"; both empty gives a null status.
            val summary = resp.reply.ifBlank { resp.question ?: "" }
            _status.value = summary.ifBlank { null }
            _question.value = resp.question
            _options.value = resp.options
            val replyText = resp.reply.ifBlank { null }
            // Keep assistant replies AND questions in the conversation history.
            val historyText = listOfNotNull(replyText, resp.question).joinToString(" ")
            if (historyText.isNotBlank())
                _messages.value = _messages.value + ChatTurn("assistant", historyText)

            if (voiceMode) {
                speak(listOfNotNull(replyText, resp.question).joinToString(". "))
            }
            // The event records only how many mutations the turn had and whether voice mode was
            // on.
            syncManager.logEvent(
                "copilot_turn",
                mapOf("mutations" to resp.mutations.size.toString(), "voice" to voiceMode.toString()),
            )
            _busy.value = false
        }
    }

    /**
     * Clears what the UI shows; the conversation history and CopilotSuggestions are left
     * untouched.
     */
    fun dismiss() {
        _status.value = null
        _question.value = null
        _options.value = emptyList()
        _lastUtterance.value = null
    }

    fun addToRoute(place: PlaceResult) = viewModelScope.launch {
        val here: LatLng? = try {
            fused.lastLocation.await()?.let { LatLng(it.latitude, it.longitude) }
        } catch (_: SecurityException) { null }
        // Passes the user's position, which may be null, so addStopSmart can take it into account
        // when placing the stop.
        routeRepo.addStopSmart(
            place.name, place.latLng.latitude, place.latLng.longitude,
            here?.latitude, here?.longitude,
        )
    }

    fun savePlace(place: PlaceResult) = viewModelScope.launch {
        // Case-insensitive match, so "Big Basin State Park" is saved as PARK and anything else as
        // OTHER.
        val category =
            if (place.name.contains("state park", true)) Category.PARK else Category.OTHER
        val entity = SavedLocation(
            name = place.name, category = category,
            lat = place.latLng.latitude, lng = place.latLng.longitude,
            websiteUrl = place.website,
        )
        val id = locationsRepo.save(entity)
        // The row id returned by save is copied onto the entity so the sync carries the stored id.
        syncManager.syncPlaces(listOf(entity.copy(id = id)))
    }

    /** Speak free-standing copy aloud. */
    fun announce(text: String) = speak(text)

    /**
     * e.g. "Drive 2.5h · 120 mi → Big Basin SP (37.17, -122.22)" becomes "Drive 2.5 hours , 120
     * miles to Big Basin State Park"; the coordinates are removed and the spaces collapsed.
     */
    private fun speak(text: String) {
        // Spell out the shorthand the chat uses so the TTS voice reads it naturally.
        val clean = text
            .replace("→", " to ").replace("->", " to ")
            .replace("•", ", ").replace("·", ", ").replace("&", " and ")
            .replace("\\bSP\\b".toRegex(), "State Park")
            .replace("\\bCG\\b".toRegex(), "Campground")
            .replace("\\bHwy\\b".toRegex(), "Highway")
            .replace("(\\d(?:\\.\\d+)?)h\\b".toRegex(), "$1 hours")
            .replace("(\\d(?:\\.\\d+)?)\\s?mi\\b".toRegex(), "$1 miles")
            .replace("\\(-?\\d+\\.\\d+,\\s*-?\\d+\\.\\d+\\)".toRegex(), "")
            .replace("\\s+".toRegex(), " ")
            .trim()
        // Text that cleans down to nothing, such as a bare coordinate pair, is not spoken.
        if (clean.isEmpty()) return
        viewModelScope.launch {
            // Server audio is tried first; a null result falls back to local TTS, which flushes
            // anything still queued.
            val audio = copilotApi.synthesize(clean)
            if (audio != null) playAudio(audio, clean)
            else if (ttsReady) tts?.speak(clean, TextToSpeech.QUEUE_FLUSH, null, "copilot-reply")
        }
    }

    private fun playAudio(bytes: ByteArray, fallbackText: String) {
        try {
            // A single cache file is overwritten by each reply.
            val file = File(context.cacheDir, "copilot_tts.mp3").apply { writeBytes(bytes) }
            // The previous player is released before a new one replaces it, so two replies never
            // play at once. The new one is held before it is prepared, so one that fails is still
            // released by the next reply or onCleared.
            mediaPlayer?.release()
            MediaPlayer().also { mediaPlayer = it }.apply {
                setDataSource(file.absolutePath)
                // The player releases itself when playback completes.
                setOnCompletionListener { it.release() }
                prepare()
                start()
            }
        } catch (_: Exception) {
            // Any failure while writing, preparing or starting falls back to local TTS with the
            // same cleaned text.
            if (ttsReady) tts?.speak(fallbackText, TextToSpeech.QUEUE_FLUSH, null, "copilot-reply")
        }
    }

    /**
     * Stops any playing reply and frees the TTS engine before the view model goes away.
     */
    override fun onCleared() {
        mediaPlayer?.release()
        tts?.shutdown()
        super.onCleared()
    }
}
