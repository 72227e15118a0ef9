/*
 * Runs a two-step AI writing screen for one RoleContentInfo: the user fills server-defined input
 * fields, asks for a batch of titles, picks one, and then asks for a body written from that title.
 * generateContent merges the role's stored conditions, the theme ids and the current inputs into
 * one request map. The reply is routed by themeId either into the selectable title list or into
 * the body field. The stage field tells onClick what the submit and back views do, and themeId
 * must be set before each generateContent call. Title and body are written back to the role and to
 * history on save, and quietly again in onStop; template reformatting, copying with statistics and
 * word checking act on the same two fields.
 */
package com.renlevex.app.activities.aicreate

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.selladex.lib_base.widgets.recycler.BaseViewHolder
import com.selladex.lib_base.widgets.recycler.SimpleBaseAdapter
import app.core.AppManager
import app.cache.AppConfig
import app.data.FeatureType
import app.cache.payload.TemplatePayload
import app.manager.HistoryRepository
import app.manager.Navigator
import app.manager.StatisticsHelper
import app.manager.UserStore
import app.check.WordChecker
import app.dialog.DialogContent
import app.media.DialogUtils
import app.media.EventKeys
import app.media.TextHelper
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity
import com.renlevex.app.activities.aitheme.AiThemeViewModel
import com.renlevex.app.activities.aitheme.template.EditTemplateActivity
import com.renlevex.app.activities.aitheme.template.TemplateAdapter
import com.renlevex.app.activities.main.model.ItemInfoConfig
import com.renlevex.app.activities.main.model.ItemInfoModel
import com.renlevex.app.db.model.HistoryModel
import com.renlevex.app.db.model.RoleContentInfo
import com.renlevex.app.db.model.TemplateModel
import com.renlevex.app.manager.StatisticsModel
import com.renlevex.app.net.HttpService
import com.renlevex.app.widgets.CusInputLayout
import java.util.regex.Pattern
import app.common.GsonUtil
import app.logging.DebugLog
import app.util.thread.runSafely

/**
 * Acts as its own View.OnClickListener, so one onClick serves every bound view, including the
 * title and body EditTexts while they are locked.
 */
class AiCreateActivity : AppBaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Passes the role as a Serializable extra under "KEY_DATA", which initView reads back; a
         * role whose model_json does not parse makes the screen close at once.
         */
        fun start(context: Context, param: RoleContentInfo) {
            val intent = Intent(context, AiCreateActivity::class.java).apply {
                putExtra("KEY_DATA", param)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Set in initData; generateContent and saveRole both go through it.
     */
    private lateinit var mViewModel: AiThemeViewModel

    private var itemInfo: ItemInfoModel? = null
    /**
     * Server-provided field definitions stored by fetchConfigs; showConditionsPanel turns each one
     * into an input field. Stays null until that request succeeds.
     */
    private var configList: List<ItemInfoConfig>? = null
    private var roleInfo: RoleContentInfo? = null
    /**
     * Picks what the next generateContent asks for; any value other than the content code counts
     * as a title request, so onClick sets it before each call.
     */
    private var themeId = FeatureType.KEY_XHS_TITLE.code
    /**
     * 0 means editing inputs, 1 means a title batch is shown to pick from, 2 means a body was
     * requested for a confirmed title; the submit and back branches of onClick depend on it.
     */
    private var stage = 0

    /**
     * JSON of the last title request, sent with statistics when the title is copied, just as
     * contentConditions is for the body; each stays empty until a request of its kind is made.
     */
    private var titleConditions = ""
    private var contentConditions = ""

    private var adapter: SimpleBaseAdapter<TitleItem>? = null
    /**
     * Backing list handed to the adapter once; showTitleResults refills it in place and the row
     * click flips its flags, so it must not be reassigned.
     */
    private val titleItems = ArrayList<TitleItem>()

    override fun getLayoutId(): Int = R.layout.activity_ai_create

    override fun getStatusBarColor(): Int = R.color.white

    override fun initData() {
        super.initData()
        mViewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(application)
        )[AiThemeViewModel::class.java]
    }

    override fun initView() {
        // A parse failure inside runSafely leaves itemInfo null, which the check below treats like
        // a missing extra.
        roleInfo = intent.getSerializableExtra("KEY_DATA") as? RoleContentInfo
        runSafely { itemInfo = GsonUtil.gson.fromJson(roleInfo?.model_json, ItemInfoModel::class.java) }
        bindClicks()

        val data = roleInfo
        if (data == null || itemInfo == null) {
            showToast("参数错误")
            finish()
            return
        }

        // Config is fetched by the role's childId; on failure fetchConfigs closes the screen, and
        // on success showConditionsPanel reads configList later, so no callback work is needed
        // here.
        fetchConfigs(data.childId) {}

        // A role with no title starts with a locked title field whose taps reach onClick and open
        // the title stage through resetToTitleStage.
        if (data.title.isNullOrEmpty()) {
            findViewById<EditText>(R.id.tv_title).hint = "点击生成标题"
            setEditTextEnabled(findViewById(R.id.tv_title), false)
        } else {
            findViewById<EditText>(R.id.tv_title).setText(roleInfo?.title)
            setEditTextEnabled(findViewById(R.id.tv_title), true)
        }
        // A locked body cannot be typed into and its taps fall to onClick's empty branch, so until
        // it is filled the body only comes from generation.
        if (data.content.isNullOrEmpty()) {
            findViewById<EditText>(R.id.tv_content).hint = "正文将会依据您提供的信息自动生成"
            setEditTextEnabled(findViewById(R.id.tv_content), false)
        } else {
            findViewById<EditText>(R.id.tv_content).setText(roleInfo?.content)
            setEditTextEnabled(findViewById(R.id.tv_content), true)
        }
        // Hides the copy buttons and the bottom bar while the text they act on is empty.
        updateActionButtons()
    }

    private fun bindClicks() {
        setupTemplateList()
        setAiHintVisible(true)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_ok).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_right).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_left).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_condition).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back_con).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_copy_title).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_copy_content).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_copy_refresh).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_check_warn).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_refresh).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_template_content).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back_tem).setOnClickListener(this)
    }

    /**
     * The callback fires only on success; a null reply, a non-ok status or null data instead shows
     * a toast and finishes the activity.
     */
    private fun fetchConfigs(modelId: String?, callback: (Boolean) -> Unit) {
        HttpService.fetchItemInfoConfig(modelId.orEmpty()) { item ->
            if (item == null || !item.isOk() || item.data == null) {
                showToast("获取配置错误")
                finish()
            } else {
                configList = item.data
                callback(true)
            }
        }
    }

    /**
     * Rebuilds the group from scratch so repeated openings do not stack duplicate fields. Each
     * config is cloned before its content is filled, leaving the caller's objects unchanged.
     * Prefill values come from the role's saved conditions JSON by InputConfig.key, and become an
     * empty string when the key is absent or the JSON fails to parse.
     */
    private fun renderInputs(group: ViewGroup, configs: ArrayList<CusInputLayout.InputConfig>?) {
        group.removeAllViews()
        var contentMap: HashMap<String, String>? = null
        runSafely {
            val jsonStr = roleInfo?.conditions
            contentMap = GsonUtil.gson.fromJson(jsonStr, HashMap::class.java) as? HashMap<String, String>
        }
        configs?.forEach { conf ->
            val copy = conf.clone() as? CusInputLayout.InputConfig ?: return@forEach
            val value = contentMap?.get(copy.key).orEmpty()
            copy.content = value
            val view = CusInputLayout(copy, this)
            group.addView(view)
            // Non-editable fields are still added, only hidden, so collectInputs still reads their
            // values.
            view.visibility = if (copy.editable) View.VISIBLE else View.GONE
        }
    }

    /**
     * Reads every child of ll_add, then of ll_add_high, into a key-to-content map, so a later
     * field with the same key overwrites an earlier one. A child that is not a CusInputLayout, or
     * has a null model or content, sets the flag false and stops that loop, and generateContent
     * then drops the request. With no children the result is true and an empty map.
     */
    private fun collectInputs(): Pair<Boolean, HashMap<String, String>> {
        val map = HashMap<String, String>()
        val addLayout = findViewById<LinearLayout>(R.id.ll_add)
        val addHighLayout = findViewById<LinearLayout>(R.id.ll_add_high)
        var ok = true
        for (child in addLayout.children) {
            val input = child as? CusInputLayout
            val config = input?.mModel
            val content = input?.content
            if (config == null || content == null) { ok = false; break }
            map[config.key] = content
        }
        for (child in addHighLayout.children) {
            val input = child as? CusInputLayout
            val config = input?.mModel
            val content = input?.content
            if (config == null || content == null) { ok = false; break }
            map[config.key] = content
        }
        return ok to map
    }

    /**
     * Shows the inputs panel and hides the title list, then builds one InputConfig per server
     * config. A config whose required value equals 1 gets the required marker appended to its
     * title and its plain title as errorMessage; any other value leaves errorMessage empty.
     * tempMark becomes the key that collectInputs writes into the request.
     */
    private fun showConditionsPanel(mainId: Int, subId: Int) {
        findViewById<LinearLayout>(R.id.ll_condition).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_params).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rc_result).visibility = View.GONE
        // Without a role no fields are rendered, though the panel was already made visible.
        roleInfo ?: return
        val list = ArrayList<CusInputLayout.InputConfig>()
        val addList = ArrayList<CusInputLayout.InputConfig>()
        configList?.forEach { conf ->
            val item = CusInputLayout.InputConfig()
            val isRequired = conf.required?.toInt() == 1
            val title = conf.title + (if (isRequired) "(必填) " else "")
            item.title = title
            item.hint = conf.tip
            item.maxLength = conf.maxLength
            item.key = conf.tempMark
            item.errorMessage = if (isRequired) conf.title else ""
            list.add(item)
        }
        findViewById<LinearLayout>(R.id.ll_add).visibility = View.VISIBLE
        renderInputs(findViewById(R.id.ll_add), list)
        val editAvailable = addList.any { it.editable }
        if (editAvailable) {
            findViewById<TextView>(R.id.tv_high).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_high).visibility = View.GONE
        }
        renderInputs(findViewById(R.id.ll_add_high), addList)
    }

    /**
     * Stops at the free-usage gate first. The request is built in layers, later ones winning: the
     * role's stored conditions, then themeId, subThemeId and modelKey, then the current title for
     * body requests, then the field inputs. The stored conditions are a previous request, so for
     * example an old "themeId" entry in them is replaced here by the current code.
     */
    private fun generateContent() {
        if (!UserStore.canUseAi()) {
            Navigator.showFreeLimitReached(this)
            return
        }
        val model = roleInfo ?: return
        val req = HashMap<String, String>()
        runSafely {
            val json = roleInfo?.conditions
            if (!json.isNullOrEmpty()) {
                val map = GsonUtil.gson.fromJson(roleInfo?.conditions, HashMap::class.java) as? HashMap<String, String>
                if (map != null) req.putAll(map)
            }
        }
        req["themeId"] = themeId.toString()
        req["subThemeId"] = itemInfo?.modelId.orEmpty()
        req["modelKey"] = itemInfo?.modelKey.orEmpty()
        val isTitleRequest = themeId != FeatureType.KEY_XHS_CONTENT.code
        // Generating the body needs the title as input
        if (!isTitleRequest) {
            val titleValue = findViewById<EditText>(R.id.tv_title).text.toString()
            if (titleValue.isEmpty()) {
                showToast("请先生产标题")
                return
            }
            req["key_input_title"] = titleValue
        }
        val (canGenerate, inputs) = collectInputs()
        if (!canGenerate) return
        req.putAll(inputs)

        // The full request is stored in the role's conditions before the call, so renderInputs
        // prefills the same values next time and the saved role keeps them; this happens even if
        // the request then fails.
        val reqJson = GsonUtil.gson.toJson(req)
        model.conditions = reqJson
        if (isTitleRequest) titleConditions = reqJson else contentConditions = reqJson

        showLoading(false)
        // A null reply shows the error; an empty content only closes the loading state. A title
        // reply hides the inputs, shows the parsed list, sets stage 1 and turns submit into the
        // confirm-and-write-body button. Any other theme writes the reply into the body and
        // unlocks it.
        mViewModel.generate(req) { err, resp ->
            dismissLoading()
            if (resp == null) {
                showToast(err)
                return@generate
            }
            if (resp.content.isNullOrEmpty()) return@generate
            if (themeId == FeatureType.KEY_XHS_TITLE.code) {
                findViewById<LinearLayout>(R.id.ll_params).visibility = View.GONE
                val data = parseTitleList(resp.content)
                stage = 1
                findViewById<TextView>(R.id.tv_refresh).text = "换一批"
                findViewById<TextView>(R.id.tv_refresh).setBackgroundResource(com.just.agentweb.R.color.white)
                findViewById<TextView>(R.id.tv_refresh).setTextColor(Color.parseColor("#3D3D3D"))
                findViewById<TextView>(R.id.tv_submit).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_submit).text = "确定标题并生成正文"
                showTitleResults(data)
            } else {
                findViewById<EditText>(R.id.tv_content).setText(resp.content)
                setEditTextEnabled(findViewById(R.id.tv_content), true)
                findViewById<LinearLayout>(R.id.ll_condition)?.visibility = View.GONE
            }
            updateActionButtons()
            setAiHintVisible(true)
        }
    }

    /**
     * Splits on "\n" only, so a "\r" stays at line ends, and drops empty lines. Examples: "10)
     * Foo" loses "10", ")" and the space to give "Foo"; "3 Foo" gives "Foo" because the optional
     * non-digit takes the space; "1.5 times" gives "5 times"; ".abc" gives "abc"; "- item" stays
     * whole.
     */
    private fun parseTitleList(source: String): ArrayList<TitleItem> {
        val pattern = Pattern.compile("\\n")
        val lines = pattern.split(source)
        val out = ArrayList<String>()
        for (line in lines) {
            if (line.isEmpty()) continue
            // Only the first character is checked. A leading digit 1 to 9 drops the number, its
            // separator and spaces. Any other first character leaves the line whole, apart from
            // the "." case.
            val index = try { line.substring(0, 1).toInt() } catch (e: Exception) { -1 }
            if (line.substring(0, 1) == ".") out.add(line.substring(1))
            else if (index in 1..9) out.add(line.replaceFirst(Regex("^\\d+\\D?\\s*"), ""))
            else out.add(line)
        }
        val res = ArrayList<TitleItem>()
        for (t in out) res.add(TitleItem(false, t))
        // The first title starts selected, so submitting at stage 1 has a default choice.
        res.getOrNull(0)?.selected = true
        return res
    }

    /**
     * The adapter is created on the first call and bound to titleItems; later calls only swap the
     * list contents and refresh.
     */
    private fun showTitleResults(list: ArrayList<TitleItem>) {
        findViewById<TextView>(R.id.tv_refresh)?.visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rc_result)?.visibility = View.VISIBLE
        if (adapter == null) {
            adapter = object : SimpleBaseAdapter<TitleItem>(
                this, R.layout.item_recycle_title, titleItems,
                object : SimpleBaseAdapter.AdapterListener<TitleItem> {
                    override fun onViewCreated(holder: BaseViewHolder<TitleItem>) {
                        super.onViewCreated(holder)
                        holder.setClickListener(holder.itemView)
                    }

                    override fun onBind(holder: BaseViewHolder<TitleItem>, content: TitleItem, position: Int) {
                        holder.itemView.isSelected = content.selected
                        holder.findView<TextView>(R.id.tv_title)?.text = content.content
                    }

                    override fun onClick(holder: BaseViewHolder<TitleItem>, content: TitleItem, v: View) {
                        super.onClick(holder, content, v)
                        // Clearing every flag before setting the tapped one keeps at most one
                        // title selected, which tv_submit reads with firstOrNull.
                        titleItems.forEach { it.selected = false }
                        content.selected = true
                        stage = 1
                        adapter?.notifyDataSetChanged()
                    }
                }
            ) {}
            findViewById<RecyclerView>(R.id.rc_result).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.rc_result).adapter = adapter
        }
        titleItems.clear()
        titleItems.addAll(list)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Needs both a non-empty title and body, checked in that order; if either is empty nothing is
     * persisted, though the role object has already taken the typed title. On success it saves the
     * role through the view model, adds a history entry, updates the item info and posts the
     * item-changed event. needToast false lets onStop save without messages.
     */
    private fun saveRole(needToast: Boolean = true) {
        val role = roleInfo ?: return
        role.title = findViewById<EditText>(R.id.tv_title).text.toString()
        if (role.title.isNullOrEmpty()) {
            if (needToast) showToast("请输入标题")
            return
        }
        role.content = findViewById<EditText>(R.id.tv_content).text.toString()
        if (role.content.isNullOrEmpty()) {
            if (needToast) showToast("请输入正文")
            return
        }
        mViewModel.saveRole(role)
        val history = HistoryModel(
            UserStore.getUserIdString(),
            role.title,
            role.content
        )
        // Links the history entry to this role's id.
        history.localId = role.id.toString()
        HistoryRepository.save(history)
        itemInfo?.let {
            UserStore.updateChildItem(it)
            LiveEventBus.get(EventKeys.getItemChangedKey(), Boolean::class.java).post(true)
        }
        if (needToast) showToast("保存成功")
        DebugLog.debug(logTag, "---->保存完成")
    }

    /**
     * Lays templates out in a two-column grid once they load. The first callback opens the
     * template editor with a history entry built from the template; the second reformats the
     * current body with it.
     */
    private fun setupTemplateList() {
        findViewById<RecyclerView>(R.id.tempRecyclerView).layoutManager = GridLayoutManager(this, 2)
        AppManager.loadTemplates { list ->
            findViewById<RecyclerView>(R.id.tempRecyclerView).adapter = TemplateAdapter(
                this,
                ArrayList(list),
                { template ->
                    val history = HistoryModel(UserStore.getUserIdString(), template.title, template.content)
                    Navigator.openEditTemplate(this, EditTemplateActivity.StartParam(0, history, false))
                },
                { template ->
                    generateFromTemplate(template)
                }
            )
        }
    }

    /**
     * Sends the current body text with the template id. On success the reply replaces the body and
     * the template panel closes; on failure an error dialog is shown and the body is left as it
     * was. The empty-body and AI-limit checks happen in onClick before the panel opens.
     */
    private fun generateFromTemplate(template: TemplateModel) {
        val templateId = template.id
        val content = findViewById<EditText>(R.id.tv_content).text.toString()
        showAiCreateDialog(
            false,
            DialogContent(
                "AI正在按照您选择的模板对笔记内容进行智能排版，请不要离开当前界面，耐心等待",
                "AI智能排版",
                "100"
            )
        )
        HttpService.sendTemplateText(TemplatePayload(content, templateId.toString())) { err, resp ->
            dismissLoading()
            if (resp == null) {
                DialogUtils.showSingleButtonDialog(this, err)
                return@sendTemplateText
            }
            findViewById<EditText>(R.id.tv_content).setText(resp.content)
            findViewById<LinearLayout>(R.id.ll_template).visibility = View.GONE
        }
    }

    private fun copyText(text: String?) {
        // Null or empty text is not copied.
        if (text.isNullOrEmpty()) return
        TextHelper.copyToClipboard(this, text)
    }

    /**
     * The call sites pass 2 for a copied title and 1 for a copied body; the payload is the JSON of
     * the matching request conditions together with the copied text.
     */
    private fun reportStatistics(opId: Int, conditions: String, content: String) {
        val model = StatisticsModel(opId)
        model.content = GsonUtil.gson.toJson(StatisticsModel.AiDataModel(conditions, content))
        StatisticsHelper.reportStatistics(model)
    }

    /**
     * The copy-title and regenerate-body buttons depend on the title alone, copy-body on the body
     * alone, and the bar is hidden only when both are empty. Example: title "A" with an empty body
     * shows the title buttons and the bar but hides copy-body.
     */
    private fun updateActionButtons() {
        val isTitleEmpty = findViewById<EditText>(R.id.tv_title).text.toString().isEmpty()
        val isContentEmpty = findViewById<EditText>(R.id.tv_content).text.toString().isEmpty()
        val btnVisible = if (isTitleEmpty) View.GONE else View.VISIBLE
        val contentVisible = if (isContentEmpty) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_copy_title).visibility = btnVisible
        findViewById<LinearLayout>(R.id.ll_copy_refresh).visibility = btnVisible
        findViewById<LinearLayout>(R.id.ll_copy_content).visibility = contentVisible
        findViewById<LinearLayout>(R.id.fl_bottom_btn).visibility =
            if (isTitleEmpty && isContentEmpty) View.GONE else View.VISIBLE
    }

    private fun setAiHintVisible(visible: Boolean) {
        val hint = findViewById<View>(R.id.ai_hint_layout)
        hint?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setEditTextEnabled(editText: EditText, enabled: Boolean) {
        // A locked field keeps this activity as its click listener so a tap reaches onClick;
        // enabling removes the listener so a tap just focuses it for typing.
        if (enabled) editText.setOnClickListener(null) else editText.setOnClickListener(this)
        editText.isFocusable = enabled
        editText.isFocusableInTouchMode = enabled
    }

    /**
     * Restores the stage-0 look: submit is hidden and tv_refresh becomes the generate button,
     * whose click always asks for titles.
     */
    private fun resetSubmitButtons() {
        findViewById<TextView>(R.id.tv_submit).text = "立即生成"
        findViewById<TextView>(R.id.tv_submit).visibility = View.GONE
        findViewById<TextView>(R.id.tv_refresh).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_refresh).text = "AI生成"
        findViewById<TextView>(R.id.tv_refresh).setBackgroundResource(R.drawable.shape_ai_submit_bg)
        findViewById<TextView>(R.id.tv_refresh).setTextColor(Color.parseColor("#FF000000"))
    }

    /**
     * Restarts the title flow from the tapped locked title field and rebuilds the input panel from
     * configList.
     */
    private fun resetToTitleStage() {
        themeId = FeatureType.KEY_XHS_TITLE.code
        stage = 0
        resetSubmitButtons()
        showConditionsPanel(FeatureType.KEY_XHS_CONTENT.code, AppConfig.getSubThemeId())
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> finish()
            R.id.iv_back_tem -> findViewById<LinearLayout>(R.id.ll_template)?.visibility = View.GONE
            R.id.ll_template_content -> {
                // The template panel opens only when the trimmed body is non-empty and the AI
                // allowance is not used up.
                val editValue = findViewById<EditText>(R.id.tv_content).text.toString().trim()
                if (editValue.isEmpty()) {
                    showToast("请先生成正文")
                    return
                }
                if (!UserStore.canUseAi()) {
                    Navigator.showFreeLimitReached(this)
                    return
                }
                findViewById<LinearLayout>(R.id.ll_template)?.visibility = View.VISIBLE
            }
            R.id.ll_condition, R.id.iv_back_con -> {
                // At stage 1 going back leaves the title list for the inputs; at stages 0 and 2 it
                // closes the condition panel.
                if (stage == 1) {
                    stage = 0
                    resetSubmitButtons()
                    findViewById<LinearLayout>(R.id.ll_params).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rc_result).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.ll_condition)?.visibility = View.GONE
                }
            }
            R.id.iv_ok -> {
                // The save runs its own checks and only shows a toast when title or body is empty;
                // the screen closes either way.
                saveRole()
                finish()
            }
            R.id.tv_refresh -> {
                // Always asks for titles, both for the first batch and for another one.
                themeId = FeatureType.KEY_XHS_TITLE.code
                generateContent()
            }
            R.id.tv_submit -> {
                when (stage) {
                    0 -> generateContent()
                    1 -> {
                        // Confirming copies the chosen title into the field and unlocks it, then
                        // moves to stage 2 and switches to the body theme, so generateContent
                        // sends the title as key_input_title.
                        val selection = titleItems.firstOrNull { it.selected }
                        if (selection == null) {
                            showToast("请选择标题")
                            return
                        }
                        findViewById<EditText>(R.id.tv_title).setText(selection.content)
                        setEditTextEnabled(findViewById(R.id.tv_title), true)
                        stage = 2
                        themeId = FeatureType.KEY_XHS_CONTENT.code
                        generateContent()
                    }
                    // Asks again for the body of the confirmed title, e.g. after a failed request.
                    else -> generateContent()
                }
            }
            R.id.tv_title -> resetToTitleStage()
            R.id.ll_copy_refresh -> {
                // Regenerates the body for the current title; generateContent refuses if the title
                // field is empty.
                themeId = FeatureType.KEY_XHS_CONTENT.code
                generateContent()
            }
            R.id.ll_copy_title -> {
                val title = findViewById<EditText>(R.id.tv_title).text.toString()
                copyText(title)
                // Statistics use the conditions of the last title request, or an empty string if
                // none was made.
                reportStatistics(2, titleConditions, title)
                HistoryRepository.addEntry("", title)
            }
            R.id.ll_copy_content -> {
                val content = findViewById<EditText>(R.id.tv_content).text.toString()
                copyText(content)
                reportStatistics(1, contentConditions, content)
                HistoryRepository.addEntry("", content)
            }
            R.id.ll_check_warn -> {
                val content = findViewById<EditText>(R.id.tv_content).text.toString().trim()
                if (content.isEmpty()) {
                    showToast("请先输入内容")
                    return
                }
                val editText = findViewById<EditText>(R.id.tv_content)
                // WordChecker is given the EditText itself instead of its text.
                WordChecker.checkText(this, editText)
            }
            else -> {}
        }
    }

    override fun onStop() {
        super.onStop()
        // Saves quietly whenever the screen stops; an incomplete title or body just skips saving
        // without a toast.
        saveRole(false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * selected changes as rows are tapped and is read by the adapter; content stays fixed once
     * parsed.
     */
    class TitleItem(var selected: Boolean, val content: String)
}
