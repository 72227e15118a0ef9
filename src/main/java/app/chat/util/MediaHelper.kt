package app.chat.util

import android.media.MediaPlayer

/**
 * Plays one sound file at a time.
 */
object MediaHelper {

    private var player: MediaPlayer? = null

    /**
     * Stops any sound still playing, whose onComplete is then not called, and plays path.
     * onComplete runs on the main thread when playback ends, or at once when path is empty or
     * cannot be played.
     */
    fun play(path: String?, onComplete: () -> Unit) {
        release()
        if (path.isNullOrEmpty()) {
            onComplete()
            return
        }
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            mediaPlayer.setDataSource(path)
            mediaPlayer.setOnCompletionListener {
                release()
                onComplete()
            }
            mediaPlayer.setOnErrorListener { _, _, _ ->
                release()
                onComplete()
                true
            }
            mediaPlayer.prepare()
            mediaPlayer.start()
        } catch (e: Exception) {
            e.printStackTrace()
            release()
            onComplete()
        }
    }

    private fun release() {
        player?.release()
        player = null
    }
}
