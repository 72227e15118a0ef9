/*
 * Edits a history entry's title and body, with copy, word check, save, and an AI step that
 * rewrites the body from a chosen template. Launcher.start packs a StartParam into the intent.
 * initView reads it back, then calls bindViews to fill the fields and setupTemplateList to load
 * the template grid. historyItem is shared: bindViews reads it and saveHistory either creates it
 * or updates it in place. The template panel opens from onClick only after content and AI quota
 * checks.
 */
package com.renlevex.app.activities.aitheme.template

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.check.WordChecker
import app.core.AppManager
import app.dialog.DialogContent
import app.manager.HistoryRepository
import app.manager.HistoryStore
import app.manager.Navigator
import app.manager.UserStore
import app.cache.payload.TemplatePayload
import app.media.DialogUtils
import app.media.EventKeys
import app.media.TextHelper

import com.jeremyliao.liveeventbus.LiveEventBus
import com.selladex.lib_base.utils.IKeepAll
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity
import com.renlevex.app.db.model.HistoryModel
import com.renlevex.app.db.model.TemplateModel
import com.renlevex.app.net.HttpService

import java.io.Serializable

class EditTemplateActivity : AppBaseActivity(), View.OnClickListener {





    //region LAUNCHER
    companion object Launcher {
        fun start(context: Context, param : StartParam) {
            val intent = Intent(context, EditTemplateActivity::class.java)
            intent.putExtra("KEY_DATA",param)
            context.startActivity(intent)
        }
    }
    //endregion

    class StartParam(public val fromType : Int, public val itemData: HistoryModel? = null, public val isEdit:Boolean = true) : IKeepAll, Serializable {

    }

    /**
     * The entry being edited; null until saveHistory creates one when the screen was opened
     * without itemData.
     */
    private var historyItem: HistoryModel? = null
    private var startParam : StartParam? = null
    /**
     * Defaults to true and is replaced from StartParam.isEdit in initView; false makes the screen
     * read-only.
     */
    private var editable = true

    //region SETUP TEMPLATES
    // ==========================================
    // 1. 配置模板列表 (设置布局管理器和适配器)
    // ==========================================
    private fun setupTemplateList() {
        findViewById<RecyclerView>(R.id.tempRecyclerView).layoutManager = GridLayoutManager(this, 2)

        // The adapter is attached only once the loaded list arrives in this callback. Tapping a
        // template opens another copy of this screen with fromType 0 and isEdit false, showing
        // that template's title and content read-only. The edit button instead runs
        // generateWithTemplate on the current body.
        AppManager.loadTemplates { list ->
            findViewById<RecyclerView>(R.id.tempRecyclerView).adapter = TemplateAdapter(
                this@EditTemplateActivity,
                ArrayList(list),
                itemClick = {clickItem->
                    val history = HistoryModel(UserStore.getUserIdString(), clickItem.title,clickItem.content)
                    Navigator.openEditTemplate(this@EditTemplateActivity, StartParam(0,history, false))
                },
                editClick = {clickItem->
                    generateWithTemplate(clickItem)
                }
            )
        }
    }
    //endregion

    private fun bindViews() {


        findViewById<EditText>(R.id.tv_title)?.let {
            it.setText(historyItem?.title ?: "")
        }
        findViewById<EditText>(R.id.tv_content)?.let {
            it.setText(historyItem?.content ?: "")
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_ok).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_copy_title).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_copy_content).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_check_warn).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_template_content).setOnClickListener(this)

        // Read-only mode disables both fields and hides the save icon and the bottom button bar.
        if(!editable) {
            findViewById<EditText>(R.id.tv_title).isEnabled=false
            findViewById<EditText>(R.id.tv_content).isEnabled=false
            findViewById<ImageView>(R.id.iv_ok).visibility=View.GONE
            findViewById<LinearLayout>(R.id.fl_bottom_btn).visibility=View.GONE
        }
    }

    private fun saveHistory() {
        val title = findViewById<EditText>(R.id.tv_title)?.getText()?.toString()?.trim().orEmpty()
        val content = findViewById<EditText>(R.id.tv_content)?.getText()?.toString()?.trim().orEmpty()

        // Saving is refused only when both fields are blank after trimming; a title alone or a
        // body alone is enough.
        if (title.isEmpty() && content.isEmpty()) {
            showToast("请输入文本")
            return
        }

        // An existing entry is changed in place and gets a fresh createTime on every save; a new
        // one is built with the current user id.
        if (historyItem == null) {
            historyItem = HistoryModel(UserStore.getUserIdString(), title, content)
        } else {
            historyItem!!.title = title
            historyItem!!.content = content
            historyItem!!.createTime = System.currentTimeMillis()
        }

        // Only fromType 0 goes to HistoryStore and posts true on the historyChanged event. Any
        // other value goes to HistoryRepository, including a missing StartParam, where fromType is
        // null and so not equal to 0.
        if(startParam?.fromType == 0) {
            HistoryStore.saveHistory(historyItem!!)
            LiveEventBus.get(EventKeys.historyChanged(), Boolean::class.java).post(true)
        } else {
            HistoryRepository.save(historyItem!!)
        }

        showToast("已保存")
    }



    // ==========================================
    // 2. 应用模板并生成正文
    // ==========================================
    private fun generateWithTemplate(item: TemplateModel) {
        // 1. 获取参数
        val templateId = item.id
        // The body is sent untrimmed, exactly as it stands in the field, and the template id is
        // passed as a string.
        val currentContent = findViewById<EditText>(R.id.tv_content).text.toString()

        // 显示加载框
        showAiCreateDialog(
            false, DialogContent(content = "AI正在按照您选择的模板对笔记内容进行智能排版，请不要离开当前界面，耐心等待" ,
                title = "AI智能排版" ,subtitle = "100",
            )
        )


        // The callback gets either null content with an error or a result. The loading dialog is
        // dismissed first in both cases. On success the body is replaced and the template panel is
        // hidden again.
        HttpService.sendTemplateText(TemplatePayload(currentContent,templateId.toString()), { error, content ->
            // 关闭加载框

            dismissLoading()
            if (content == null) {
                DialogUtils.showSingleButtonDialog(this,  error)
                return@sendTemplateText
            }
            findViewById<EditText>(R.id.tv_content).setText(content.content)
            findViewById<LinearLayout>(R.id.ll_template).visibility = View.GONE
        })
    }

    override fun initView() {
        // as? yields null when the extra is missing or of another type, which leaves historyItem
        // null and editable true.
        startParam = intent.getSerializableExtra("KEY_DATA") as? StartParam

        historyItem = startParam?.itemData
        editable = startParam?.isEdit ?: true

        bindViews()
        setupTemplateList()
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_back -> finish()
            R.id.iv_ok -> {
                // finish runs even when saveHistory refused blank input, so in that case the
                // screen closes without saving.
                saveHistory()
                finish()
            }
            R.id.ll_copy_title -> copyToClipboard(findViewById<EditText>(R.id.tv_title).text.toString())
            R.id.ll_copy_content -> copyToClipboard(findViewById<EditText>(R.id.tv_content).text.toString())
            R.id.ll_check_warn -> {
                val body = findViewById<EditText>(R.id.tv_content).text.toString().trim()
                if (body.isEmpty()) {
                    showToast("请先输入内容")
                    return
                }
                WordChecker.checkText(this@EditTemplateActivity, findViewById<EditText>(R.id.tv_content))
            }
            R.id.ll_template_content -> {
                val body = findViewById<EditText>(R.id.tv_content).text.toString().trim()
                if (body.isEmpty()) {
                    showToast("请先生成正文")
                    return
                }

                // The panel opens only when there is a body to rewrite and UserStore.canUseAi
                // allows it; otherwise the free limit screen is shown.
                if(!UserStore.canUseAi()) {
                    Navigator.showFreeLimitReached(this)
                    return
                }

                findViewById<LinearLayout>(R.id.ll_template).visibility = View.VISIBLE
            }
        }
    }

    private fun copyToClipboard(text: String) {


        // Empty text is skipped, but nothing is trimmed, so a field holding only spaces is still
        // copied.
        if (text.isEmpty()) return
        TextHelper.copyToClipboard(this, text)
    }

    override fun getLayoutId(): Int = R.layout.activity_edit_template



    override fun getStatusBarColor(): Int {
        return R.color.white
    }
}
