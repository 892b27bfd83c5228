/*
 * Carries reply text, route mutations, and an optional question with answer choices.
 */
package com.syterex.app.data.remote

data class CopilotReply(
    val reply: String,
    val mutations: List<RouteMutation>,
    val question: String? = null,
    val options: List<String> = emptyList(),
)
