/*
 * Sets up the app's single activity and its Compose shell: a bottom bar with three tabs over a
 * navigation host, plus a one-time profile prompt. On a fresh launch the activity logs an open
 * event and starts the park import in the background. AppContent owns the NavController; each tab
 * and screen callback sends navigation back through it. The profile dialog shows when the view
 * model reports a missing profile and hides once the user saves.
 */
package com.syterex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.syterex.app.data.importer.ParksPackImporter
import com.syterex.app.data.remote.SyncManager
import com.syterex.app.ui.ProfileViewModel
import com.syterex.app.ui.map.MapScreen
import com.syterex.app.ui.saved.SavedListScreen
import com.syterex.app.ui.theme.SyteRexTheme
import com.syterex.app.ui.trips.TripReplayScreen
import com.syterex.app.ui.trips.TripsScreen
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * Field injection fills this before onCreate's body runs, so it can be used right after
     * super.onCreate.
     */
    @Inject lateinit var syncManager: SyncManager
    @Inject lateinit var parksPackImporter: ParksPackImporter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Bundle is null only on a fresh start, not when the activity is recreated (for
        // example on rotation). This keeps the open event and the import from running twice.
        if (savedInstanceState == null) {
            syncManager.logEvent("app_open")
            // The park registry is loaded once per launch; parks already saved are skipped.
            lifecycleScope.launch { runCatching { parksPackImporter.import() } }
        }
        setContent {
            SyteRexTheme { AppContent() }
        }
    }
}

/**
 * Each Triple holds a route, a label and an icon. The route strings must match the composable
 * routes declared in the NavHost below, or the tab's selection and navigation break.
 */
private val tabs = listOf(
    Triple("map", "Map", Icons.Outlined.Map),
    Triple("trips", "Trips", Icons.Outlined.Route),
    Triple("places", "My Places", Icons.Outlined.Place),
)

/** Switches to a top-level tab, keeping one copy of each on the back stack. */
private fun NavHostController.openTab(route: String) = navigate(route) {
    // Popping to the start destination with saveState stops tab switches from building up a stack.
    // restoreState then brings back the saved stack and state of the tab being opened.
    popUpTo(graph.findStartDestination().id) { saveState = true }
    launchSingleTop = true
    restoreState = true
}

@Composable
private fun AppContent(profileVm: ProfileViewModel = hiltViewModel()) {
    val nav = rememberNavController()
    // Reading the back stack entry as State makes the bar recompose on each navigation, so the
    // highlighted tab follows the current route.
    val entry by nav.currentBackStackEntryAsState()
    // A submission that failed on an earlier run is retried at start.
    LaunchedEffect(Unit) { profileVm.resyncIfNeeded() }
    // Set only from needsProfile on first composition and never read again from the view model.
    // Later changes come only from the dialog's save.
    var askProfile by remember { mutableStateOf(profileVm.needsProfile()) }

    Scaffold(
        bottomBar = {
            NavigationBar {
                tabs.forEach { (route, label, icon) ->
                    NavigationBarItem(
                        selected = entry?.destination?.route == route,
                        onClick = { nav.openTab(route) },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(nav, startDestination = "map", modifier = Modifier.padding(padding)) {
            composable("map") { MapScreen() }
            composable("trips") {
                TripsScreen(
                    onOpenTrip = { nav.navigate("trip/$it") },
                    onRouteLoaded = { nav.openTab("map") },
                )
            }
            composable("places") { SavedListScreen(onAddedToRoute = { nav.openTab("map") }) }
            // The tripId argument is parsed as a Long, so the id passed in "trip/$it" must be
            // numeric.
            composable("trip/{tripId}", arguments = listOf(navArgument("tripId") { type = NavType.LongType })) {
                TripReplayScreen(onBack = { nav.popBackStack() })
            }
        }
    }

    if (askProfile) {
        // The callback given to save is empty and askProfile is cleared at once. The dialog closes
        // without waiting for the save to finish.
        ProfileDialog { name, phone ->
            profileVm.save(name, phone) {}
            askProfile = false
        }
    }
}

/** First-run prompt for the user's name and phone number. */
@Composable
private fun ProfileDialog(onSave: (name: String, phone: String) -> Unit) {
    // Held by remember, so the typed text is lost if the dialog leaves composition before Save.
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // With an empty onDismissRequest, a back press or outside tap does not close the dialog. Save
    // is the only way out, and it stays disabled until both trimmed-empty checks pass.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Welcome to SyteRex") },
        text = {
            Column {
                Text("Your name and phone number keep your trips backed up.")
                OutlinedTextField(name, { name = it }, label = { Text("Name") }, singleLine = true)
                OutlinedTextField(phone, { phone = it }, label = { Text("Phone") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(name.trim(), phone.trim()) },
                enabled = name.isNotBlank() && phone.isNotBlank(),
            ) { Text("Save") }
        },
    )
}
