package com.syterex.app.ui.trips

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsWalk
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.syterex.app.data.local.Trip
import com.syterex.app.util.GeoUtils
import kotlin.collections.listOfNotNull

// Draws one trip as a list item with its activity icon or thumbnail, title, time summary
// and share and delete buttons.
@Composable
private fun TripRow(
    trip: Trip,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    thumb: Any? = null,
    onShare: (() -> Unit)? = null,
    sharing: Boolean = false,
) {
    // Unknown activities map to null, so they get no label in the headline and no content
    // description on the icon.
    val activityLabel = when (trip.activity) {
        "drive" -> "Drive"
        "walk" -> "Walk"
        "stationary" -> "Stop"
        "planned" -> "Planned"
        else -> null
    }
    val supporting =
        if (trip.activity == "planned") {
            // For a planned trip, endedAt minus startedAt is an estimated drive time, not a
            // recorded one. No clock times are shown, and a null endedAt leaves just "Planned
            // route".
            val dur = trip.endedAt?.let {
                " \u00b7 est. drive ${GeoUtils.formatDuration(it - trip.startedAt)}"
            } ?: ""
            "Planned route$dur"
        } else {
            // A trip with no endedAt, such as one still running, shows only its start time, with
            // no end time or duration.
            val dur = trip.endedAt?.let { " \u00b7 ${GeoUtils.formatDuration(it - trip.startedAt)}" } ?: ""
            "${formatTime(trip.startedAt)}" + (trip.endedAt?.let { " \u2013 ${formatTime(it)}" } ?: "") + dur
        }
    // An explicit name always wins. Otherwise the headline is the label and date, e.g. "Walk ·
    // <date>", or only the date for an unknown activity.
    val headline = trip.name
        ?: listOfNotNull(activityLabel, formatDate(trip.startedAt)).joinToString(" · ")
    // A thumbnail, when given, is the leading item and the activity icon moves next to
    // the headline; without one, the activity icon is the leading item.
    val icon: ImageVector? = when (trip.activity) {
        "walk" -> Icons.AutoMirrored.Outlined.DirectionsWalk
        "drive" -> Icons.Outlined.DirectionsCar
        "planned" -> Icons.Outlined.Route
        else -> null
    }
    ListItem(
        headlineContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (thumb != null && icon != null) {
                    Icon(
                        icon,
                        contentDescription = activityLabel,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Text(headline)
            }
        },
        leadingContent = when {
            // The thumbnail takes precedence over the activity icon. A stationary trip without a
            // thumbnail has no leading content at all.
            thumb != null -> {
                {
                    AsyncImage(
                        model = thumb,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier =
                            Modifier
                                .size(52.dp)
                                .clip(RoundedCornerShape(10.dp)),
                    )
                }
            }
            icon != null -> {
                {
                    Icon(
                        icon,
                        contentDescription = activityLabel,
                        modifier = Modifier.size(32.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            else -> null
        },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = { Text(supporting) },
        trailingContent = {
            Row(verticalAlignment = Alignment.Top) {
                // The share button is left out entirely when no onShare handler is given.
                if (onShare != null) {
                    IconButton(
                        onClick = onShare,
                        enabled = !sharing,
                    ) {
                        if (sharing) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        } else {
                            Icon(Icons.Outlined.Share, contentDescription = "Share")
                        }
                    }
                }
                IconButton(onClick = onDelete) {
                    Icon(Icons.Outlined.Delete, contentDescription = "Delete")
                }
            }
        },
    )
}
