/*
 * Maps a list index to the key computed for the item there.
 */
package com.syterex.app.ui.saved

class SavedListItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
