/*
 * Holds one catalog route's display fields; the thumbnail and media list default to empty so
 * callers may omit them.
 */
package com.syterex.app.data.remote

data class CatalogRoute(
    val id: String,
    val name: String,
    val description: String?,
    val region: String?,
    val routeType: String,
    val distanceMiles: Int?,
    val estHours: Double?,
    val thumbnailUrl: String? = null,
    val mediaUrls: List<String> = emptyList(),
)
