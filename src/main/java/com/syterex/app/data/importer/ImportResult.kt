package com.syterex.app.data.importer

/** Summary of an import. */
data class ImportResult(
    val tripsImported: Int,
    val pointsImported: Int,
    val tripsSkipped: Int,
)
