package com.syterex.app.ui.trips

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the share button in a trip row.
internal fun interface TripRowSharingContent {
    @Composable
    operator fun invoke()
}

// Shows a small spinner while the trip link is being shared, otherwise the share icon.
internal class TripRowSharingContentImpl(
    private val sharing: Boolean,
) : TripRowSharingContent {
    @Composable
    override operator fun invoke() {
        // sharing is fixed when the instance is built, so a new instance is needed to switch
        // between spinner and icon.
        if (sharing) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        else Icon(Icons.Outlined.Share, contentDescription = "Share trip link")
    }
}
