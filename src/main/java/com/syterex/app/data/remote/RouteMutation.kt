/*
 * Holds one route change as a type string plus optional fields; only type, name, lat and lng must
 * be passed, and the rest default to null or empty lists.
 */
package com.syterex.app.data.remote

data class RouteMutation(
    val type: String,
    val name: String?,
    val lat: Double?,
    val lng: Double?,
    val position: Int? = null,
    val nights: Int? = null,
    val website: String? = null,
    val phone: String? = null,
    val avoidHighways: Boolean? = null,
    val places: List<PlaceResult> = emptyList(),
    val id: String? = null,
    val ids: List<String> = emptyList(),
    val kind: String? = null,
    val stayMinutes: Int? = null,
)
