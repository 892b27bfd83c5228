/*
 * Gives back a handler that clears menuFor, then hands url and context to WebLinks.open.
 */
package com.syterex.app.ui.saved

import android.content.Context

import androidx.compose.runtime.MutableState

import com.syterex.app.util.WebLinks

internal fun OpenWebsiteAction(
    context: Context,
    url: String,
    menuFor: MutableState<Long?>,
): () -> Unit =
    {
        menuFor.value = null
        WebLinks.open(context, url)
    }
