package com.syterex.app.data.model

/**
 * Each entry pairs display text with a hue; hues here span 0 to 330.
 */
enum class Category(val label: String, val hue: Float) {
    CAMPING("Camping", 120f),
    FOOD("Food", 10f),
    COFFEE("Coffee", 30f),
    FUEL("Fuel", 55f),
    VIEWPOINT("Viewpoint", 200f),
    PARK("State Park", 150f),
    LODGING("Lodging", 270f),
    PERSONAL("Personal", 330f),
    OTHER("Other", 0f);

    companion object {
        /** What a registry entry can be saved as; Personal is for the user's own places. */
        val saveableOptions: List<Category> = entries.filter { it != PERSONAL }
    }
}
