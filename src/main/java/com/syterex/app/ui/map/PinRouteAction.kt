/*
 * Wraps pinning one catalog route as a no-argument function and hands the view model a callback
 * that shows each message it reports as a short toast.
 */
package com.syterex.app.ui.map

import android.content.Context
import android.widget.Toast
import com.syterex.app.data.remote.CatalogRoute

internal class PinRouteAction(
    private val vm: MapViewModel,
    private val tripCard: CatalogRoute,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        vm.pinCatalogRoute(tripCard) { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
