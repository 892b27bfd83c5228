/*
 * Draws a floating route summary card from the given stops and per-leg drive hours, holding no
 * state of its own. Nights, total hours and the visited count are recomputed from the parameters
 * on every recomposition. Tapping anywhere on the row opens the itinerary, while the save, clear
 * and Drive controls each call only their own callback.
 */
package com.syterex.app.ui.map

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syterex.app.data.local.RouteStop
import java.util.Locale

@Composable
fun RouteBar(
    stops: List<RouteStop>,
    legHours: List<Double>,
    onOpenItinerary: () -> Unit,
    onDrive: () -> Unit,
    onSave: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val totalNights = stops.sumOf { it.nights }
    val driveH = legHours.sum()
    // Stay minutes are summed first and then divided by 60.0, so fractions survive: stays of 90
    // and 30 minutes give 2.0 hours.
    val stayH = stops.sumOf { it.stayMinutes } / 60.0
    // The total mixes driving and staying time: legs of 1.5 and 2.0 hours plus 2.0 stay hours give
    // 5.5.
    val totalH = driveH + stayH

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(12.dp),
        shape = RoundedCornerShape(16.dp),
        shadowElevation = 6.dp,
    ) {
        // The clickable modifier comes before padding, so the padded margin also opens the
        // itinerary; the inner buttons handle their own taps.
        Row(
            modifier = Modifier
                .clickable(onClick = onOpenItinerary)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the text take the leftover width, so the icons and the Drive button
            // keep their natural size.
            Column(Modifier.weight(1f)) {
                val summary = buildString {
                    // Only a count of exactly 1 is singular, so an empty route reads "0 stops · 0
                    // nights".
                    append("${stops.size} stop${if (stops.size == 1) "" else "s"}")
                    append(" · $totalNights night${if (totalNights == 1) "" else "s"}")
                    // Locale.US forces a dot decimal, so 5.5 shows as "5.5h"; the hours part is
                    // dropped when the total is not positive.
                    if (totalH > 0) append(" · ${"%.1f".format(Locale.US, totalH)}h")
                }
                Text(summary, style = MaterialTheme.typography.titleSmall)
                val visited = stops.count { it.visited }
                Text(
                    "Tap for itinerary · $visited/${stops.size} visited",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Icon(
                Icons.Outlined.ExpandLess,
                contentDescription = "Open itinerary",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            IconButton(onClick = onSave, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Outlined.BookmarkBorder, contentDescription = "Save trip")
            }
            IconButton(onClick = onClear, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Outlined.Delete, contentDescription = "Clear")
            }
            Spacer(Modifier.width(4.dp))
            Button(onClick = onDrive) {
                // The icon has no description because the "Drive" text already labels the button.
                Icon(Icons.Outlined.Navigation, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Drive")
            }
        }
    }
}
