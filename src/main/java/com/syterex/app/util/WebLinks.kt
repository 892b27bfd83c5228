package com.syterex.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens web pages in the user's browser. */
object WebLinks {
    /** A bare host such as "parks.ca.gov" gets https:// in front; no browser means no-op. */
    fun open(context: Context, url: String) {
        val full = if (url.contains("://")) url else "https://$url"
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(full)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
