package com.syterex.app.data.remote

import com.google.android.gms.maps.model.LatLng

/**
 * A single place found by a search, with optional contact details and photo.
 */
data class PlaceResult(
    val name: String,
    val address: String?,
    val latLng: LatLng,
    val website: String? = null,
    val phone: String? = null,
    val photoUrl: String? = null,
)
