/*
 * Drives a four-mode tools screen: checking pasted text, pulling a note's text from a shared link,
 * saving a note's images to the gallery, and browsing templates or history. The mode string picks
 * which tab is selected, which panels show and what the main button does. Link extraction loads
 * the first URL found in the input into a WebView wrapped by WebCaptureHelper, whose callbacks
 * later deliver text lines or image URLs. Text results consume a usage count, and the hint line
 * showing the remaining count is redrawn after that, on each mode switch and on every start. The
 * template and history tabs share one RecyclerView by swapping adapters.
 */
package com.renlevex.app.activities.aitools

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.core.AppManager
import app.check.WordChecker
import app.dialog.DialogContent
import app.manager.HistoryStore
import app.manager.Navigator
import app.manager.UserStore
import app.media.DialogUtils
import app.media.EventKeys
import app.media.ImageProcessor
import app.media.MediaStorage
import app.media.PermissionHelper
import app.media.WebCaptureHelper
import app.media.TextHelper

import com.blankj.utilcode.util.NetworkUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.selladex.lib_base.utils.IKeepAll
import com.selladex.lib_base.widgets.recycler.BaseViewHolder
import com.selladex.lib_base.widgets.recycler.SimpleBaseAdapter
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity
import com.renlevex.app.activities.aitheme.template.EditTemplateActivity
import com.renlevex.app.activities.aitheme.template.TemplateAdapter
import com.renlevex.app.db.model.HistoryModel
import com.renlevex.app.net.HttpService

import java.io.File
import java.io.Serializable
import app.common.ToastUtil
import app.logging.DebugLog
import app.util.thread.postToIoThread
import app.util.thread.runOnMain

/** AI 工具页：检测 / 提取文案 / 提取图片 / 模板历史列表切换 */
class AiToolsActivity : AppBaseActivity(), View.OnClickListener {

    /**
     * Created in initWebHelper; the extract methods skip loading and capture while it is null.
     */
    private var webHelper: WebCaptureHelper? = null
    /**
     * Stays null until AppManager.loadTemplates calls back, so the template tab can show its empty
     * state at first.
     */
    private var templateAdapter: TemplateAdapter? = null
    private var historyAdapter: SimpleBaseAdapter<HistoryModel>? = null
    /**
     * One of "1" to "4"; switchMode and the tv_ok handler compare against these literals, and "4"
     * makes the page open on the template tab.
     */
    private var mode = "4"
    /**
     * The same list instance is handed to the history adapter, so showTemplateOrHistory refills it
     * in place rather than replacing it.
     */
    private val historyList = arrayListOf<HistoryModel>()

    // 布局 activity_ai_tools 中的视图
    private val tempRecyclerView: RecyclerView get() = findViewById(R.id.tempRecyclerView)
    /**
     * Each of these getters calls findViewById on every access rather than caching the view.
     */
    private val etView: EditText get() = findViewById(R.id.etView)
    private val tvTemplateNull: View get() = findViewById(R.id.tvTemplateNull)
    private val ll_result: View get() = findViewById(R.id.ll_result)
    private val ll_edit: View get() = findViewById(R.id.ll_edit)
    private val ll_template: View get() = findViewById(R.id.ll_template)
    private val iv_back_con: View get() = findViewById(R.id.iv_back_con)
    private val tv_ok: TextView get() = findViewById(R.id.tv_ok)
    private val tv_result: TextView get() = findViewById(R.id.tv_result)
    private val tv_title: TextView get() = findViewById(R.id.tv_title)
    private val tv_hint: TextView get() = findViewById(R.id.tv_hint)
    private val tv_temp: TextView get() = findViewById(R.id.tv_temp)
    private val tv_history: TextView get() = findViewById(R.id.tv_history)
    private val tv_warn: TextView get() = findViewById(R.id.tv_warn)
    private val tv_take_content: TextView get() = findViewById(R.id.tv_take_content)
    private val tv_take_img: TextView get() = findViewById(R.id.tv_take_img)
    private val tv_template: TextView get() = findViewById(R.id.tv_template)

    override fun getLayoutId() = R.layout.activity_ai_tools
    override fun getStatusBarColor() = R.color.white

    /** 网络校验 + 用户校验，不通过时 Toast/引导并终止，通过则执行 action */
    private fun requireNetworkAndQuota(action: () -> Unit) {
        // Network is checked before quota, so with no connection the quota check never runs.
        when {
            !NetworkUtils.isConnected() -> ToastUtil.showShort(this@AiToolsActivity, "当前无网络,请检查网络")
            !UserStore.canUseWarn() -> Navigator.showFreeUsageExhausted(this@AiToolsActivity)
            else -> action()
        }
    }

    private fun extractFirstUrl(text: String): String =
        Regex("https?://[^\\s\\u00a0]+")
            .find(text)?.groupValues?.firstOrNull() ?: ""

    private fun initTemplateList() {
        findViewById<TextView>(R.id.tv_template)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_temp)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_history)?.setOnClickListener(this)

        // Two-column grid shared by both tabs; only the adapter changes between them.
        tempRecyclerView.layoutManager = GridLayoutManager(this, 2)


        // Wraps the list in a new ArrayList, so later changes to the loaded list do not reach the
        // adapter.
        AppManager.loadTemplates { list ->
            templateAdapter = TemplateAdapter(
                this,
                ArrayList(list),
                { clickItem ->
                    val history = HistoryModel(
                        UserStore.getUserIdString(),
                        clickItem.title,
                        clickItem.content
                    )
                    // Builds a HistoryModel from the current user id and the template's title and
                    // content, so templates and history entries open the editor the same way.
                    openTemplateEditor(history)
                }
            )
            // Re-applies the template tab, because the adapter was only just created, unless the
            // history tab is showing by now.
            if (!tv_history.isSelected) showTemplateOrHistory(false)
        }



        // Backed by historyList, so refilling that list and re-setting this adapter is how the
        // history tab refreshes.
        historyAdapter = SimpleBaseAdapter<HistoryModel>(
            this, R.layout.item_history, historyList,
            object : SimpleBaseAdapter.AdapterListener<HistoryModel> {
                override fun onViewCreated(holder: BaseViewHolder<HistoryModel>) {
                    super.onViewCreated(holder)
                    // Registers the whole row as the click target, which is what routes taps to
                    // onClick below.
                    holder.setClickListener(holder.itemView)
                }

                override fun onBind(holder: BaseViewHolder<HistoryModel>, item: HistoryModel, position: Int) {
                    holder.findView<TextView>(R.id.tv_title)?.let { it.text = item.title }
                    holder.findView<TextView>(R.id.tv_content)?.let { it.text = item.content }
                }

                override fun onClick(holder: BaseViewHolder<HistoryModel>, item: HistoryModel, view: View) {
                    super.onClick(holder, item, view)
                    openTemplateEditor(item)
                }
            }
        )
        // The observer is tied to this activity's lifecycle; a refresh event is ignored unless the
        // history adapter is the one showing.
        LiveEventBus.get(EventKeys.historyRefreshKey(), Boolean::class.java).observe(this) {
            // 当前在历史栏时刷新列表
            if (tempRecyclerView.adapter == historyAdapter) showTemplateOrHistory(true)
        }
    }

    private fun initWebHelper() {
        webHelper = WebCaptureHelper(findViewById<WebView>(R.id.takeWebView)).also {
            it.setCallback(object : WebCaptureHelper.Callback {
                override fun onImagesCaptured(imgList: List<String>) {
                    // Runs on the helper's calling thread; the downloads and the count below are
                    // moved to an IO thread, and only the UI step goes back to main.
                    super.onImagesCaptured(imgList)
                    // Downloads run off the main thread, one after another, each to a timestamped
                    // .png name; the count is read once all of them are done.
                    postToIoThread {
                        var savedCount = 0
                        for ((index, imgUrl) in imgList.withIndex()) {
                            // The file name is the current millisecond time and the image's index,
                            // so images that start in the same millisecond keep their own paths.
                            val savePath = "${MediaStorage.getPicturesDir()}${System.currentTimeMillis()}_$index.png"
                            ImageProcessor.downloadImage(imgUrl, savePath) { path, success ->
                                if (success) {
                                    // savedCount is read on main after the loop, and a zero count
                                    // leads to the failure dialog instead of the toast.
                                    savedCount++
                                    sendBroadcast(
                                        Intent(
                                            "android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                                            Uri.fromFile(File(path))
                                        )
                                    )
                                }
                                DebugLog.debug(getLogTag(), "保存结果：$success;path=$path")
                            }
                        }
                        runOnMain {
                            dismissLoading()
                            if (savedCount > 0) {
                                showToast("已获取${savedCount}个图片并保存到图库")
                            } else {
                                DialogUtils.showSingleButtonDialog(
                                    this@AiToolsActivity,
                                    "提取失败,请输入正确的小红书笔记链接后重试!"
                                )
                            }
                        }
                    }
                }

                override fun onContentCaptured(list: List<String>?) {
                    super.onContentCaptured(list)
                    // The list is shown on the main thread because showResultText touches views; a
                    // null list is treated as a failure there.
                    runOnMain {
                        showResultText(list)
                    }

                }
            })
        }
    }

    /**
     * Closes the loading dialog first in both branches, so a failed capture also clears the
     * non-cancelable progress dialog.
     */
    private fun showResultText(lines: List<String>?) {
        dismissLoading()
        if (lines.isNullOrEmpty()) {
            DialogUtils.showSingleButtonDialog(
                this@AiToolsActivity,
                "提取失败,请输入正确的小红书笔记链接后重试!"
            )
        } else {
            // A usage count is consumed only when lines were extracted; refreshHint then redraws
            // the remaining count.
            WordChecker.consumeWarnCount {
                refreshHint()
            }
            val buffer = StringBuffer()
            for (line in lines) {
                buffer.append(line)
                buffer.append("<br>")
            }
            ll_result?.visibility = View.VISIBLE
            // Relabelling the button is what makes the next tv_ok press in mode "2" copy the
            // result instead of extracting again, since ll_result is now visible.
            tv_ok.text = "复制"
            // Lines are joined with <br> and parsed as HTML, so each stays on its own line.
            tv_result.text = HtmlCompat.fromHtml(buffer.toString(), HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
    }

    private fun submitForDetection() {
        // Whitespace-only input is trimmed to empty and rejected with a toast before WordChecker
        // is called.
        val input = etView.text.toString().trim()
        if (input.isEmpty()) {
            showToast("请输入内容")
            return
        }
        WordChecker.checkText(this@AiToolsActivity, etView) { refreshHint() }
    }

    private fun startTextExtract() {
        // When no URL is found the empty string fails the startsWith check, so the dialog is never
        // shown.
        val shareUrl = extractFirstUrl(etView.text.toString().trim())
        if (!shareUrl.startsWith("http", true)) {
            showToast("请输入正确的网址")
            return
        }
        val content = DialogContent("正在提取内容,预计需要30秒", "文案提取中", cancelable = false)
        // The dialog is non-cancelable, so it stays until showResultText calls dismissLoading.
        showAiCreateDialog(true, content)
        webHelper?.loadUrl(shareUrl)
        // Capture is scheduled right after loadUrl; the result arrives later through
        // onContentCaptured.
        webHelper?.scheduleContentCapture()
    }

    private fun startImageExtract() {
        val shareUrl = extractFirstUrl(etView.text.toString().trim())
        if (!shareUrl.startsWith("http", true)) {
            showToast("请输入正确的网址")
            return
        }
        val content = DialogContent("正在提取内容,预计需要30秒", "图片提取中", cancelable = false)
        showAiCreateDialog(true, content)
        webHelper?.loadUrl(shareUrl)
        // Images arrive through onImagesCaptured, which saves them and dismisses the dialog.
        webHelper?.scheduleImgCapture()
    }



    private fun showTemplateOrHistory(showHistory: Boolean) {
        if (showHistory) {
            historyList.clear()
            // History is reloaded from HistoryStore on each switch; a null result leaves the list
            // empty.
            HistoryStore.loadHistory()?.let { historyList.addAll(it) }
            tempRecyclerView.adapter = historyAdapter
        } else {
            // Templates are not reloaded here; this shows whatever list loadTemplates last
            // supplied, or nothing while the adapter is still null.
            tempRecyclerView.adapter = templateAdapter
        }
        tv_temp.isSelected = !showHistory
        tv_history.isSelected = showHistory
        // A null adapter counts as zero items, so the empty-state view replaces the list.
        val itemCount = tempRecyclerView.adapter?.itemCount ?: 0
        if (itemCount <= 0) {
            tempRecyclerView.visibility = View.GONE
            tvTemplateNull.visibility = View.VISIBLE
        } else {
            tempRecyclerView.visibility = View.VISIBLE
            tvTemplateNull.visibility = View.GONE
        }
    }

    private fun switchMode(newMode: String) {
        mode = newMode
        // Every tab is unselected and the input cleared first, so only the branch below decides
        // the new state; an unknown mode leaves no tab selected and the editor visible.
        tv_warn?.isSelected = false
        tv_take_content?.isSelected = false
        tv_take_img?.isSelected = false
        tv_template?.isSelected = false
        etView.setText("")
        ll_result?.visibility = View.GONE
        ll_template?.visibility = View.GONE
        ll_edit?.visibility = View.VISIBLE
        tv_ok?.visibility = View.VISIBLE
        when (newMode) {
            "1" -> {
                tv_warn?.isSelected = true
                tv_ok.text = "立即检测"
                tv_title.text = "请输入需要检测的内容"
                etView.hint = "长按粘贴内容"
            }
            "2" -> {
                tv_take_content?.isSelected = true
                tv_ok.text = "立即提取"
                tv_title.text = "请复制粘贴笔记链接"
                etView.hint =
                    "如何操作？\n\n第一步：找到需要提取的小红书笔记，点击右上角分享按钮\n\n第二步：点击复制链接\n\n第三步：粘贴到输入框，点击下方【提取文案】按钮即可\n"
            }
            "3" -> {
                tv_take_img?.isSelected = true
                tv_ok.text = "去水印并保存至相册"
                tv_title.text = "请复制粘贴笔记链接"
                etView.hint =
                    "如何操作？\n\n第一步：找到需要提取的小红书笔记，点击右上角分享按钮\n\n第二步：点击复制链接\n\n第三步：粘贴到输入框，点击下方【去水印并保存相册】按钮即可\n\n第四步：打开相册，即可找到已保存好的图片\n"
            }
            "4" -> {
                tv_template?.isSelected = true
                ll_template?.visibility = View.VISIBLE
                ll_edit?.visibility = View.GONE
                tv_ok?.visibility = View.GONE
                // In initView this runs before initTemplateList, so both adapters are still null
                // and the empty state shows until the templates load.
                showTemplateOrHistory(false)
            }
        }
        // The hint depends on the mode, so it is redrawn after every switch.
        refreshHint()
    }

    /** 模板或历史条目点击：打开模板编辑器 */
    private fun openTemplateEditor(model: HistoryModel) {
        val param = EditTemplateActivity.StartParam(0, model, true)
        Navigator.openEditTemplate(this@AiToolsActivity, param)
    }
    private fun refreshHint() {
        // The hint shows only for non-VIP users in text-extract mode; negative counts are shown as
        // 0.
        if (!UserStore.isVip() && mode == "2") {
            tv_hint.visibility = View.VISIBLE
            val count = UserStore.getAiWarnCount()
            val prefix = "您当前剩余${if (count >= 0) count else 0}次，"
            val suffix = "升级会员随心用"
            val full = "$prefix$suffix >"
            val spannable = SpannableStringBuilder(full)
            // 用"升"到末尾的字符计算范围
            val start = prefix.length
            // The span covers the suffix and the two characters " >", which ends at the end of the
            // text; with a count of 3 the prefix is 8 characters, so the span runs from 8 to 17,
            // the full length.
            val end = prefix.length + suffix.length + 2 // " >"
            spannable.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        Navigator.openVip(this@AiToolsActivity)
                    }
                },
                start, end,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            spannable.setSpan(
                ForegroundColorSpan(Color.parseColor("#EB3F4A")),
                start, end,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            tv_hint.text = spannable
            // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
            tv_hint.movementMethod = LinkMovementMethod.getInstance()
        } else {
            tv_hint.visibility = View.GONE
        }
    }

    override fun initView() {
        // The WebView helper is built first so the extract actions can use it as soon as the
        // buttons are clickable.
        initWebHelper()
        tv_warn?.setOnClickListener(this)
        tv_take_content?.setOnClickListener(this)
        tv_take_img?.setOnClickListener(this)
        tv_ok?.setOnClickListener(this)
        tv_hint?.setOnClickListener(this)
        iv_back_con?.setOnClickListener(this)
        switchMode(mode)
        // The template and history tab listeners are set here, not above, together with the
        // adapters.
        initTemplateList()
        refreshHint()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_warn -> {
                ll_result?.visibility = View.GONE
                switchMode("1")
            }

            R.id.tv_take_content -> {
                ll_result?.visibility = View.GONE
                switchMode("2")
            }

            R.id.tv_take_img -> {
                ll_result?.visibility = View.GONE
                switchMode("3")
            }

            R.id.tv_template -> {
                switchMode("4")
            }
            R.id.tv_history -> {
                showTemplateOrHistory(true)
            }
            R.id.tv_temp -> {
                showTemplateOrHistory(false)
            }
            R.id.tv_hint -> Navigator.openVip(this@AiToolsActivity)
            R.id.tv_ok -> {
                when (mode) {
                    "1" -> {
                        ll_result?.visibility = View.GONE
                        submitForDetection()
                    }

                    "2" -> {
                        // A visible result means an extraction already succeeded, so the button
                        // copies the shown text instead of starting another one.
                        if (ll_result.isShown) {
                            TextHelper.copyToClipboard(this, tv_result.text.toString())
                            ToastUtil.showShort(this@AiToolsActivity, "已复制")
                        } else {
                            ll_result?.visibility = View.GONE
                            requireNetworkAndQuota { startTextExtract() }
                        }
                    }

                    "3" -> {
                        ll_result?.visibility = View.GONE
                        // Image extraction saves to storage, so it first asks for storage
                        // permission. It does not go through requireNetworkAndQuota.
                        PermissionHelper.requestStoragePermission(this@AiToolsActivity, object : PermissionHelper.PermissionCallback {
                            override fun onDenied() {
                                showToast("没有权限，请到手机设置打开权限")
                            }

                            override fun onGranted() {
                                startImageExtract()
                            }
                        })
                    }

                }
            }

            R.id.iv_back_con -> {
                // Only text-extract mode has a result panel to close; hiding it and restoring the
                // label returns tv_ok to extracting.
                if (mode == "2") {
                    ll_result.visibility = View.GONE
                    tv_ok.text = "立即提取"
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The VIP status is checked each time the screen starts, and the hint is redrawn from
        // whatever the call reports.
        HttpService.checkVipStatus { _, _ -> refreshHint() }
    }

    /** 启动 AiToolsActivity 时携带的入参 */
    class StartModel(var type: String) : Serializable, IKeepAll

    companion object {
        /**
         * Opens the activity with the Serializable model stored under "key_data".
         */
        fun start(mContext: Context, model: StartModel) {
            val intent = Intent(mContext, AiToolsActivity::class.java)
            intent.putExtra("key_data", model)
            mContext.startActivity(intent)
        }
    }
}
