/*
 * Renders one category chip for each option of a saved place and marks the chip equal to its
 * current category. A tap saves a registry place into my places under that category, or
 * recategorizes an owned place. It then clears the shared reclassify state.
 */
package com.syterex.app.ui.saved

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.syterex.app.data.local.SavedLocation
import com.syterex.app.data.model.Category

internal class SavedListCategoryChips(
    private val place: SavedLocation,
    private val fromRegistry: Boolean,
    private val vm: SavedListViewModel,
    private val reclassify: MutableState<SavedLocation?>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Registry places may only take saveableOptions, while owned places may take any entry.
        for (c in if (fromRegistry) Category.saveableOptions else Category.entries) {
            val selected = c == place.category
            val onClick = remember(fromRegistry, vm, place, c) {
                {
                    if (fromRegistry) {
                        vm.addToMyPlaces(place, c)
                    } else {
                        vm.changeCategory(place, c)
                    }
                    reclassify.value = null
                }
            }
            CategoryChip(category = c, selected = selected, onClick = onClick)
        }
    }
}
