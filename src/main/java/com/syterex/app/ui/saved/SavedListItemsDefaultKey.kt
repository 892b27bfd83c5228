/*
 * A key function that returns null for every item it is given.
 */
package com.syterex.app.ui.saved

class SavedListItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
