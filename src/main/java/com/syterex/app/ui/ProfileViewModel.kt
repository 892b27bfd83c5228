package com.syterex.app.ui

import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.syterex.app.data.remote.CopilotApi

import dagger.hilt.android.qualifiers.ApplicationContext

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.launch

/**
 * Captures the user's profile (name + phone) and submits it through [CopilotApi].
 * Persisted locally so the prompt shows once; a failed submission is retried via [resyncIfNeeded].
 */
@HiltViewModel
class ProfileViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val copilotApi: CopilotApi,
) : ViewModel() {

    private val prefs: SharedPreferences = context.getSharedPreferences("profile", Context.MODE_PRIVATE)

    /**
     * This is set before submission, so the prompt never reappears even if the submission fails.
     */
    fun needsProfile(): Boolean = !prefs.getBoolean("captured", false)

    /** Saves and submits the profile. [onDone] runs once the submission has finished. */
    fun save(name: String, phone: String, onDone: () -> Unit) {
        // Saved before launching, marked not yet synced, so resyncIfNeeded still has name and phone
        // if the submission fails or never finishes.
        prefs.edit().putString("name", name).putString("phone", phone).putBoolean("captured", true)
            .putBoolean("synced", false).apply()
        viewModelScope.launch {
            val ok = copilotApi.submitProfile(name, phone)
            // The coroutine belongs to viewModelScope, so clearing the ViewModel first skips this
            // flag and onDone; the flag stays false and resyncIfNeeded retries.
            prefs.edit().putBoolean("synced", ok).apply()
            onDone()
        }
    }

    /** Retries a previously failed submission. */
    fun resyncIfNeeded() {
        // A missing "synced" flag counts as synced; save writes false before it submits.
        if (!prefs.getBoolean("captured", false) || prefs.getBoolean("synced", true)) return
        val name = prefs.getString("name", null) ?: return
        val phone = prefs.getString("phone", null) ?: return
        viewModelScope.launch {
            // Only success is written; a failure leaves the flag false for the next call.
            if (copilotApi.submitProfile(name, phone)) {
                prefs.edit().putBoolean("synced", true).apply()
            }
        }
    }
}
