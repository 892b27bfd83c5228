package com.syterex.app.ui.trips

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.syterex.app.data.local.SavedRoute
import com.syterex.app.data.local.Trip

// It holds small state readers and writers, plus the lifecycle effect and share handler used by the screen.

private fun tripsOf(trips: State<List<Trip>>): List<Trip> = trips.value

private fun savedRoutesOf(savedRoutes: State<List<SavedRoute>>): List<SavedRoute> = savedRoutes.value

private fun importStateOf(importState: State<ImportState>): ImportState = importState.value

private var MutableState<String>.selectedPreset: String
    get() = value
    set(preset) { value = preset }

private var MutableState<Boolean>.showRangePicker: Boolean
    get() = value
    set(show) { value = show }

private var MutableState<Boolean>.awaitingExport: Boolean
    get() = value
    set(pending) { value = pending }

private fun DisposableEffectScope.importResumeEffect(
    lifecycleOwner: LifecycleOwner,
    importLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    awaitingExport: MutableState<Boolean>,
): DisposableEffectResult {
    // An observer added while the owner is already resumed receives ON_RESUME at once, so a
    // pending export can open the picker immediately.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && awaitingExport.awaitingExport) {
            // The flag is cleared before launching, so returning from the picker (another
            // ON_RESUME) does not open it a second time.
            awaitingExport.awaitingExport = false
            // Resumed while an export was pending: open the file picker.
            importLauncher.launch(arrayOf("*/*"))
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a screen that has left composition from still
    // launching the picker.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

private var MutableState<Boolean>.showAbout: Boolean
    get() = value
    set(show) { value = show }

private fun updateAvailableOf(updateAvailable: State<Pair<Int, String>?>): Pair<Int, String>? = updateAvailable.value

private var MutableState<Int>.selectedTab: Int
    get() = value
    set(i) { value = i }

private fun shareBusyIdOf(shareBusyId: State<Long?>): Long? = shareBusyId.value

private fun Context.shareTripAndOpen(vm: TripsViewModel, trip: Trip) {
    // A null url means the link could not be created, so a toast is shown and no share sheet
    // opens.
    vm.shareTrip(trip) { url ->
        if (url == null) {
            Toast.makeText(this, "Couldn't create the share link", Toast.LENGTH_SHORT).show()
        } else {
            // Only "planned" gets the planning wording; every other activity value gets the
            // ride-along text.
            val text = if (trip.activity == "planned") "Here's the trip I'm planning — take a look:\n$url"
            else "Come ride along on my trip:\n$url"
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            startActivity(Intent.createChooser(send, "Share trip"))
        }
    }
}

private fun tripThumbsOf(tripThumbs: State<Map<Long, String>>): Map<Long, String> = tripThumbs.value

private fun updateStatusOf(updateStatus: State<Pair<Boolean, String>?>): Pair<Boolean, String>? = updateStatus.value
