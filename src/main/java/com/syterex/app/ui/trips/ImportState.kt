/*
 * Models an import as idle, running, finished with an ImportResult, or failed with a message.
 */
package com.syterex.app.ui.trips

import com.syterex.app.data.importer.ImportResult

/** State of an import operation. */
sealed interface ImportState {
    data object Idle : ImportState
    data object Importing : ImportState
    data class Done(val result: ImportResult) : ImportState
    data class Error(val message: String) : ImportState
}
