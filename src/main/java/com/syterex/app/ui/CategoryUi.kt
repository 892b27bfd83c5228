/*
 * Maps each category to an outlined Material icon and derives a display color from its hue; both
 * are extension properties recomputed on every read. The color keeps saturation 0.62 and value
 * 0.78 fixed, so categories differ only in hue.
 */
package com.syterex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cabin
import androidx.compose.material.icons.outlined.Forest
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Hotel
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.syterex.app.data.model.Category

/**
 * The when has no else branch, so a new Category value fails compilation until it gets an icon
 * here.
 */
val Category.icon: ImageVector
    get() = when (this) {
        Category.CAMPING -> Icons.Outlined.Cabin
        Category.FOOD -> Icons.Outlined.Restaurant
        Category.COFFEE -> Icons.Outlined.LocalCafe
        Category.FUEL -> Icons.Outlined.LocalGasStation
        Category.VIEWPOINT -> Icons.Outlined.Landscape
        Category.PARK -> Icons.Outlined.Forest
        Category.LODGING -> Icons.Outlined.Hotel
        Category.PERSONAL -> Icons.Outlined.Home
        Category.OTHER -> Icons.Outlined.Place
    }

/** A color derived from the category hue. */
val Category.color: Color
    get() = Color.hsv(hue, 0.62f, 0.78f)
