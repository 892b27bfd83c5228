/*
 * Shows a modal bottom sheet for one place, with an optional photo, the name, distance and address
 * lines, and a stack of full-width action buttons. Each optional part (photo, distance, address,
 * phone, website, reservation portal) appears only when its value is non-null. Distance uses the
 * haversine formula between the place and userLatLng. External actions start activities or open
 * links with the composition's context, while route and save pass the place to the caller and then
 * request dismissal, so the caller controls whether the sheet is shown.
 */
package com.syterex.app.ui.copilot

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.google.android.gms.maps.model.LatLng
import com.syterex.app.data.remote.PlaceResult
import com.syterex.app.util.GeoUtils
import com.syterex.app.util.Reservations
import com.syterex.app.util.WebLinks

/**
 * Bottom sheet with details for a place.
 *
 * Provides one-tap actions:
 *   - Phone: launch dialer with place.phone
 *   - Website: open place.website in a browser
 *   - Reservation portal for the place's address
 *   - Add to Route: hand the place to onAddToRoute, then dismiss
 *   - Save: hand the place to onSave, then dismiss
 */
@Composable
fun PlaceDetailSheet(
    place: PlaceResult,
    userLatLng: LatLng?,
    onDismiss: () -> Unit,
    onAddToRoute: (PlaceResult) -> Unit,
    onSave: (PlaceResult) -> Unit,
) {
    // Read during composition so that the click lambdas below can start activities later.
    val context = LocalContext.current

    // Swiping down or tapping the scrim calls onDismiss, and the sheet closes only when the caller
    // stops composing it.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The image and its spacer are skipped together, so a place without a photo starts
            // directly with its name.
            place.photoUrl?.let { url ->
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .height(180.dp)
                            .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.height(12.dp))
            }

            Text(place.name, style = MaterialTheme.typography.titleLarge)

            // This stays null when the user's location is unknown, and no distance line is shown.
            val distance =
                userLatLng?.let { ll ->
                    val meters =
                        GeoUtils.haversineMeters(
                            place.latLng.latitude,
                            place.latLng.longitude,
                            ll.latitude,
                            ll.longitude,
                        )
                    "${GeoUtils.formatDistance(meters)} from you"
                }
            // listOfNotNull drops missing values and keeps the order with distance first, so a
            // place with neither value shows no lines here.
            listOfNotNull(distance, place.address).forEach { line ->
                Text(line, style = MaterialTheme.typography.bodyMedium)
            }

            Spacer(Modifier.height(16.dp))

            place.phone?.let { phone ->
                FilledTonalButton(
                    onClick = {
                        runCatching {
                            // ACTION_DIAL only opens the dialer with the number filled in and
                            // needs no call permission. runCatching swallows a failure, such as no
                            // dialer app, so the tap simply does nothing.
                            context.startActivity(
                                Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")),
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Call $phone") }
                Spacer(Modifier.height(8.dp))
            }

            place.website?.let { site ->
                val isBookingSite = site.contains("reserveamerica") ||
                    site.contains("recreation.gov") ||
                    site.contains("reservecalifornia") ||
                    site.contains("goingtocamp")
                // The substring checks are case-sensitive and only change the label, since both
                // labels open the same link.
                FilledTonalButton(
                    onClick = { WebLinks.open(context, site) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (isBookingSite) "Book a site" else "Website") }
                Spacer(Modifier.height(8.dp))
            }

            // Reservation portal for the address, unless the website already points at ReserveAmerica.
            Reservations.portalFor(place.address)?.let { portal ->
                if (place.website?.contains("reserveamerica") != true) {
                    // A null website makes the check not equal to true, so the portal button still
                    // shows when the place has no site.
                    FilledTonalButton(
                        onClick = { WebLinks.open(context, portal) },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Reservations") }
                    Spacer(Modifier.height(8.dp))
                }
            }

            // The place is handed over before dismissal is requested, so the callback runs while
            // the sheet is still composed.
            Button(
                onClick = {
                    onAddToRoute(place)
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Add to route") }

            Spacer(Modifier.height(8.dp))

            // Like "Add to route", this hands the place to the caller first and then asks to
            // close.
            FilledTonalButton(
                onClick = {
                    onSave(place)
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save") }
        }
    }
}
