package com.syterex.app.data.importer

import kotlinx.serialization.Serializable

/** Park record deserialized from JSON. */
@Serializable
data class ParkEntry(
    val name: String,
    val state: String,
    val lat: Double,
    val lng: Double,
    val website: String? = null,
    val image: String? = null,
    val imageCredit: String? = null,
)
