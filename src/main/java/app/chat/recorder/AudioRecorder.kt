package app.chat.recorder

/**
 * The chat's voice recorder; the input panel hands it the listener that draws the recording level
 * and time.
 */
class AudioRecorder {

    interface RecordListener {
        /**
         * decibels is 0 for silence and about 90 at the loudest; recordTime is in ms.
         */
        fun onProgress(decibels: Double, recordTime: Long)
    }

    private var listener: RecordListener? = null

    fun setRecordListener(listener: RecordListener) {
        this.listener = listener
    }
}
