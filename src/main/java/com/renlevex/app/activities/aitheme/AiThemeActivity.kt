/*
 * Shows an AI text-generation form for one theme and sends the filled-in values to a view model.
 * The theme comes in as a serializable ThemeParam. refreshSections picks which fixed fields,
 * sub-theme tags and saved draft to show for that theme. rebuildInputs then fills the two dynamic
 * input groups (normal and advanced) from the selected sub-theme's field list. selectedItem is the
 * shared state: showTips and onTipClicked write it, and buildFieldLists, rebuildInputs and submit
 * read it. submit checks the fixed fields for the current theme, merges them with collectInputs'
 * dynamic values, calls the view model and shows the returned text, which can be copied to the
 * clipboard.
 */
package com.renlevex.app.activities.aitheme

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.hjq.bar.TitleBar
import com.selladex.lib_base.widgets.AutoLinearLayout
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity
import com.renlevex.app.widgets.CusInputLayout
import lib.app.core.theme.ThemeKey
import lib.app.core.theme.data.ThemeItem
import lib.app.core.theme.data.ThemeRepository
import lib.app.core.user.UserSession
import lib.app.core.user.login.LoginNavigator
import lib.base.net.api.ai.theme.model.ThemeRequest
import lib.base.utils.json.JsonHelper
import lib.base.utils.log.AppLog
import java.io.Serializable
import kotlin.math.min

class AiThemeActivity : AppBaseActivity(), View.OnClickListener {
    private lateinit var mViewModel: AiThemeViewModel
    /**
     * Read from the launch intent in initData; if it is missing the activity shows a toast and
     * finishes, and the later lookups fall back to -1 or null for the id.
     */
    private var themeParam: ThemeParam? = null
    /**
     * Sub-theme tag currently marked as selected. It stays null when the theme has no sub-theme
     * list, and then submit rejects the write and XHS themes with a toast.
     */
    private var selectedItem: ThemeItem? = null
    /**
     * Upper bound applied to the requested length in write mode; larger counts are clamped, not
     * rejected.
     */
    private val maxLength = 400

    companion object Launcher{
        /**
         * The extra key must match the one initData reads, and ThemeParam must stay Serializable
         * for putExtra and getSerializableExtra to carry it.
         */
        fun start(mContext: Context, param: ThemeParam) {
            val intent = Intent(mContext, AiThemeActivity::class.java)
            intent.putExtra("KEY_DATA", param)
            mContext.startActivity(intent)
        }
    }

    class ThemeParam(
        val themeId: Int,
        val themeTitle: String
    ) : Serializable

    override fun getStatusBarColor(): Int {
        return com.just.agentweb.R.color.white
    }

    override fun initData() {
        super.initData()
        mViewModel =
            ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application)).get(
                AiThemeViewModel::class.java
            )
        // A safe cast, so a missing extra or one of another type both give null and take the
        // finish path below.
        themeParam = intent.getSerializableExtra("KEY_DATA") as? ThemeParam
        if (themeParam == null) {
            showToast("参数错误")
            finish()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_aitheme
    }

    override fun initView() {
        initStatusBar()
        var titleBar = findViewById<TitleBar>(R.id.titleBar)
        // Falls back to a generic title when no param was received.
        titleBar.H(themeParam?.themeTitle ?: "通用")

        refreshSections()
        findViewById<TextView>(R.id.tv_high)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_ok)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_result_copy)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_high -> {
                // Only toggles the advanced group. rebuildInputs always hides it and shows this
                // toggle only when there are advanced fields.
                findViewById<LinearLayout>(R.id.ll_add_high)
                    .visibility = if (findViewById<LinearLayout>(R.id.ll_add_high)
                        .visibility == View.VISIBLE
                ) View.GONE else View.VISIBLE

            }

            R.id.tv_ok -> {
                submit()
            }

            R.id.tv_result_copy -> {
                copyToClipboard(findViewById<TextView>(R.id.tv_result).text.trim().toString())
            }
        }
    }

    /**
     * Returns the trimmed text. When it is empty, the field also gets focus so the caller's toast
     * points at it, and "" tells the caller to stop.
     */
    private fun readText(etXhsTitle: EditText): String {
        val value = etXhsTitle.text.trim().toString()
        if (value.isEmpty()) {
            etXhsTitle.requestFocus()
            return ""
        }
        return value
    }

    private fun copyToClipboard(value: String) {
        // Nothing is copied and no toast is shown for blank results.
        if (value.isEmpty()) return

        val clip = ClipData.newPlainText("aiContent", value)
        val manager = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

        // When the clipboard service is unavailable the copy is skipped, but the completion toast
        // still appears.
        if (manager != null) {
            manager.setPrimaryClip(clip)
        }
        showToast("复制完成")
    }

    // ==================== 输入控件构建 ====================
    private fun collectInputs(): Pair<Boolean, HashMap<String, String>> {
        // Values are keyed by each field model's key. The advanced group is read after the normal
        // group, so a repeated key in the advanced group overwrites the normal value.
        val params = hashMapOf<String, String>()
        var isAllInput = true

        var llAdd = findViewById<LinearLayout>(R.id.ll_add)
        // A child that is not a CusInputLayout, has no model, or returns null content marks the
        // form incomplete. return@run leaves only this loop, so the advanced group is still read
        // afterward.
        run{
            llAdd.children.forEach {
                val input = it as? CusInputLayout
                val model = input?.mModel
                val content = input?.getContent()
                if (model != null && content != null) {
                    params[model.key] = content
                } else {
                    isAllInput = false
                    return@run
                }
            }
        }

        llAdd = findViewById(R.id.ll_add_high)
        llAdd.children.forEach {
            val input = it as? CusInputLayout
            val model = input?.mModel
            val content = input?.getContent()
            if (model != null && content != null) {
                params[model.key] = content
            } else {
                // A gap in the advanced group returns at once with the values collected so far and
                // false.
                return@collectInputs Pair(false, params)
            }
        }

        return Pair(isAllInput, params)
    }

    /**
     * Returns the normal and advanced field lists for the theme. It returns null only when there
     * is no param, and empty lists for themes not listed below. For XHS themes it also toggles the
     * fixed input block, which is shown only when the selected sub-theme has no inputs of its own.
     */
    private fun buildFieldLists(param: ThemeParam?): Pair<ArrayList<CusInputLayout.InputField>, ArrayList<CusInputLayout.InputField>>? {
        if (param == null) return null

        val normal = ArrayList<CusInputLayout.InputField>()
        val high = ArrayList<CusInputLayout.InputField>()

        when (param.themeId) {
            // The SEO theme always gets exactly one fixed normal field and no advanced fields.
            ThemeKey.KEY_WRITE_SEO.id -> {
                normal.add(
                    CusInputLayout.InputField(
                        key = "key_fgtd",
                        labelTitle = "3、请描述下该主题的主要特点",
                        hintText = "轻薄透气，纯棉面料"
                    )
                )

            }

            ThemeKey.KEY_XHS_TITLE.id -> {
                var showOldInputs = false
                if(isSelectedEmpty()){
                    showOldInputs = true
                }
                findViewById<LinearLayout>(R.id.ll_old).visibility = if (showOldInputs) View.VISIBLE else View.GONE

                // Only shared fields and title-type fields are kept. For example, an item with
                // types shared, title and content gives two fields here.
                selectedItem?.inputs?.forEach { item ->
                    if (item.type == ThemeRepository.sharedFieldType() || item.type == ThemeRepository.titleFieldType()) {
                        normal.add(item)
                    }
                }
                selectedItem?.highInputs?.forEach { item ->
                    if (item.type == ThemeRepository.sharedFieldType() || item.type == ThemeRepository.titleFieldType()) {
                        high.add(item)
                    }
                }
            }

            ThemeKey.KEY_XHS_CONTENT.id -> {
                var showOldInputs = false
                if(isSelectedEmpty()){
                    showOldInputs = true
                }
                findViewById<LinearLayout>(R.id.ll_xhs).visibility = if (showOldInputs) View.VISIBLE else View.GONE
                // The content theme keeps shared and content-type fields, the mirror of the title
                // filter above.
                selectedItem?.inputs?.forEach { item ->
                    if (item.type == ThemeRepository.sharedFieldType() ||
                        item.type == ThemeRepository.contentFieldType()
                    ) {
                        normal.add(item)
                    }
                }
                selectedItem?.highInputs?.forEach { item ->
                    if (item.type == ThemeRepository.sharedFieldType() ||
                        item.type == ThemeRepository.contentFieldType()
                    ) {
                        high.add(item)
                    }
                }
            }
        }

        return Pair(normal, high)
    }

    /**
     * Clears the group first so repeated rebuilds never stack fields. A null list leaves the group
     * empty.
     */
    private fun fillInputs(group: ViewGroup, list: ArrayList<CusInputLayout.InputField>?) {
        group.removeAllViews()
        list?.forEach { model ->
            group.addView(CusInputLayout(model, this))
        }
    }

    /**
     * Everything starts hidden, so a null result (no param) leaves all three views hidden.
     */
    private fun rebuildInputs() {
        val sections = buildFieldLists(themeParam)
        findViewById<LinearLayout>(R.id.ll_add).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_add_high).visibility = View.GONE
        findViewById<TextView>(R.id.tv_high).visibility = View.GONE
        if (sections == null) return

        findViewById<LinearLayout>(R.id.ll_add).visibility = View.VISIBLE
        fillInputs(findViewById(R.id.ll_add), sections.first)

        if (sections.second.isNotEmpty()) {
            findViewById<TextView>(R.id.tv_high).visibility = View.VISIBLE

        }
        // The advanced group is filled even when it is empty (which clears it) but stays hidden
        // until tv_high is tapped.
        fillInputs(findViewById(R.id.ll_add_high), sections.second)
    }

    // ==================== 业务逻辑 ====================
    private fun isSelectedEmpty(): Boolean {
        // True when nothing is selected, or the selected sub-theme has a null or empty input list.
        return selectedItem?.inputs.isNullOrEmpty()
    }

    private fun isWriteMode() = themeParam?.themeId == ThemeKey.KEY_WRITE.id
    private fun isXhsContentMode() = themeParam?.themeId == ThemeKey.KEY_XHS_CONTENT.id

    /**
     * Sets the fixed fields, labels and tags for the current theme. It must run after themeParam
     * is read, because every branch depends on its id and ends by rebuilding the dynamic inputs,
     * except the early returns in the XHS content branch.
     */
    private fun refreshSections() {
        when (themeParam?.themeId) {
            ThemeKey.KEY_WRITE.id, ThemeKey.KEY_XHS_TITLE.id -> {
                findViewById<LinearLayout>(R.id.ll_write).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_xhs).visibility = View.GONE
                // Marks the first tag as selected before the mode checks below, which read
                // selectedItem.
                loadTips()

                if (isWriteMode()) {
                    findViewById<EditText>(R.id.et_second).visibility = View.VISIBLE
                    // In write mode the second field holds the requested length, numeric only,
                    // with a default of 300 that submit clamps to maxLength.
                    findViewById<EditText>(R.id.et_second).inputType = InputType.TYPE_CLASS_NUMBER
                    findViewById<EditText>(R.id.et_second).setText("300")
                    findViewById<TextView>(R.id.tv_second).visibility = View.VISIBLE
                } else {
                    if (themeParam?.themeId == ThemeKey.KEY_XHS_TITLE.id) {
                        
                        if(!isSelectedEmpty()){
                            findViewById<LinearLayout>(R.id.ll_old).visibility = View.GONE
                        }else{
                            findViewById<LinearLayout>(R.id.ll_old).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_content_title).setText("请输入描述的对象及关键词")
                        }
                    }
                }
                // 并且更新input.
                rebuildInputs()
            }

            ThemeKey.KEY_WRITE_SEO.id -> {
                // A saved draft, if any, refills both fixed fields. Its titleExap and content hold
                // the examples and keywords that submit stored.
                val draft = loadDraft()

                findViewById<LinearLayout>(R.id.ll_xhs).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_write).visibility = View.VISIBLE
                findViewById<AutoLinearLayout>(R.id.ll_tips).visibility = View.GONE

                findViewById<TextView>(R.id.tv_content_title).setText("1、请将您想要生成的风格文案复制到下方输入框中，不同的文案换行隔开，建议文案在20条左右")
                findViewById<EditText>(R.id.et_content).hint =
                    "示例：\n姐妹们！这个裙子太赞了\n天哪你不会还不知道这个宝藏神器吧！！"
                findViewById<TextView>(R.id.tv_second).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_second).setText("2、请输入您想要生成的标题关键字")
                findViewById<EditText>(R.id.et_second).visibility = View.VISIBLE
                findViewById<EditText>(R.id.et_second).hint = "如：夏季清凉短裤"
                if (draft == null) {
                    rebuildInputs()
                    return
                }

                findViewById<EditText>(R.id.et_content).setText(draft.titleExap)
                findViewById<EditText>(R.id.et_second).setText(draft.content)

                rebuildInputs()
            }

            ThemeKey.KEY_XHS_CONTENT.id -> {
                findViewById<LinearLayout>(R.id.ll_xhs).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_old).visibility = View.GONE

                // With no sub-theme list, or an empty one, this branch returns before showTips and
                // rebuildInputs, so the dynamic groups keep their layout state.
                val list = ThemeRepository.subThemeMap().get(themeParam?.themeId ?: -1) ?: return
                if(list.isEmpty()){
                    return
                }
                
                val tipsContainer = findViewById<AutoLinearLayout>(R.id.ll_tips)

                showTips(list, tipsContainer)
                // 并且更新input.
                rebuildInputs()
            }

            else -> rebuildInputs()
        }
    }

    /**
     * Builds one selectable tag per sub-theme and selects the first, which also sets selectedItem.
     * Each tag carries its ThemeItem as its view tag, and onTipClicked reads it back from there.
     */
    private fun showTips(list: ArrayList<ThemeItem>, tipsContainer: LinearLayout) {
        tipsContainer.removeAllViews()
        val inflater = layoutInflater
        var hasSelected = false
        for (item in list) {
            val tag = inflater.inflate(
                R.layout.layout_radius_50_default,
                tipsContainer,
                false
            ) as TextView
            tag.tag = item
            tag.text = item.name
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.leftMargin = resources.getDimensionPixelSize(R.dimen.dp_4)
            lp.rightMargin = resources.getDimensionPixelSize(R.dimen.dp_4)
            lp.topMargin = resources.getDimensionPixelSize(R.dimen.dp_2)
            lp.gravity = Gravity.CENTER
            tipsContainer.addView(tag, lp)

            if (!hasSelected) {
                tag.isSelected = true
                hasSelected = true

                selectedItem = item
            }
            tag.setOnClickListener { onTipClicked(tipsContainer, it) }

            // Runs once per tag. After the first pass selectedItem is already the first item, so
            // every pass rebuilds for that same item.
            rebuildInputs()
        }
    }

    /**
     * Gives exclusive selection: only the tapped view stays selected. Tags whose view tag is not a
     * ThemeItem clear selectedItem to null.
     */
    private fun onTipClicked(pTipsView: LinearLayout, view: View) {
        selectedItem = view.tag as? ThemeItem
        pTipsView.children.forEach {
            it.isSelected = (it == view)
        }

        if (themeParam?.themeId == ThemeKey.KEY_XHS_TITLE.id) {
            updateContentTitle(selectedItem?.subThemeId)
        }

        // Only the XHS themes rebuild fields on a tag change, because only their field lists
        // depend on selectedItem. The write theme just records the new sub-theme for submit.
        if (themeParam?.themeId == ThemeKey.KEY_XHS_TITLE.id || themeParam?.themeId == ThemeKey.KEY_XHS_CONTENT.id) {
            rebuildInputs()
        }
    }

    private fun loadTips() {
        // A null param looks up -1. A missing or empty list shows no tags and leaves selectedItem
        // unchanged.
        val list = ThemeRepository.subThemeMap().get(themeParam?.themeId ?: -1) ?: return
            if(list.isEmpty()){
                return
            }

        val tipsContainer = findViewById<AutoLinearLayout>(R.id.ll_tips)

        showTips(list, tipsContainer)
    }

    private fun submit() {
        // Logged-out users are sent to login, and nothing else is checked or sent.
        if (!UserSession.isLoggedIn()) {
            LoginNavigator.toLogin(this)
            return
        }

        val inputs = collectInputs()
        val (isAllInput, params) = inputs
        // An incomplete dynamic form returns without a toast. Any prompt comes from the input
        // widgets themselves, if they give one.
        if (!isAllInput) {
            return
        }

        AppLog.log(logTag(), "添加参数---->addParams=$inputs")
        val toDeal = ThemeRequest()
        // !! throws if themeParam is null. Submitting relies on initData having finished the
        // activity in that case.
        toDeal.themeId = themeParam!!.themeId
        // 0 when no tag is selected. The branch below overwrites this for the themes that require
        // a selection.
        toDeal.subThemeId = selectedItem?.subThemeId ?: 0

        var continueJob = false
        when {
            isWriteMode() || isXhsContentMode() || themeParam?.themeId == ThemeKey.KEY_XHS_TITLE.id-> {
                val selectedItem = selectedItem
                if (selectedItem == null) {
                    showToast("请选择类型")
                    return
                }
                toDeal.subThemeId = selectedItem.subThemeId
                // 小红书标题且已有输入控件时，不再校验正文
                if (isSelectedEmpty() || themeParam?.themeId != ThemeKey.KEY_XHS_TITLE.id) {
                    val describe = findViewById<EditText>(R.id.et_content).text.trim().toString()
                    if (describe.isEmpty()) {
                        showToast("请输入文案内容")
                        return
                    }
                    toDeal.content = describe

                    if (isWriteMode()) {
                        // Non-numeric text parses to 0 and is rejected. For example, "1000" is
                        // sent as len 400 and "250" as 250.
                        val count =
                            findViewById<EditText>(R.id.et_second).text.trim().toString().toIntOrNull()
                                ?: 0
                        if (count <= 0) {
                            showToast("请输入长度(<=$maxLength)")
                            return
                        }
                        toDeal.len = min(count, maxLength)
                    } else if (toDeal.subThemeId == 18) {
                        val age =
                            findViewById<EditText>(R.id.et_second).text.trim().toString()
                        if (age.isEmpty()) {
                            showToast("请输入面向的用户群体")
                            return
                        }
                        toDeal.xhsAuthor = age
                    }
                }
                continueJob = true
            }

            themeParam?.themeId == ThemeKey.KEY_WRITE_SEO.id -> {
                val examples = readText(findViewById(R.id.et_content))
                if (examples.isEmpty()) {
                    showToast("请输入文案示例")
                    return
                }
                toDeal.titleExap = examples
                val keywords = readText(findViewById(R.id.et_second))
                if (keywords.isEmpty()) {
                    showToast("请输入关键词")
                    return
                }
                toDeal.content = keywords
                // 保存草稿，下次进入时回填
                storage().putString(draftKey(), JsonHelper.getInstance().toJson(toDeal))
                continueJob = true
            }

            else -> {
                showToast("大的类型不对")
            }
        }

        if(continueJob){
            showLoading("AI创作中", false)
            val paramsMap = buildParams(toDeal)
            // Dynamic field values go in last, so a field whose key matches a fixed name such as
            // "content" replaces that value.
            paramsMap.putAll(params)
            AppLog.log(logTag(), "参数---->paramsMap=$paramsMap")

            mViewModel.generate(
                paramsMap
            ) { msg, result ->
                // 请求后
                hideLoading()
                // A null result means failure, and msg is shown as the reason. The result panel
                // then keeps its previous content.
                if (result == null) {
                    showToast(msg)
                    return@generate
                }

                findViewById<RelativeLayout>(R.id.ll_result).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_result).text = result.content
            }
        }
    }

    // ==================== 持久化(草稿) ====================
    private fun loadDraft(): ThemeRequest? {
        // Both an absent or empty stored string and a JSON parse failure give null, so the SEO
        // branch then starts with empty fields.
        try {
            val json = storage().getString(draftKey())
            if (!json.isNullOrEmpty()) {
                return JsonHelper.getInstance().fromJson(json, ThemeRequest::class.java)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } // 捕获解析异常

        return null
    }

    private fun draftKey(): String {
        return "Key_theme_write_seo_" + UserSession.userId()
    }

    /**
     * Builds the fixed request map with numbers sent as strings, for example themeId 5 becomes
     * "5". The string fields are passed through as they are on the request object.
     */
    private fun buildParams(param: ThemeRequest): java.util.HashMap<String, String> {
        val map = java.util.HashMap<String, String>()
        map["themeId"] = param.themeId.toString()
        map["subThemeId"] = param.subThemeId.toString()
        map["len"] = param.len.toString()
        map["content"] = param.content
        map["xhsTitle"] = param.xhsTitle
        map["xhsTone"] = param.xhsTone
        map["xhsAuthor"] = param.xhsAuthor
        map["titleExap"] = param.titleExap
        return map
    }

    private fun updateContentTitle(subId: Int?) {
        // The second field is hidden by default. Only sub-theme 18 shows it again, as plain text,
        // cleared of the previous length or audience value.
        findViewById<TextView>(R.id.tv_second)?.visibility = View.GONE
        findViewById<EditText>(R.id.et_second)?.visibility = View.GONE
        when (subId) {
            12 -> findViewById<TextView?>(R.id.tv_content_title).setText("请输入妆容类型或描述对象")
            13 -> findViewById<TextView?>(R.id.tv_content_title).setText("请输入描述的对象及关键词")
            14,15 -> findViewById<TextView?>(R.id.tv_content_title).setText("请描述你此刻的心情")
            17 -> findViewById<TextView?>(R.id.tv_content_title).setText("请输入您需要参考的爆款标题")
            18 -> {
                findViewById<TextView?>(R.id.tv_content_title).setText("请输入您需要优化的标题")
                findViewById<TextView?>(R.id.tv_second)?.setText("期望该标题面向的用户人群")
                findViewById<TextView?>(R.id.tv_second)?.visibility = View.VISIBLE
                findViewById<EditText?>(R.id.et_second)?.visibility = View.VISIBLE
                findViewById<EditText?>(R.id.et_second)?.inputType = InputType.TYPE_CLASS_TEXT
                findViewById<EditText?>(R.id.et_second)?.hint = ""
                findViewById<EditText?>(R.id.et_second)?.setText("")
            }
            else -> {
                findViewById<TextView?>(R.id.tv_content_title).setText("请输入描述的对象及关键词")
            }
        }
    }
}
