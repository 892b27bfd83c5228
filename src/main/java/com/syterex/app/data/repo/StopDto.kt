/*
 * Serializable record whose defaulted fields may be left out of decoded input, falling back to 1
 * or null.
 */
package com.syterex.app.data.repo

import kotlinx.serialization.Serializable

@Serializable
data class StopDto(
    val n: String,
    val la: Double,
    val lo: Double,
    val ni: Int = 1,
    val ln: String? = null,
    val lla: Double? = null,
    val llo: Double? = null,
    val lw: String? = null,
    val lp: String? = null,
)
