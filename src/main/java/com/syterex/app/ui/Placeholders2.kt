package com.syterex.app.ui.trips

import androidx.compose.runtime.Composable

// TEMPORARY until the screens land.
@Composable
fun TripReplayScreen(onBack: () -> Unit) {}
