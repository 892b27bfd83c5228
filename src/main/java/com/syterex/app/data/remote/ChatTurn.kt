/*
 * Pairs a role string with its message content for one conversation turn.
 */
package com.syterex.app.data.remote

data class ChatTurn(val role: String, val content: String)
