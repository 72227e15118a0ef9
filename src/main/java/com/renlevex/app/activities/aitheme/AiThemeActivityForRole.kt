/*
 * Drives a screen that asks an AI backend for social-post titles or body text: the user picks a
 * parent theme, may pick a child item, fills condition inputs, then requests generation. The
 * ThemeParam passed to launch sets titleMode, which decides labels, the category source, the
 * themeId sent and whether results appear as a selectable list or as plain text. The parent
 * options start with two local entries and are followed by fetched ones. Choosing a local entry
 * builds inputs from ThemeCatalog, while any other parent loads child items and then the configs
 * for each child. The ok button generates, or, once results are visible, copies the chosen result,
 * records history and reports statistics.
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
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.FeatureType
import core.host.app.data.ThemeCatalog
import app.manager.HistoryRepository
import app.manager.Navigator
import app.manager.StatisticsHelper
import app.manager.UserStore
import app.media.TextHelper
import app.network.api.ContentRepository
import com.hjq.bar.TitleBar
import com.selladex.lib_base.widgets.AutoLinearLayout
import com.selladex.lib_base.widgets.recycler.BaseViewHolder
import com.selladex.lib_base.widgets.recycler.SimpleBaseAdapter
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity
import com.renlevex.app.activities.main.model.ItemInfoModel
import com.renlevex.app.activities.main.model.ItemParentModel
import com.renlevex.app.manager.StatisticsModel
import com.renlevex.app.widgets.CusInputLayout
import java.io.Serializable
import app.common.GsonUtil
import app.logging.DebugLog

/**
 * 小红书爆款标题/正文 AI 生成页。
 */
class AiThemeActivityForRole : AppBaseActivity(), View.OnClickListener {

    /**
     * Created in initData and used only by requestGeneration.
     */
    private lateinit var viewModel: AiThemeViewModel
    /**
     * Null when the extra is missing or has another type; isTitleMode then reads it as body mode.
     */
    private var param: ThemeParam? = null
    /**
     * Pairs the model with its chip view so the next choice can clear that chip's selected state.
     */
    private var selectedParent: Pair<ItemParentModel, View>? = null
    /**
     * Reset to null each time child items are reloaded, so a child from an earlier parent is never
     * sent.
     */
    private var selectedChild: Pair<ItemInfoModel, View>? = null
    /**
     * Rebuilt by loadThemeTypes: the two local entries first, then whatever the fetch returns.
     */
    private val parentModels = ArrayList<ItemParentModel>()
    /**
     * Built on the first title result and reused afterwards; it reads from resultItems.
     */
    private var resultAdapter: SimpleBaseAdapter<TitleItem>? = null
    /**
     * JSON of the last request parameters. It is set just before each request, so it holds them
     * even when that request fails. It stays empty until the first generation and is sent with
     * every copy report.
     */
    private var lastReqJson = ""
    /**
     * The single list instance the adapter reads; showResultList clears and refills it instead of
     * replacing it.
     */
    private val resultItems = ArrayList<TitleItem>()

    companion object {
        // The param goes in under "KEY_DATA", the same key initData reads back.
        fun launch(mContext: Context, param: ThemeParam) {
            val intent = Intent(mContext, AiThemeActivityForRole::class.java)
            intent.putExtra("KEY_DATA", param)
            mContext.startActivity(intent)
        }
    }

    /**
     * Serializable so it can travel as an intent extra.
     */
    class ThemeParam constructor(val titleMode: Boolean) : Serializable

    /**
     * data carries the source model; the chip callbacks cast it back to ItemParentModel or
     * ItemInfoModel.
     */
    class OptionItem(id: String, val title: String, val data: Any?)

    /**
     * selected is mutable; parseResultLines and the list click handler leave at most one item
     * selected.
     */
    class TitleItem(
        var selected: Boolean,
        val content: String
    )

    override fun getStatusBarColor(): Int = R.color.white

    override fun getLayoutId(): Int
        = R.layout.activity_xhs_theme

    override fun initData() {
        super.initData()
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))
            .get(AiThemeViewModel::class.java)
        // The safe cast turns a missing or mistyped extra into null rather than throwing.
        param = intent.getSerializableExtra("KEY_DATA") as? ThemeParam
        if (param == null) {
            showToast("参数错误")
            finish()
        }
    }

    /**
     * 免费用户展示剩余次数提示并可跳转会员页；VIP 隐藏。
     */
    private fun showUpgradeHint() {
        if (UserStore.isVip()) {
            findViewById<TextView>(R.id.tv_hint).visibility = View.GONE
            return
        }
        findViewById<TextView>(R.id.tv_hint).visibility = View.VISIBLE
        val tvHint = findViewById<TextView>(R.id.tv_hint)
        if (tvHint != null) {
            // The clickable part starts right after the prefix. For an 8-character prefix, the
            // span runs from index 8 to 8 plus the suffix length.
            val prefix = TextHelper.formatRemainingText() + "，"
            val full = prefix + "升级会员随心用 >"
            val builder = SpannableStringBuilder(full)
            val start = prefix.length
            val end = start + "升级会员随心用 >".length
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    Navigator.openVip(this@AiThemeActivityForRole)
                }
            }, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            builder.setSpan(
                ForegroundColorSpan(Color.parseColor("#EB3F4A")),
                start, end,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            tvHint.text = builder
            // Without LinkMovementMethod the ClickableSpan would not receive taps.
            tvHint.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    override fun initView() {
        checkLogin()

        findViewById<TitleBar>(R.id.titleBar).setTitle(if (isTitleMode()) "小红书标题" else "小红书正文")

        loadThemeTypes()

        findViewById<TextView>(R.id.tv_ok).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_refresh).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back_con).setOnClickListener(this)
    }

    /**
     * The local entries are added before the fetch, so they always come first and remain even if
     * the fetch returns nothing.
     */
    private fun loadThemeTypes() {
        showUpgradeHint()
        parentModels.clear()
        val imitateModel = ItemParentModel()
        imitateModel.id = ThemeCatalog.imitateThemeId()
        imitateModel.title = "爆款仿写"
        imitateModel.type = ThemeCatalog.themeType()
        parentModels.add(imitateModel)

        val optimizeModel = ItemParentModel()
        optimizeModel.id = ThemeCatalog.optimizeThemeId()
        optimizeModel.title = if (isTitleMode()) "标题优化" else "正文优化"
        optimizeModel.type = ThemeCatalog.themeType()
        parentModels.add(optimizeModel)

        showLoadingDialog()
        // A null list leaves only the two local entries, and renderParentList still runs so they
        // are shown.
        ContentRepository.fetchParentItems { list ->
            dismissLoadingDelay()
            if (list != null) {
                parentModels.addAll(list)
            }
            renderParentList()
        }
    }

    /**
     * Identifies the two locally added parents by comparing ids with ThemeCatalog.
     */
    private fun isSubThemeParent(model: ItemParentModel?): Boolean {
        return model?.id == ThemeCatalog.imitateThemeId() || model?.id == ThemeCatalog.optimizeThemeId()
    }

    private fun isTitleMode(): Boolean = param?.titleMode == true

    /**
     * Returns a success flag with a map from each input's key to its content. An empty container
     * gives true and an empty map.
     */
    private fun collectConditionParams(): Pair<Boolean, HashMap<String, String>> {
        val params = HashMap<String, String>()
        val container = findViewById<LinearLayout>(R.id.ll_condition)
        container.children.forEach { child ->
            val cusInputLayout = child as? CusInputLayout
            val mModel = cusInputLayout?.mModel
            val content = cusInputLayout?.content
            if (mModel != null && content != null) {
                params[mModel.key] = content
            } else {
                // A non-local return out of the inline forEach. The first child that is not a
                // CusInputLayout, or that has a null model or content, ends collection with false
                // and a partial map.
                return false to params
            }
        }
        return true to params
    }

    /**
     * 为每个选项生成一个标签视图，默认选中并回调第一个。
     */
    private fun bindOptions(
        list: ArrayList<OptionItem>,
        layout: LinearLayout,
        onClick: (TextView, OptionItem) -> Unit
    ) {
        layout.removeAllViews()
        val inflater = this.layoutInflater
        var first = true
        for (item in list) {
            val view = inflater.inflate(R.layout.item_chip, layout, false) as TextView
            view.tag = item
            view.text = item.title
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = resources.getDimensionPixelSize(R.dimen.chip_margin_horizontal)
                rightMargin = resources.getDimensionPixelSize(R.dimen.chip_margin_horizontal)
                topMargin = resources.getDimensionPixelSize(R.dimen.chip_margin_top)
                gravity = Gravity.CENTER
            }
            layout.addView(view, params)
            // The first chip is selected and its callback runs at once, so showing a list also
            // loads the first entry's data; an empty list triggers nothing.
            if (first) {
                view.isSelected = true
                onClick(view, item)
                first = false
            }
            // Later taps, including taps on the first chip, go through the same callback.
            view.setOnClickListener { onClick(view, item) }
        }
    }

    private fun renderParentList() {
        val container = findViewById<AutoLinearLayout>(R.id.ll_parent) ?: return
        // Each option keeps its ItemParentModel in data for the callback.
        val models = parentModels.mapTo(ArrayList()) { OptionItem(it.id, it.title, it) }
        bindOptions(models, container) { view, item ->
            selectedParent?.second?.isSelected = false
            val model = item.data as? ItemParentModel
            if (model != null) {
                view.isSelected = true
                selectedParent = Pair(model, view)
                // Local parents go straight to inputs. Fetched parents load children first, and
                // the first child's callback then calls refreshConditions.
                if (isSubThemeParent(model)) {
                    refreshConditions()
                } else {
                    loadChildItems()
                }
            }
        }
    }

    private fun loadChildItems() {
        // Shows the child row again, since refreshConditions hides it for local parents.
        findViewById<TextView>(R.id.tv_child_title)?.visibility = View.VISIBLE
        findViewById<AutoLinearLayout>(R.id.ll_child)?.visibility = View.VISIBLE
        val parentModel = selectedParent?.first ?: return
        showLoadingDialog()
        ContentRepository.fetchItemInfos(parentModel.id, parentModel.type.toString()) { infos ->
            dismissLoadingDelay()
            findViewById<AutoLinearLayout>(R.id.ll_child).removeAllViews()
            // Cleared before rebinding; if the new list is empty, no child stays selected and
            // refreshConditions is not called.
            selectedChild = null
            val options = arrayListOf<OptionItem>()
            infos?.forEach {
                options.add(OptionItem(it.id, it.title, it))
            }
            bindOptions(options, findViewById<AutoLinearLayout>(R.id.ll_child)) { view, item ->
                selectedChild?.second?.isSelected = false
                val model = item.data as? ItemInfoModel
                if (model != null) {
                    view.isSelected = true
                    selectedChild = Pair(model, view)
                    refreshConditions()
                }
            }
        }
    }

    /**
     * Two paths: local parents read conditions from ThemeCatalog, and other parents fetch configs
     * for the selected child.
     */
    private fun refreshConditions() {
        val parentModel = selectedParent?.first
        if (isSubThemeParent(parentModel)) {
            findViewById<TextView>(R.id.tv_child_title)?.visibility = View.GONE
            findViewById<AutoLinearLayout>(R.id.ll_child)?.visibility = View.GONE
            val conditions = arrayListOf<CusInputLayout.InputConfig>()
            val categories = if (isTitleMode()) ThemeCatalog.titleCategories() else ThemeCatalog.bodyCategories()
            // Matches a category by comparing its id as a string with the parent id. With no
            // match, the list stays empty and all inputs are cleared.
            val category = categories.firstOrNull { it.id.toString() == selectedParent?.first?.id }
            category?.conditions?.let { conditions.addAll(it) }
            renderConditions(findViewById(R.id.ll_condition), conditions)
            return
        }

        // A non-local parent with no selected child leaves the inputs as they are.
        val childModel = selectedChild?.first ?: return
        showLoadingDialog()
        ContentRepository.fetchItemConfigs(childModel.id, isTitleMode()) { configs ->
            dismissLoadingDelay()
            // On a null config list, a toast is shown and the current inputs are kept.
            if (configs == null) {
                showToast("获取配置错误,重启后重试")
                return@fetchItemConfigs
            }
            val formConfigs = arrayListOf<CusInputLayout.InputConfig>()
            configs.forEach { cfg ->
                formConfigs.add(CusInputLayout.InputConfig().apply {
                    // Only required == 1 counts as required. It appends the required marker to the
                    // title and sets errorMessage to the plain title; otherwise errorMessage is
                    // empty.
                    val require = cfg.required == 1
                    title = cfg.title + if (require) "(必填) " else ""
                    hint = cfg.tip
                    maxLength = cfg.maxLength
                    // tempMark becomes the key that collectConditionParams uses as the request
                    // parameter name.
                    key = cfg.tempMark
                    errorMessage = if (require) cfg.title else ""
                })
            }
            renderConditions(findViewById(R.id.ll_condition), formConfigs)
        }
    }

    /**
     * A null list still shows the group, now empty.
     */
    private fun renderConditions(group: ViewGroup, list: ArrayList<CusInputLayout.InputConfig>?) {
        group.visibility = View.VISIBLE
        group.removeAllViews()
        list?.forEach {
            group.addView(CusInputLayout(it, this))
        }
    }

    private fun requestGeneration() {
        // The usage gate runs first, so a blocked user never reaches input checks or loading.
        if (!UserStore.canUseAi()) {
            Navigator.showFreeLimitReached(this)
            return
        }
        val paramsMap = hashMapOf<String, String>()
        paramsMap["themeId"] = if (isTitleMode()) FeatureType.KEY_XHS_TITLE.code.toString() else FeatureType.KEY_XHS_CONTENT.code.toString()
        val parentModel = selectedParent?.first
        if (isSubThemeParent(parentModel)) {
            // Each local parent maps to a fixed subThemeId per mode; the else branch only covers
            // ids outside those two.
            paramsMap["subThemeId"] = when (parentModel?.id) {
                ThemeCatalog.imitateThemeId() -> if (isTitleMode()) "17" else "129"
                ThemeCatalog.optimizeThemeId() -> if (isTitleMode()) "18" else "132"
                else -> ""
            }
        } else {
            // Both values fall back to empty strings when no child is selected.
            paramsMap["subThemeId"] = selectedChild?.first?.modelId ?: ""
            paramsMap["modelKey"] = selectedChild?.first?.modelKey.orEmpty()
        }

        val paramsResult = collectConditionParams()
        // Invalid inputs abort silently, before any loading is shown or any request is sent.
        if (!paramsResult.first) {
            return
        }
        // Condition entries are added last, so a condition key equal to themeId, subThemeId or
        // modelKey overwrites that value.
        paramsMap.putAll(paramsResult.second)

        DebugLog.debug(logTag, "参数---->paramsMap=$paramsMap")

        showLoading(false)

        lastReqJson = GsonUtil.gson.toJson(paramsMap)
        viewModel.generate(paramsMap) { error, content ->
            dismissLoading()
            // A null content is treated as failure, and the error text is shown as a toast.
            if (content == null) {
                showToast(error)
            } else {
                // Refreshed after a success because the remaining-use text may have changed.
                showUpgradeHint()
                if (isTitleMode()) {
                    val list = parseResultLines(content.content)
                    // The refresh label changes only once title results arrive.
                    findViewById<TextView>(R.id.tv_refresh).text = "换一批"
                    showResultList(list)
                } else {
                    showResultText(content.content)
                }
            }
        }
    }

    /**
     * 按换行拆分结果为列表并去掉行首序号，默认选中首条。
     */
    private fun parseResultLines(text: String): ArrayList<TitleItem> {
        // Splits on "\n" only. The filter drops empty lines but keeps lines made only of spaces.
        val lines = text.split(Regex("\\n"))
            .filter { it.isNotEmpty() }
            .map {
                // substring(0, 1) is safe because empty lines were filtered out above. A line
                // starting "." loses one character. A line starting 1–9 loses its number, one
                // separator and spaces, e.g. "3、标题" and "12. 标题" become "标题". A leading "0" is
                // kept because toIntOrNull gives 0, outside 1..9.
                val firstChar = it.substring(0, 1)
                val leadingDigit = firstChar.toIntOrNull() ?: -1
                when {
                    firstChar == "." -> it.substring(1)
                    leadingDigit in 1..9 -> it.replaceFirst(Regex("^\\d+\\D?\\s*"), "")
                    else -> it
                }
            }
        // Pre-selects the first title so the copy button has a target; empty text gives an empty
        // list.
        return lines.mapTo(ArrayList<TitleItem>()) { TitleItem(false, it) }.also {
            it.getOrNull(0)?.selected = true
        }
    }

    private fun showResultList(list: ArrayList<TitleItem>) {
        findViewById<LinearLayout>(R.id.ll_result).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_result_title).text = "请选择标题"
        findViewById<RecyclerView>(R.id.rc_result).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_result).visibility = View.GONE
        findViewById<TextView>(R.id.tv_ok).text = "复制"
        if (resultAdapter == null) {
            resultAdapter = object :
                SimpleBaseAdapter<TitleItem>(this, R.layout.item_xhs_title, resultItems, object : SimpleBaseAdapter.AdapterListener<TitleItem> {
                    override fun onViewCreated(holder: BaseViewHolder<TitleItem>) {
                        super.onViewCreated(holder)
                        // Makes the whole row clickable so a tap reaches onClick.
                        holder.setClickListener(holder.itemView)
                    }

                    override fun onBind(holder: BaseViewHolder<TitleItem>, item: TitleItem, pos: Int) {
                        holder.itemView.isSelected = item.selected
                        holder.findView<TextView>(R.id.tv_title)?.text = item.content
                    }

                    override fun onClick(holder: BaseViewHolder<TitleItem>, item: TitleItem, view: View) {
                        super.onClick(holder, item, view)
                        // Single selection: clears every item, marks the tapped one, then redraws
                        // all rows.
                        resultItems.forEach { it.selected = false }
                        item.selected = true
                        resultAdapter?.notifyDataSetChanged()
                    }
                }) {}
            findViewById<RecyclerView>(R.id.rc_result).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.rc_result).adapter = resultAdapter
        }
        // Refills the shared list the adapter reads, then notifies it.
        resultItems.clear()
        resultItems.addAll(list)
        resultAdapter?.notifyDataSetChanged()
    }

    private fun showResultText(text: String) {
        findViewById<LinearLayout>(R.id.ll_result).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_result_title).text = if (isTitleMode()) "请选择标题" else "小红书正文"
        findViewById<RecyclerView>(R.id.rc_result).visibility = View.GONE
        findViewById<TextView>(R.id.tv_result).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_result).text = text
        findViewById<TextView>(R.id.tv_ok).text = "复制"
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_ok -> {
                val resultLayout = findViewById<LinearLayout>(R.id.ll_result)
                // isShown needs the view and all its ancestors visible. So ll_result's visibility
                // decides whether ok copies or generates.
                if (resultLayout.isShown) {
                    if (isTitleMode()) {
                        // 复制列表中当前选中的标题
                        val selectedItem = resultItems.firstOrNull { it.selected } ?: return
                        TextHelper.copyToClipboard(this, selectedItem.content)

                        reportStatistics(selectedItem.content)
                        HistoryRepository.addEntry("", selectedItem.content)
                    } else {
                        // Copies the shown body text trimmed of surrounding whitespace.
                        val text = findViewById<TextView>(R.id.tv_result).text.toString().trim()
                        TextHelper.copyToClipboard(this, text)

                        reportStatistics(text)
                        HistoryRepository.addEntry("", text)
                    }
                } else {
                    requestGeneration()
                }
            }
            // Refresh always sends a new request with the current inputs, even while results are
            // shown.
            R.id.tv_refresh -> requestGeneration()
            R.id.iv_back_con -> {
                // Hiding the results makes the next ok tap generate again instead of copying.
                findViewById<LinearLayout>(R.id.ll_result).visibility = View.GONE
                findViewById<TextView>(R.id.tv_ok).text = "立即生成"
            }
        }
    }
    private fun reportStatistics(content: String) {
        // Title mode reports type 2 and body mode reports type 1.
        val type = if (isTitleMode()) 2 else 1
        val statisticsModel = StatisticsModel(type)
        // The report content is JSON pairing lastReqJson with the copied text.
        statisticsModel.content = GsonUtil.gson.toJson(StatisticsModel.AiDataModel(lastReqJson, content))
        StatisticsHelper.reportStatistics(statisticsModel)
    }
}
