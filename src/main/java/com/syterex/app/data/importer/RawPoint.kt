package com.syterex.app.data.importer

/** A single imported track point. */
data class RawPoint(val lat: Double, val lng: Double, val timestamp: Long)
