package com.syterex.app.ui.map

import androidx.compose.runtime.Composable

// TEMPORARY until the screens land.
@Composable
fun MapScreen() {}
