/*
 * Produces a handler that clears menuFor and then opens the portal string through WebLinks.open
 * with context.
 */
package com.syterex.app.ui.saved

import android.content.Context

import androidx.compose.runtime.MutableState

import com.syterex.app.util.WebLinks

internal fun OpenPortalAction(
    context: Context,
    portal: String,
    menuFor: MutableState<Long?>,
): () -> Unit =
    {
        menuFor.value = null
        WebLinks.open(context, portal)
    }
