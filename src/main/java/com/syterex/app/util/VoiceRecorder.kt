package com.syterex.app.util

import android.content.Context
import android.media.MediaRecorder
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject

/** Records one voice clip at a time from the microphone into the cache. */
class VoiceRecorder @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    /** Starts a clip; false when one is already running or the microphone can't be opened. */
    fun start(): Boolean {
        if (recorder != null) return false
        val out = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        val r = MediaRecorder(context)
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            file = out
            true
        } catch (e: Exception) {
            r.release()
            false
        }
    }

    /** Ends the clip and hands back its file; null when nothing was recorded. */
    fun stop(): File? {
        val r = recorder ?: return null
        val out = file
        recorder = null
        file = null
        val ok = runCatching { r.stop() }.isSuccess
        r.release()
        return out?.takeIf { ok && it.exists() }
    }

    /** Ends the clip and throws it away. */
    fun cancel() {
        stop()?.delete()
    }
}
