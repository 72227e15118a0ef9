/*
 * Runs a chat screen for one room. Stored messages are shown with a title item at the start of
 * each group, and the user's text goes through a banned-word check and then an AI request, both on
 * the view model. Each send saves the outgoing message and appends a reply item that is filled in
 * or removed when the answer comes back. The messages list, the adapter, the current groupId (kept
 * in preferences per room and user) and the sending flag are shared by the input panel callbacks,
 * the item listener and the event bus observer. initView needs mViewModel, which initData sets,
 * and it fixes groupId before the welcome message is saved and the history is loaded.
 */
package com.renlevex.app.activities.chat

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.hjq.bar.TitleBar
import com.jeremyliao.liveeventbus.LiveEventBus
import com.calnotix.chatui.adapter.CommonFragmentPagerAdapter
import com.calnotix.chatui.adapter.v2.SampleChatAdapter
import com.calnotix.chatui.enity.LinkModel
import com.calnotix.chatui.enity.MessageInfo
import com.calnotix.chatui.ui.activity.FullImageActivity
import com.calnotix.chatui.ui.fragment.ChatEmotionFragment
import com.calnotix.chatui.ui.fragment.ChatFunctionFragment
import com.calnotix.chatui.widget.NoScrollViewPager
import com.calnotix.chatui.widget.StateButton
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity
import app.logging.DebugLog
import app.util.thread.runOnMain
import app.common.GsonUtil
import app.cache.AppConfig
import com.renlevex.app.activities.chat.ChatItemListener
import app.chat.model.ImageLocation
import app.chat.model.SendEvent
import app.chat.util.InputBinder
import app.chat.util.IntentHandler
import app.chat.util.MediaHelper
import app.chat.input.InputPanel
import app.chat.input.InputPanel.InputPanelCallback
import app.chat.input.InputPanel.InputPanelListener
import app.chat.widget.MessagePopup
import app.chat.widget.MessagePopup.MessagePopupListener
import app.manager.Navigator
import app.manager.UserStore
import com.blankj.utilcode.util.KeyboardUtils
import java.io.File
import java.io.Serializable

class IMActivity : AppBaseActivity() {

    /**
     * LaunchParams is Serializable, so start can pass it as one intent extra under KEY_DATA_NAME,
     * and initView reads it back with the same key.
     */
    companion object Launcher {
        private const val KEY_DATA_NAME = "key_data"

        fun start(mContext: Context, param: LaunchParams) {
            mContext.startActivity(
                Intent(mContext, IMActivity::class.java).putExtra(KEY_DATA_NAME, param),
            )
        }

        /**
         * headerResId is the header drawable for reply items; links, when present, are serialized
         * into the welcome message's JSON.
         */
        class LaunchParams(
            val roomId: String,
            val title: String,
            val level: Int,
            var headerResId: Int = R.drawable.ic_header,
            var links: ArrayList<LinkModel>? = null,
        ) : Serializable
    }

    private lateinit var mViewModel: UIViewModel

    /**
     * Set when a text enters the banned-word check. It is cleared when the check fails or when the
     * AI callback in sendMessage runs, and while it is set getEmptyHint returns a wait hint.
     */
    private var sending: Boolean = false

    /**
     * Also the backing list passed to chatAdapter, so adding to or removing from it must be
     * followed by an adapter notify call.
     */
    private val messages: ArrayList<MessageInfo> = ArrayList()

    private val chatAdapter = SampleChatAdapter(messages)

    private var launchParams: Launcher.LaunchParams? = null

    /**
     * Header drawable put on reply items, taken from the launch params in initView and defaulting
     * to R.drawable.ic_header.
     */
    private var headerResId = R.drawable.ic_header

    /**
     * Group id stamped on every message sent or saved here; loadMessages starts a new title item
     * wherever this value changes between neighbours.
     */
    private var groupId: String = ""

    var messageRecycler: RecyclerView? = null

    private var inputEditText: EditText? = null

    private var sendButton: StateButton? = null

    private var newGroupView: View? = null

    private var viewPager: NoScrollViewPager? = null

    private var inputLayout: RelativeLayout? = null

    private var inputPanel: InputPanel? = null

    private var fragments: java.util.ArrayList<Fragment>? = null

    private var emotionFragment: ChatEmotionFragment? = null

    private var functionFragment: ChatFunctionFragment? = null

    private var pagerAdapter: CommonFragmentPagerAdapter? = null

    /**
     * Animated and idle icon for the voice item being played, chosen by the message type in
     * onVoiceClick.
     */
    var animIconResId = 0

    var idleIconResId = 0

    var playingAnimation: AnimationDrawable? = null

    /**
     * ImageView of the voice message now playing. It is reset to idleIconResId before another
     * voice item takes over.
     */
    private var playingImage: ImageView? = null

    private val aiNameKeyPrefix = "KEY_NAME_AI"

    private val sendHelpKeyPrefix = "KEY_SEND_HELP"

    override fun getLayoutId(): Int {
        return R.layout.activity_chat
    }

    override fun initData() {
        super.initData()
        // mViewModel is lateinit, so any use of it before this assignment throws.
        mViewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(this.application),
        ).get(UIViewModel::class.java)
    }

    override fun initView() {
        checkLogin()
        // as? gives null when the extra is missing or has another type; the toast-and-finish below
        // then stops the screen before any view is bound.
        launchParams = intent.getSerializableExtra(KEY_DATA_NAME) as? Launcher.LaunchParams
        if (launchParams == null) {
            showToast("启动参数错误")
            finish()
            return
        }
        initTitleBar(findViewById(R.id.titleBar))
        findViewById<TitleBar>(R.id.titleBar).apply {
            setTitle(launchParams?.title)
        }
        // Keeps the default drawable if the params carry no header id.
        headerResId = launchParams?.headerResId ?: headerResId

        bindViews()
        initChatViews()

        handleExtras()

        observeSendEvents()

        // Reuses the last group of this room and user, so reopening the screen continues the same
        // conversation group; a group is created only when no id is stored.
        groupId = preferences.getString(buildLastGroupKey()).orEmpty()
        if (groupId.isEmpty()) {
            groupId = generateGroupId()
        }

        // The welcome message is saved before the history loads.
        runWithGroupCheck {
            loadMessages(launchParams!!.roomId)
        }

        registerSoftInputListener()
    }

    private fun bindViews() {
        messageRecycler = findViewById<View>(R.id.msg_list) as RecyclerView
        inputEditText = findViewById<View>(R.id.input_et) as EditText
        sendButton = findViewById<View>(R.id.send_btn) as StateButton
        newGroupView = findViewById(R.id.reset_group)
        inputLayout = findViewById<View>(R.id.input_layout) as RelativeLayout
        viewPager = findViewById<View>(R.id.viewpager) as NoScrollViewPager
    }

    private fun initChatViews() {
        fragments = java.util.ArrayList()
        emotionFragment = ChatEmotionFragment()
        fragments?.add(emotionFragment!!)
        functionFragment = ChatFunctionFragment()
        fragments?.add(functionFragment!!)
        pagerAdapter = CommonFragmentPagerAdapter(supportFragmentManager, fragments)
        viewPager?.setAdapter(pagerAdapter)
        viewPager?.setCurrentItem(0)

        // The panel gets all of its views before setup(), and the listener below is set after
        // setup.
        inputPanel = InputPanel.create(this)
        inputPanel?.apply {
            setInputLayout(inputLayout)
            setRecyclerView(messageRecycler)
            setInputEditText(inputEditText)
            setSendButton(sendButton!!)
            setNewGroupView(newGroupView!!)
            setup()
            setListener(object : InputPanelListener {
                override fun onNewGroup() {
                    // Persists a new group id and appends a type 3 title item, so messages sent
                    // after this start a fresh group, as loadMessages shows them on reload.
                    groupId = generateGroupId()
                    addMessage(
                        MessageInfo().apply {
                            type = 3
                        },
                    )
                }

                override fun getEmptyHint(): String? {
                    // Without AI quota this also opens the VIP screen and returns the quota hint.
                    if (!UserStore.canUseAi()) {
                        Navigator.openVip(this@IMActivity)
                        return "您当前剩余0次，升级会员随心用"
                    }

                    // Returns null only when quota is available and no send is in progress.
                    if (sending) {
                        return "请等上一个问题结束后，在提问"
                    }

                    return null
                }

                override fun sendText(str: String, callback: InputPanelCallback) {
                    // sending stays true after a passing check and is cleared only once the AI
                    // answer callback in sendMessage runs.
                    showWaitDialog("违禁词检查中...", false)
                    sending = true
                    mViewModel.checkMsg(this@IMActivity, str.orEmpty()) { code, errMsg, bannedWords ->
                        dismissLoading()
                        // On the default code the text is reported as accepted with no banned
                        // words.
                        if (code == AppConfig.defaultCode) {
                            callback?.onResult(true, "", false, null)
                            return@checkMsg
                        }
                        sending = false
                        // Only the auth error code is passed back to the panel, with the banned
                        // words; any other code just shows errMsg.
                        if (code == AppConfig.errorCodeAuth) {
                            callback?.onResult(false, errMsg, true, bannedWords)
                        } else {
                            showToast(errMsg)
                        }
                    }
                }
            })
        }

        InputBinder.bind(this).attach(inputEditText)

        messageRecycler?.layoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        messageRecycler?.adapter = chatAdapter
        messageRecycler?.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    when (newState) {
                        // At rest the adapter's pending handler work is dropped and every item is
                        // rebound.
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            chatAdapter.handler?.removeCallbacksAndMessages(null)
                            chatAdapter.notifyDataSetChanged()
                        }

                        // A drag turns off the panel's auto scroll and hides the emotion panel and
                        // the keyboard.
                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            chatAdapter.handler?.removeCallbacksAndMessages(null)
                            inputPanel?.setAutoScroll(false)
                            inputPanel?.hideEmotion(false)
                            inputPanel?.hideKeyboard()
                        }

                        else -> {}
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                }
            },
        )
        chatAdapter.setItemListener(itemListener)
    }

    private fun handleExtras() {
        // Extras are handed to IntentHandler together with the intent's MIME type, for example
        // shared content; with no extras nothing happens.
        val extras = intent.extras ?: return
        IntentHandler.handle(extras, intent.type, this)
    }

    override fun onBackPressed() {
        // While the input panel is showing, back closes the panel instead of the screen.
        if (inputPanel?.handleBackPressed() != true) {
            super.onBackPressed()
        }
    }

    private val itemListener = object : ChatItemListener {
        override fun onContentClick(view: View, position: Int) {}

        override fun onImageClick(view: View, position: Int) {
            // Screen position and size of the tapped image go to FullImageActivity as an
            // ImageLocation, and the transition below is set to 0, 0, which turns off the default
            // window animation.
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val imageLocation = ImageLocation().apply {
                x = location[0]
                y = location[1]
                width = view.width
                height = view.height
                filepath = messages[position].filepath
            }
            startActivity(Intent(this@IMActivity, FullImageActivity::class.java).putExtra(FullImageActivity.KEY_IMAGE_LOCATION, imageLocation))
            overridePendingTransition(0, 0)
        }

        override fun onTextClick(view: View?, text: String?) {
            // Tapping a non-empty text resends it as a new text message, going through the full AI
            // path (selfSent is false).
            if (!text.isNullOrEmpty()) {
                val messageInfo = MessageInfo()
                messageInfo.content = text
                messageInfo.fileType = "text"
                sendMessage(SendEvent(messageInfo, false))
            }
        }

        override fun onTextLongClick(view: View, position: Int) {
            createMessagePopup(view.context, messages[position]).showAt(view, 1, 0)
        }

        override fun onHeaderClick(position: Int) {
            Toast.makeText(this@IMActivity, "onHeaderClick", Toast.LENGTH_SHORT).show()
        }

        override fun onFileClick(view: View, position: Int) {
            val messageInfo = messages[position]
            val intent = Intent("android.intent.action.VIEW")
            intent.addCategory("android.intent.category.DEFAULT")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val file = File(messageInfo.filepath)
            // FileProvider needs the authority "com.chatui.fileprovider" declared as a provider,
            // and getUriForFile throws IllegalArgumentException when the file lies outside that
            // provider's configured paths.
            val uri: Uri = FileProvider.getUriForFile(
                this@IMActivity,
                "com.chatui.fileprovider",
                file,
            )
            // The read grant lets the viewing app open the content URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            intent.setDataAndType(uri, messageInfo.mimeType)
            startActivity(intent)
        }

        override fun onVoiceClick(imageView: ImageView, position: Int) {
            // The old image is reset with the idle icon of the previous message before
            // idleIconResId is overwritten below; doing it afterwards would give it the new
            // message's icon.
            if (playingImage != null) {
                playingImage?.setImageResource(idleIconResId)
                playingImage = null
            }
            // Type 1 items use the left icons and type 2 the right ones; any other type keeps the
            // previous icon ids.
            when (messages[position].type) {
                1 -> {
                    animIconResId = R.drawable.voice_left
                    idleIconResId = R.mipmap.icon_voice_left3
                }

                2 -> {
                    animIconResId = R.drawable.voice_right
                    idleIconResId = R.mipmap.icon_voice_right3
                }
            }

            playingImage = imageView
            playingImage?.setImageResource(animIconResId)
            // The cast throws if animIconResId does not load an AnimationDrawable.
            playingAnimation = imageView.drawable as AnimationDrawable
            playingAnimation?.start()

            // When playback finishes, the item held in playingImage at that moment gets its idle
            // icon back.
            MediaHelper.play(messages[position].filepath) {
                playingImage?.setImageResource(idleIconResId)
            }
        }

        override fun onImageLongClick(view: View, position: Int) {
            createMessagePopup(view.context, messages[position]).showAt(view, 1, 0)
        }

        override fun onVoiceLongClick(view: View, position: Int) {
            createMessagePopup(view.context, messages[position]).showAt(view, 1, 0)
        }

        override fun onFileLongClick(view: View, position: Int) {
            createMessagePopup(view.context, messages[position]).showAt(view, 1, 0)
        }
    }

    private fun observeSendEvents() {
        // Tied to this activity's lifecycle, so events posted under "event_send_msg" reach
        // sendMessage only while the observer is active.
        LiveEventBus.get("event_send_msg", SendEvent::class.java).observe(this) { event ->
            sendMessage(event)
        }
    }

    private fun addMessage(messageInfo: MessageInfo) {
        messages.add(messageInfo)
        chatAdapter.notifyItemInserted(messages.size - 1)
        // The delay lets the inserted item be laid out before scrolling to the end.
        messageRecycler?.postDelayed({ scrollToBottom() }, 200L)
    }

    private fun sendMessage(event: SendEvent) {
        val messageInfo: MessageInfo = event.info
        launchParams?.let {
            // roomId must be a numeric string, since toLong throws NumberFormatException
            // otherwise.
            messageInfo.roomId = it.roomId.toLong()
            messageInfo.roomTitle = it.title
        }
        messageInfo.groupId = groupId
        messageInfo.type = 2
        // Outgoing messages are type 2. Their state starts at 4 when event.selfSent is set,
        // otherwise at 3. The AI callback moves it to 5 or 4, and loadMessages turns any stored 3
        // into 4.
        messageInfo.sendState = if (event.selfSent) 4 else 3
        // The message is stored in its current state here, and again after each state change.
        mViewModel.saveMessage(messageInfo)
        messages.add(messageInfo)
        chatAdapter.notifyItemInserted(messages.size - 1)
        scrollToBottom()

        // With no AI quota and no VIP, the message stays with state 4 and no reply item is
        // created.
        if (!UserStore.canUseAi() && !UserStore.isVip()) {
            dismissLoading()
            showToast("您当前剩余0次，升级会员随心用")
            messageInfo.sendState = 4
            mViewModel.saveMessage(messageInfo)
            return
        }

        // Reply items are type 1 text in the same room and group, with the screen's header
        // drawable.
        val replyMsg = MessageInfo().apply {
            launchParams?.let {
                roomId = it.roomId.toLong()
                roomTitle = it.title
            }
            groupId = this@IMActivity.groupId
            type = 1
            fileType = "text"
            headerResId = this@IMActivity.headerResId
        }

        // A banned question gets a local reply with no request; event.detail, when given, replaces
        // the default notice.
        if (event.selfSent) {
            replyMsg.content = event.detail ?: "当前输入内容包含违禁词"
            mViewModel.saveMessage(replyMsg)
            addMessage(replyMsg)
            chatAdapter.notifyDataSetChanged()
            return
        }

        // Empty reply placeholder, filled in or removed once the answer arrives
        replyMsg.content = ""
        addMessage(replyMsg)

        // The level from the launch params goes as a string, e.g. level 2 sends "2", with the
        // current groupId and the AI name stored for this user.
        mViewModel.sendMsgInfo(
            messageInfo,
            launchParams!!.level.toString(),
            groupId,
            getAiName(),
        ) { success, resp, msg, bannedWithAnswer, _ ->
            runOnMain {
                dismissLoading()
                sending = false
                // Runs on the main thread; sending is always cleared here,
                // whatever the result.
                messageInfo.sendState = if (success) 5 else 4
                mViewModel.saveMessage(messageInfo)

                var addedReceiver = false
                // bannedWithAnswer wins over success. A successful non-empty resp such as " hi "
                // becomes "hi". A successful empty resp, or any failure that is not banned, leaves
                // addedReceiver false.
                when {
                    bannedWithAnswer -> {
                        replyMsg.content = "当前输出内容包含违禁词"
                        addedReceiver = true
                    }

                    success && resp.isNotEmpty() -> {
                        replyMsg.content = resp.trim()
                        addedReceiver = true
                    }
                }
                // An unfilled placeholder is removed from the list and never saved. Its index is
                // not kept, so the whole list is rebound below.
                if (addedReceiver) {
                    mViewModel.saveMessage(replyMsg)
                } else {
                    messages.remove(replyMsg)
                }
                chatAdapter.notifyDataSetChanged()
                messageRecycler?.postDelayed({ scrollToBottom() }, 200L)
            }
        }
    }

    private fun scrollToBottom() {
        // Posting the scroll puts it after the adapter change already queued.
        handler.post { scrollListToEnd() }
    }

    private fun scrollListToEnd() {
        messageRecycler?.scrollToPosition(chatAdapter.itemCount - 1)
    }

    private fun buildLastGroupKey(): String {
        // One key per room and user, e.g. room "7" and user "u1" give "key_last_groupId_7_u1".
        return "key_last_groupId_${launchParams?.roomId}_${UserStore.getUserId()}"
    }

    private fun buildAiNameKey(): String {
        // Keyed by user only, so every room of that user shares the same AI name.
        return "${aiNameKeyPrefix}_${UserStore.getUserId()}"
    }

    private fun getAiName(): String {
        return preferences.getString(buildAiNameKey()).orEmpty()
    }

    private fun buildSendHelpKey(): String {
        return "${sendHelpKeyPrefix}_${UserStore.getUserId()}"
    }

    private fun isSendHelpShown(): Boolean {
        return preferences.getBoolean(buildSendHelpKey(), false)
    }

    private fun loadMessages(roomId: String) {
        // The callback's messages shadows the field. Nothing changes when it is null, and
        // otherwise the field list is cleared before the adapter rebuilds it.
        mViewModel.loadMessagesByRoomId(roomId) { messages ->
            if (messages != null) {
                this.messages.clear()
                messages.forEachIndexed { index, messageInfo ->
                    val previousItem = messages.getOrNull(index - 1)
                    // A stored state 3 is shown as 4 after reload.
                    if (messageInfo.sendState == 3) {
                        messageInfo.sendState = 4
                    }
                    // A title item starts every new group of messages
                    if (previousItem == null || messageInfo.groupId != previousItem.groupId) {
                        chatAdapter.addItem(
                            MessageInfo().apply {
                                type = 3
                            },
                        )
                    }
                    // Type 1 items get the header drawable from the current launch params.
                    if (messageInfo.type == 1) {
                        messageInfo.headerResId = headerResId
                    }
                    chatAdapter.addItem(messageInfo)
                }
                chatAdapter.notifyDataSetChanged()
                scrollToBottom()
            }
        }
    }

    private fun generateGroupId(): String {
        val groupKey = buildLastGroupKey()
        // Id from the current millisecond, e.g. 12345 gives "A_12345", saved as the room's last
        // group before it is returned.
        val newGroupId = "A_${System.currentTimeMillis()}"
        preferences.put(groupKey, newGroupId)
        return newGroupId
    }

    private fun runWithGroupCheck(action: () -> Unit) {
        // The shown flag is keyed by user only, so the welcome message is saved once per user
        // across all rooms.
        if (!isSendHelpShown()) {
            sendWelcomeMessage("")
        }
        action()
    }

    private fun sendWelcomeMessage(content: String) {
        // The welcome message is only saved, never added to the adapter, so it appears only when
        // messages are loaded from storage.
        val helpMsg = MessageInfo().apply {
            launchParams?.let {
                roomId = it.roomId.toLong()
                roomTitle = it.title
            }
            groupId = this@IMActivity.groupId
            type = 1
            fileType = "text"
            headerResId = this@IMActivity.headerResId
            this.content = "您好，我是您的智能助理，有任何问题都可以问我哦~"
            // When links are present they are stored as JSON in mJson; otherwise mJson is left
            // untouched.
            if (launchParams?.links != null) {
                mJson = GsonUtil.gson.toJson(launchParams?.links)
            }
        }
        mViewModel.saveMessage(helpMsg)
        // Marked as shown right after the save, so later launches skip the welcome.
        preferences.put(buildSendHelpKey(), true)
    }

    private fun createMessagePopup(context: Context, messageInfo: MessageInfo): MessagePopup {
        return MessagePopup(context, messageInfo, object : MessagePopupListener() {
            override fun onDelete(messageInfo: MessageInfo?) {
                super.onDelete(messageInfo)
                if (messageInfo != null) {
                    // The index is read before removal, so it is the removed item's old position.
                    // Rows from there to the end are then rebound so their positions stay right.
                    val indexOf = messages.indexOf(messageInfo)
                    messages.remove(messageInfo)
                    chatAdapter.notifyItemRemoved(indexOf)
                    chatAdapter.notifyItemRangeChanged(indexOf, messages.size - indexOf)
                    mViewModel.deleteMessage(messageInfo)
                }
            }
        })
    }

    private fun registerSoftInputListener() {
        window?.let {
            // Called with the keyboard height each time the soft input changes; registered in
            // initView and unregistered in onDestroy.
            KeyboardUtils.registerSoftInputChangedListener(it) { height -> onSoftInputChanged(height) }
        }
    }

    private fun unregisterSoftInputListener() {
        window?.let { KeyboardUtils.unregisterSoftInputChangedListener(it) }
    }

    private fun onSoftInputChanged(height: Int) {
        DebugLog.debug(logTag, "registerSoftInputChangedListener---->$height")
        // Only an opening keyboard (height above 0) scrolls to the latest message.
        if (height > 0) {
            scrollToBottom()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterSoftInputListener()
    }

    /**
     * The input panel got its new-group view in initChatViews, so a view set here later only
     * replaces this field.
     */
    fun setNewGroupView(view: View?) {
        this.newGroupView = view
    }
}
