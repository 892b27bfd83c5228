/*
 * Lays out one button per standalone option, each sending its own text to the copilot, followed by
 * a press-and-hold microphone chip. A press checks the audio permission, sets the shared listening
 * flags and starts a coroutine that waits for one transcription; text is copied into the query and
 * sent to the copilot, null becomes an error. The same handler then waits for release and may stop
 * recording and reset the flags.
 */
package com.syterex.app.ui.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.syterex.app.ui.copilot.CopilotViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.StandaloneOptionsRow(
    standaloneOptions: List<String>,
    context: Context,
    vm: MapViewModel,
    audioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    copilotVm: CopilotViewModel,
    voiceError: MutableState<String?>,
    micPressedAt: MutableState<Long>,
    isListening: MutableState<Boolean>,
    transcribing: MutableState<Boolean>,
    query: MutableState<String>,
) {
    // Each option string is both the button label and the exact message sent to the copilot.
    standaloneOptions.forEach { opt ->
        Button(
            onClick = { copilotVm.send(opt) },
            modifier = Modifier.padding(end = 8.dp, bottom = 4.dp),
            shape = RoundedCornerShape(10.dp),
        ) {
            Text(opt)
        }
    }
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        modifier = Modifier
            .padding(bottom = 4.dp)
            .height(40.dp)
            .pointerInput(Unit) {
                // onPress suspends for the whole hold, so recording starts at touch down and the
                // release checks below run in the same call.
                detectTapGestures(
                    onPress = {
                        if (PackageManager.PERMISSION_GRANTED !=
                            ContextCompat.checkSelfPermission(
                                context, Manifest.permission.RECORD_AUDIO
                            )
                        ) {
                            // Without the permission, only the system request is made and this
                            // press ends; a later press checks the permission again.
                            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            return@detectTapGestures
                        }
                        voiceError.value = null
                        val pressStart = System.currentTimeMillis()
                        micPressedAt.value = pressStart
                        isListening.value = true
                        try {
                            // The transcription runs in the caller's scope so this handler can
                            // move on to awaitRelease while recording is in progress.
                            scope.launch {
                                transcribing.value = true
                                try {
                                    // A null result counts as no speech rather than as a failure.
                                    val text = vm.transcribeOnce()
                                    if (text != null) {
                                        query.value = text
                                        copilotVm.send(text)
                                    } else {
                                        voiceError.value = "No speech detected — try again"
                                    }
                                } catch (e: Exception) {
                                    voiceError.value = e.message ?: "Transcription failed"
                                } finally {
                                    // These resets run after success, null and exception alike, so
                                    // the flags are cleared once the coroutine ends.
                                    isListening.value = false
                                    transcribing.value = false
                                    micPressedAt.value = 0L
                                }
                            }
                        } catch (e: Exception) {
                            // Only exceptions thrown while launching reach here; failures during
                            // transcription go to the inner catch.
                            voiceError.value = "Could not start recording: ${e.message}"
                            isListening.value = false
                            micPressedAt.value = 0L
                        }
                        var cancelled = false
                        try {
                            // awaitRelease throws if the gesture is cancelled, and the catch turns
                            // that into the cancelled flag.
                            awaitRelease()
                        } catch (e: Exception) {
                            cancelled = true
                        }
                        val isQuickTap = System.currentTimeMillis() - pressStart < 500
                        val noSpeech = voiceError.value == "No speech detected — try again"
                        if (cancelled || isQuickTap || noSpeech) {
                            // Example: pressed at 1000 ms and released at 1300 ms gives 300 < 500,
                            // a quick tap, so recording is stopped; a 2000 ms hold with no cancel
                            // or error skips this block and lets the transcription finish.
                            // noSpeech compares against the exact text set in the coroutine, so
                            // both strings must change together.
                            vm.stopRecordingManually()
                            isListening.value = false
                            micPressedAt.value = 0L
                            transcribing.value = false
                            // Only an uncancelled, normal-length release clears the no-speech
                            // message; cancelled or quick presses leave it visible.
                            if (!cancelled && !isQuickTap && noSpeech) {
                                voiceError.value = null
                            }
                        }
                    }
                )
            },
    ) {
        Box(
            modifier = Modifier
                .padding(horizontal = 10.dp)
                .wrapContentWidth()
                .fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            Text("🎤", style = MaterialTheme.typography.labelLarge)
        }
    }
}
