/*
 * Drives a chat input bar. create stores the activity, input method manager and preferences, and
 * chained setters then attach views and register listeners on them. Typing swaps the voice button
 * for the send button. Sending trims the text, checks the listener's empty hint and hands the text
 * to the listener; on a successful or self-sent result it posts a SendEvent on LiveEventBus and
 * clears the field. Tapping the field while the emotion panel shows locks the content height,
 * swaps to the keyboard and restores the weight later, and setup needs the activity that only
 * create sets.
 */
package app.chat.input

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView

import app.chat.model.SendEvent
import app.chat.recorder.AudioRecorder
import app.chat.recorder.RecordingPopup
import app.chat.recorder.TimeFormatter

import com.jeremyliao.liveeventbus.LiveEventBus
import com.calnotix.chatui.R
import com.calnotix.chatui.enity.MessageInfo

class InputPanel {

    /**
     * Set only by create; setup uses it for the window's soft input mode and as the context for
     * inflating the recording layout.
     */
    private var activity: Activity? = null
    private var inputMethodManager: InputMethodManager? = null
    private var preferences: SharedPreferences? = null

    private var emotionView: View? = null
    private var editText: EditText? = null
    private var contentView: View? = null
    private var sendButton: View? = null
    private var voiceButton: View? = null
    private var recyclerView: RecyclerView? = null
    private var autoScroll = true


    private var callback: InputPanelListener? = null
    private var recorder: AudioRecorder? = null

    fun setEmotionView(emotionView: View): InputPanel {
        this.emotionView = emotionView
        return this
    }

    fun setContentView(contentView: View): InputPanel {
        this.contentView = contentView
        return this
    }

    /**
     * Focus is requested at once, and the watcher reads voiceButton and sendButton on each change,
     * so those buttons may be set before or after this call.
     */
    fun setInputEditText(editText: EditText?): InputPanel {
        this.editText = editText
        this.editText?.requestFocus()
        this.editText?.setOnTouchListener { view, motionEvent ->
            this.onEditTouch(view, motionEvent)
        }
        this.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Any text, even spaces only, shows send: typing "a" hides voice and shows send,
                // and deleting back to empty reverses it.
                if (s.isNotEmpty()) {
                    voiceButton?.visibility = View.GONE
                    sendButton?.visibility = View.VISIBLE
                } else {
                    voiceButton?.visibility = View.VISIBLE
                    sendButton?.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        return this
    }

    fun setVoiceButton(mButton: View): InputPanel {
        this.voiceButton = mButton
        voiceButton?.setOnClickListener {
            this.onVoiceButtonClick(it)
        }
        return this
    }

    /**
     * While auto scroll is on, the list jumps to its last item whenever the input bar moves up
     * (the keyboard or a panel opening below it).
     */
    fun setInputLayout(inputLayout: RelativeLayout?): InputPanel {
        // top and oldTop are the bar's new and old top edges, so top 1100 after 1800 means the bar
        // rose; posting waits until the list's layout pass finishes before scrolling.
        inputLayout?.addOnLayoutChangeListener { _, _, top, _, _, _, oldTop, _, _ ->
            if (autoScroll && top < oldTop) {
                recyclerView?.post { scrollListToEnd() }
            }
        }
        return this
    }

    fun setRecyclerView(recyclerView: RecyclerView?): InputPanel {
        this.recyclerView = recyclerView
        return this
    }

    /**
     * Turned off while the user drags the list; touching the input field turns it back on.
     */
    fun setAutoScroll(autoScroll: Boolean): InputPanel {
        this.autoScroll = autoScroll
        return this
    }

    private fun scrollListToEnd() {
        val count = recyclerView?.adapter?.itemCount ?: 0
        // The guard keeps an empty list or a missing adapter, where count is 0, from scrolling to
        // position -1.
        if (count > 0) {
            recyclerView?.scrollToPosition(count - 1)
        }
    }

    fun setNewGroupView(newGroupView: View): InputPanel {
        newGroupView.setOnClickListener {
            callback?.onNewGroup()
        }
        return this
    }

    fun setSendButton(sendButton: View): InputPanel {
        this.sendButton = sendButton
        sendButton.setOnClickListener {
            this.onSendClick(it)
        }
        return this
    }

    fun setup(): InputPanel {
        // ADJUST_RESIZE shrinks the window for the keyboard, which moves the input bar up and
        // fires the layout listener set in setInputLayout.
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        hideKeyboard()

        // Each call makes a new recorder whose progress listener drives the icon and time views
        // inside the inflated microphone layout.
        this.recorder = AudioRecorder()
        val container = View.inflate(activity, R.layout.layout_microphone, null)
        val recordingPopup = RecordingPopup(activity, container)

        val ivRecordingIcon = container.findViewById<View>(R.id.iv_recording_icon) as ImageView
        val tvRecordingTime = container.findViewById<View>(R.id.tv_recording_time) as TextView
        val tvRecordingText = container.findViewById<View>(R.id.tv_recording_text) as TextView
        recorder?.setRecordListener(RecordProgressListener(
            ivRecordingIcon, tvRecordingTime, this
        ))
        return this
    }

    /**
     * Acts only while the panel is visible; showKeyboard false is the back-press case, which just
     * closes the panel.
     */
    fun hideEmotion(showKeyboard: Boolean) {
        val emotionView = emotionView
        if (emotionView != null && emotionView.isShown) {
            emotionView.visibility = View.GONE
            if (showKeyboard) {
                focusAndShowKeyboard()
            }
        }
    }

    fun hideKeyboard() {
        inputMethodManager?.hideSoftInputFromWindow(editText?.windowToken, 0)
    }

    /**
     * Returns true when the back press closed the emotion panel, so the caller should skip its
     * default handling; otherwise it returns false.
     */
    fun handleBackPressed(): Boolean {
        if (emotionView?.isShown == true) {
            hideEmotion(false)
            return true
        }
        return false
    }

    fun setListener(callback: InputPanelListener?)  {
        this.callback = callback
    }

    fun focusAndShowKeyboard() {
        editText?.requestFocus()
        // Posting defers the showSoftInput call to the edit text's message queue, after the focus
        // request above.
        editText?.post { showSoftInputNow() }
    }

    private fun showSoftInputNow() {
        inputMethodManager?.showSoftInput(editText, 0)
    }

    /**
     * Pins the content view to its current pixel height with weight 0 so it keeps its size while
     * the panel and keyboard swap; restoreContentWeight later sets the weight back to 1.
     */
    fun lockContentHeight() {
        Log.e("EmotionInputDetector", "lockContentHeight: ->${contentView?.getHeight()}")
        val params = contentView?.getLayoutParams() as LinearLayout.LayoutParams
        params.height = contentView?.getHeight() ?: 0
        params.weight = 0.0f
    }

    /**
     * Restores the weight 200 ms after this call, on the edit text's queue.
     */
    fun scheduleWeightRestore() {
        editText?.postDelayed({
            restoreContentWeight()
        }, 200)
    }

    private fun restoreContentWeight() {
        val params = contentView?.getLayoutParams() as LinearLayout.LayoutParams
        params.weight = 1.0f
    }

    private fun onEditTouch(v: View, event: MotionEvent): Boolean {
        autoScroll = true
        // On a tap while emotions show, it locks the height, swaps to the
        // keyboard and restores weight after 200 + 200 = 400 ms.
        if (emotionView != null && event.action == MotionEvent.ACTION_UP && emotionView?.isShown == true) {
            lockContentHeight()
            hideEmotion(true)
            editText?.postDelayed({ scheduleWeightRestore() }, 200)
        }
        // Returning false leaves the touch to the EditText's own handling, so cursor placement and
        // focus still work.
        return false
    }


    private fun onVoiceButtonClick(view: View) {
        callback?.onVoiceClick()
    }

    private fun onSendClick(view: View) {
        // Trimming drops every leading and trailing char up to space, so "  hi\n" becomes "hi" and
        // a blank field is refused.
        val editTextContent = editText?.text.toString().trim { it <= ' ' }
        if (editTextContent.isEmpty()) {
            Toast.makeText(view.context, "请输入内容", Toast.LENGTH_LONG).show()
        } else {
            val callback = callback
            if (callback != null) {
                // A non-empty hint blocks sending and is shown instead; a null or empty hint lets
                // the text through.
                val emptyHint: String? = callback.getEmptyHint()
                val isEmpty: Boolean? = emptyHint?.isEmpty()
                if (isEmpty == false) {
                    Toast.makeText(view.context, emptyHint, Toast.LENGTH_LONG).show()
                    return
                }
                // The listener does the sending and reports back through onResult; with no
                // listener set, the tap does nothing.
                callback.sendText(editTextContent, object : InputPanelCallback {
                    override fun onResult(
                        success: Boolean?,
                        message: String?,
                        selfSent: Boolean?,
                        files: List<String>?
                    ) {
                        // Either flag counts as sent; the event carries the trimmed text as a text
                        // message with the selfSent flag and message, and clearing the field makes
                        // the watcher show the voice button again.
                        if (success == true || selfSent == true) {
                            val event = MessageInfo()
                            event.content = editTextContent
                            event.fileType = "text"
                            LiveEventBus.get<SendEvent>("event_send_msg")
                                .post(SendEvent(event, selfSent == true, message))
                            editText?.setText("")
                        }

                    }
                })
            }
        }
    }

    /**
     * Set through setListener: the empty hint gates sending, sendText performs it, and the click
     * hooks fire from the voice and new-group views; onVoiceClick does nothing unless overridden.
     */
    interface InputPanelListener {
        fun getEmptyHint(): String?

        fun sendText(sendText: String, callback: InputPanelCallback)
        fun onVoiceClick() {}

        fun onNewGroup()
    }

    interface InputPanelCallback {
        fun onResult(
            success: Boolean?,
            message: String?,
            selfSent: Boolean?,
            files: List<String>?
        )
    }

    companion object Factory {
        /**
         * The only place that sets the activity, input method manager and preferences, since those
         * fields are private.
         */
        fun create(activity: Activity): InputPanel {
            val emotionInputDetector = InputPanel()
            emotionInputDetector.activity = activity
            val systemService = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
            emotionInputDetector.inputMethodManager = systemService as InputMethodManager
            emotionInputDetector.preferences = activity.getSharedPreferences(
                "com.dss886.emotioninputdetector",
                Context.MODE_PRIVATE
            )
            return emotionInputDetector
        }
    }

    class RecordProgressListener(
        val icon: ImageView,
        val timeView: TextView,
        panel: InputPanel
    ) : AudioRecorder.RecordListener {
        override fun onProgress(decibels: Double, recordTime: Long) {
            // Maps decibels onto a drawable level: 0 dB gives 3000, 50 dB gives 6000 and 100 dB
            // gives 9000, with the Double truncated by toInt.
            val level = 3000 + 6000 * decibels / 100
            icon.drawable.level = level.toInt()
            timeView.text = TimeFormatter.format(recordTime)
        }
    }
}
