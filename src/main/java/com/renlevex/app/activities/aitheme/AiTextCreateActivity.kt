/*
 * Screen where the user picks an AI writing category, fills in the form that the category's
 * configs describe, sends it and copies the returned text. On start the category list is fetched
 * and turned into tappable chips by addItemViews. The chip matching the launch itemKey, or else
 * the first chip, is selected at once, which sets currentModel and rebuilds the ll_condition form.
 * submitRequest merges itemKey with the values read back from that form, sends them through
 * AiThemeViewModel and, on success, switches the panel to the result view. While the result is
 * shown, tv_ok copies the text and reports it together with lastReqJson, and back or iv_back_con
 * returns to the form.
 */
package com.renlevex.app.activities.aitheme

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.hjq.bar.TitleBar
import com.selladex.lib_base.widgets.AutoLinearLayout
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity
import com.renlevex.app.activities.aitheme.model.AiTextCreateModel
import com.renlevex.app.manager.StatisticsModel
import com.renlevex.app.widgets.CusInputLayout
import com.renlevex.app.widgets.CusSelectLayout
import app.manager.Navigator
import app.manager.StatisticsHelper
import app.manager.UserStore
import app.media.DialogUtils
import app.media.TextHelper
import app.network.api.ContentRepository
import java.io.Serializable
import app.common.GsonUtil
import app.logging.DebugLog

class AiTextCreateActivity : AppBaseActivity(), View.OnClickListener {
    /**
     * Assigned in initData; submitRequest uses it for the network call.
     */
    private lateinit var mViewModel: AiThemeViewModel
    /**
     * Launch argument read from KEY_DATA; its itemKey decides which category chip starts selected.
     */
    private var param: AiTextParam? = null
    /**
     * Category whose configs are rendered in the form; null until a chip is selected, and
     * submitRequest sends nothing while it is null.
     */
    private var currentModel: AiTextCreateModel? = null
    /**
     * Categories from the last fetch, in the order received; buildParentList turns each one into
     * one chip.
     */
    private val items = arrayListOf<AiTextCreateModel>()
    /**
     * JSON of the params of the most recent request, kept so that reportUsage can pair the copied
     * text with the request that produced it.
     */
    private var lastReqJson = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_ai_text_create
    }

    override fun getStatusBarColor(): Int {
        return R.color.white
    }

    override fun initData() {
        super.initData()
        mViewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application)).get(
            AiThemeViewModel::class.java
        )
        // as? yields null for a missing or wrong-typed extra instead of throwing.
        param = intent.getSerializableExtra("KEY_DATA") as? AiTextParam
        if (param == null) {
            showToast("参数错误")
            finish()
        }
    }

    override fun initView() {
        checkLogin()
        findViewById<TitleBar>(R.id.titleBar).setTitle("智能创作")
        loadAiTexts()

        findViewById<TextView>(R.id.tv_ok).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_refresh).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back_con).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Returns to the form: hides the result and restores the submit label, and the input
            // views keep what was typed.
            R.id.iv_back_con -> {
                findViewById<LinearLayout>(R.id.ll_result).visibility = View.GONE
                findViewById<TextView>(R.id.tv_ok).text = "立即生成"
            }

            // Re-sends the current form and replaces the shown result in place.
            R.id.tv_refresh -> {
                submitRequest()
            }

            // tv_ok has two roles, decided by the result panel: while the panel is shown the tap
            // copies and reports the text, otherwise it submits. isShown also requires every
            // ancestor to be visible.
            R.id.tv_ok -> {
                if (findViewById<LinearLayout>(R.id.ll_result).isShown) {
                    val result = findViewById<TextView>(R.id.tv_result).text.toString().trim()
                    TextHelper.copyToClipboard(this, result)
                    reportUsage(result)
                } else {
                    submitRequest()
                }
            }

            else -> {}
        }
    }

    /**
     * While the result panel is shown, this hides it and returns true, so back first leads to the
     * form; otherwise the base result applies.
     */
    override fun interceptBack(): Boolean {
        val llResult = findViewById<LinearLayout>(R.id.ll_result)
        if (llResult?.isShown == true) {
            findViewById<LinearLayout>(R.id.ll_result).visibility = View.GONE
            findViewById<TextView>(R.id.tv_ok).text = "立即生成"
            return true
        }
        return super.interceptBack()
    }

    private fun loadAiTexts() {
        // Redraws the quota hint without waiting for the network.
        refreshHint()
        // Old categories are cleared before the fetch, so the callback sees only this fetch's
        // data; with a null list the chip row is rebuilt empty.
        items.clear()

        showLoading()
        ContentRepository.fetchAiTexts { data ->
            dismissLoading()
            data?.let { list ->
                items.addAll(list)
            }
            buildParentList()
        }
    }

    /**
     * Maps each category to a SelectableItem keyed by itemKey. If no item matches the launch
     * itemKey, the first one is chosen. With an empty list none is chosen, and currentModel stays
     * as it was.
     */
    private fun buildParentList() {
        val parentLayout = findViewById<AutoLinearLayout>(R.id.ll_parent) ?: return
        val options = arrayListOf<SelectableItem>()
        items.forEach {
            options.add(SelectableItem(it.itemKey, it.title, it))
        }
        val first = options.find { it.id == param?.itemKey }
        // The lambda runs at once for the initial chip, inside addItemViews, and again on every
        // tap. It marks only the tapped chip as selected and rebuilds the form.
        addItemViews(options, first ?: options.firstOrNull(), parentLayout) { tappedView, option ->
            val parent = option.data as? AiTextCreateModel
            if (parent != null) {
                tappedView.isSelected = true
                currentModel = parent
                parentLayout.children.forEach { view ->
                    view.isSelected = tappedView == view
                }
                buildConditionViews()
            }
        }
    }

    /**
     * Reads the form back in child order: each input adds key to content, and each select adds its
     * pair when it has one, so a later entry with the same key replaces an earlier one. The first
     * input lacking a config or content stops the walk and returns false with what was gathered so
     * far.
     */
    private fun collectParams(): Pair<Boolean, HashMap<String, String>> {
        val map = hashMapOf<String, String>()
        val vConditions = findViewById<LinearLayout>(R.id.ll_condition)
        vConditions.children.forEach { view ->
            if (view is CusInputLayout) {
                val config = view.mModel
                val content = view.content
                if (config != null && content != null) {
                    map[config.key] = content
                } else {
                    return Pair(false, map)
                }
            } else if (view is CusSelectLayout) {
                view.getValue()?.let {
                    map[it.first] = it.second
                }
            }
        }
        return Pair(true, map)
    }

    /**
     * Rebuilds the form from scratch for the current category. A config with no selectItems
     * becomes a text input; any other config becomes a select view. When there are no configs, the
     * previous form stays in place and only a toast is shown.
     */
    private fun buildConditionViews() {
        val model = currentModel ?: return
        val configs = model.configs
        if (configs.isNullOrEmpty()) {
            showToast("获取配置错误,重启后重试")
            return
        }
        val vConditions = findViewById<LinearLayout>(R.id.ll_condition)
        vConditions.removeAllViews()
        configs.forEach { config ->
            val selectItems = config.selectItems
            if (selectItems.isNullOrEmpty()) {
                val inputConfig = CusInputLayout.InputConfig()
                inputConfig.title = config.title
                inputConfig.key = config.input_key
                inputConfig.hint = config.input_hint
                // A field that may be left empty is not required.
                inputConfig.isRequired = !config.canEmpty
                inputConfig.maxLength = config.len
                inputConfig.minHeight = resources.getDimensionPixelSize(R.dimen.dp_75)
                vConditions.addView(CusInputLayout(inputConfig, this))
            } else {
                val view = CusSelectLayout(config, this)
                vConditions.addView(view)
            }
        }
    }

    /**
     * Checks, in order, the AI quota, a selected category and a complete form. Any failure returns
     * before the loading indicator shows, so there is nothing to dismiss.
     */
    private fun submitRequest() {
        if (!UserStore.canUseAi()) {
            Navigator.showFreeLimitReached(this)
            return
        }
        val params = hashMapOf<String, String>()
        val model = currentModel
        if (model == null) {
            showToast("缺少参数key")
            return
        } else {
            // itemKey goes in first; putAll below lets a form field with the same key replace it.
            params["itemKey"] = model.itemKey
        }
        val (ok, map) = collectParams()
        if (!ok) {
            return
        }
        params.putAll(map)
        DebugLog.debug(logTag, "参数---->paramsMap=$params")
        showLoading(false)
        // Serialized before the call, so reportUsage later has the exact request behind the shown
        // text.
        lastReqJson = GsonUtil.gson.toJson(params)
        mViewModel.searchAi(params){ error, data ->
            dismissLoading()
            // A null data means failure, and the error text goes into a dialog. On success the
            // hint is redrawn and the result panel opens with the returned content.
            if (data == null) {
                DialogUtils.showSingleButtonDialog(this, error)
            } else {
                refreshHint()
                showResult(data.content)
            }
        }
    }

    /**
     * Switches the shared result panel to plain-text mode by hiding the list and showing
     * tv_result. It then relabels tv_ok so that the next tap copies.
     */
    private fun showResult(result: String?) {
        findViewById<LinearLayout>(R.id.ll_result).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_result_title).text = "创作内容"
        findViewById<RecyclerView>(R.id.rc_result).visibility = View.GONE
        findViewById<TextView>(R.id.tv_result).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_result).text = result
        findViewById<TextView>(R.id.tv_ok).text = "复制并使用"
    }

    /**
     * Wraps the request JSON and the copied text in one AiDataModel, serializes it into the
     * StatisticsModel's content and passes the model to StatisticsHelper.
     */
    private fun reportUsage(content: String) {
        val statisticsModel =
            StatisticsModel(3).apply {
                this.content = GsonUtil.gson.toJson(
                    StatisticsModel.AiDataModel(lastReqJson, content)
                )
            }
        StatisticsHelper.reportStatistics(statisticsModel)
    }

    /**
     * Replaces the children of parent with one chip per item, each tagged with its item.
     * SelectableItem is not a data class, so selectedItem == item compares identity, and
     * selectedItem must be an instance taken from items. The matching chip fires itemClick during
     * the build, before the later chips exist.
     */
    fun addItemViews(
        items: ArrayList<SelectableItem>,
        selectedItem: SelectableItem?,
        parent: LinearLayout,
        itemClick: (TextView, SelectableItem) -> Unit
    ) {
        parent.removeAllViews()
        val inflater = layoutInflater
        items.forEach { item ->
            val tv = inflater.inflate(R.layout.item_text_select, parent, false) as TextView
            tv.tag = item
            tv.text = item.title
            val param = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = resources.getDimensionPixelSize(R.dimen.dp_5)
                rightMargin = resources.getDimensionPixelSize(R.dimen.dp_5)
                topMargin = resources.getDimensionPixelSize(R.dimen.dp_1)
                gravity = Gravity.CENTER
            }
            parent.addView(tv, param)
            if (selectedItem == item) {
                tv.isSelected = true
                itemClick.invoke(tv, item)
            } else {
                tv.isSelected = false
            }
            tv.setOnClickListener {
                itemClick.invoke(tv, item)
            }
        }
    }

    /**
     * Holder for one chip: id is matched against the launch itemKey, title is the chip text and
     * data carries the category.
     */
    class SelectableItem(val id: String, val title: String, val data: Any?) {
    }

    /**
     * VIP users see no hint. Other users get the remaining-use text followed by a suffix that is
     * colored and opens the VIP screen when tapped.
     */
    private fun refreshHint() {
        if (UserStore.isVip()) {
            findViewById<TextView>(R.id.tv_hint).visibility = View.GONE
            return
        }
        findViewById<TextView>(R.id.tv_hint).visibility = View.VISIBLE
        val tv = findViewById<TextView>(R.id.tv_hint)
        tv?.apply {
            val remainingText = TextHelper.getRemainingText() + "，"
            val ssb = SpannableStringBuilder(remainingText + "升级会员随心用 >")
            // Example: with a 6-character remainingText, both spans run from index 6 to 15, the
            // end of the string.
            val subStartIndex = remainingText.length
            // 9 = length of the clickable "升级会员随心用 >" suffix
            val end = remainingText.length + 9
            ssb.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        Navigator.openVip(this@AiTextCreateActivity)
                    }
                },
                subStartIndex,
                end,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            ssb.setSpan(
                ForegroundColorSpan(Color.parseColor("#EB3F4A")),
                subStartIndex, end,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            text = ssb
            // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Serializable so that it can travel as an Intent extra.
     */
    class AiTextParam(val itemKey: String) : Serializable {
    }

    companion object {
        /**
         * Stores the param under KEY_DATA, the key that initData reads back.
         */
        fun start(mContext: Context, param: AiTextParam) {
            val intent = Intent(mContext, AiTextCreateActivity::class.java)
            intent.putExtra("KEY_DATA", param)
            mContext.startActivity(intent)
        }
    }
}
