/*
 * Creates a handler that clears menuFor, builds a plain-text ACTION_SEND intent whose text is
 * ShareCodec.shareMessage of a one-item list, and starts it through a chooser titled "Share
 * place".
 */
package com.syterex.app.ui.saved

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import com.syterex.app.data.local.SavedLocation
import com.syterex.app.util.ShareCodec

internal fun ShareLocationAction(
    location: SavedLocation,
    context: Context,
    menuFor: MutableState<Long?>,
): () -> Unit =
    {
        menuFor.value = null
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, ShareCodec.shareMessage(listOf(location)))
        context.startActivity(Intent.createChooser(send, "Share place"))
    }
