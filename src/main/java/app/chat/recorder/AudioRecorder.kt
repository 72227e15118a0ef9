package app.chat.recorder

import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.math.log10

/**
 * Records from the microphone into an AAC file with MediaRecorder. While it records, the listener
 * gets the level and the elapsed time every PROGRESS_INTERVAL ms on the main thread.
 */
class AudioRecorder {

    interface RecordListener {
        /**
         * decibels is 0 for silence and about 90 at the loudest; recordTime is in ms.
         */
        fun onProgress(decibels: Double, recordTime: Long)
    }

    private var listener: RecordListener? = null
    private var recorder: MediaRecorder? = null
    private var startTime = 0L
    private val handler = Handler(Looper.getMainLooper())

    private val progressTask = object : Runnable {
        override fun run() {
            val mediaRecorder = recorder ?: return
            val amplitude = try {
                mediaRecorder.maxAmplitude
            } catch (e: Exception) {
                0
            }
            val decibels = if (amplitude > 1) 20 * log10(amplitude.toDouble()) else 0.0
            listener?.onProgress(decibels, SystemClock.elapsedRealtime() - startTime)
            handler.postDelayed(this, PROGRESS_INTERVAL)
        }
    }

    fun setRecordListener(listener: RecordListener) {
        this.listener = listener
    }

    /**
     * Returns false when recording cannot start, e.g. without a microphone or its permission.
     */
    @Suppress("DEPRECATION")
    fun start(path: String): Boolean {
        stop()
        val mediaRecorder = MediaRecorder()
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(path)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            e.printStackTrace()
            mediaRecorder.release()
            return false
        }
        recorder = mediaRecorder
        startTime = SystemClock.elapsedRealtime()
        handler.post(progressTask)
        return true
    }

    /**
     * Returns the recorded time in ms, or 0 when nothing was recording. A recording too short to
     * be saved also gives 0.
     */
    fun stop(): Long {
        val mediaRecorder = recorder ?: return 0
        recorder = null
        handler.removeCallbacks(progressTask)
        val recordTime = SystemClock.elapsedRealtime() - startTime
        return try {
            mediaRecorder.stop()
            recordTime
        } catch (e: Exception) {
            e.printStackTrace()
            0
        } finally {
            mediaRecorder.release()
        }
    }

    private companion object {
        const val PROGRESS_INTERVAL = 100L
    }
}
