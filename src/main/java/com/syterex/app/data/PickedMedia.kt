package com.syterex.app.data

import com.google.android.gms.maps.model.LatLng
import java.io.File

/** A picked photo or video. */
data class PickedMedia(
    val file: File,
    val isVideo: Boolean,
    val exifLatLng: LatLng?,
    val durationMs: Long? = null,
)
