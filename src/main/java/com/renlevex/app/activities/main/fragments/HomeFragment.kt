/*
 * Builds the home screen: a one-row grid of four theme tiles, a vertical list of three text tools,
 * and a history list backed by HistoryRepository, plus header buttons for chat, tab switching, the
 * profile page and a report dialog. Most actions go through requireLogin, which runs them only for
 * a logged-in user and otherwise opens the login page. historyItems is the one list the history
 * adapter holds. reloadHistory clears and refills it on every lazyLoad, from the empty-view action
 * and after a delete. viewModel is set in initData, so code that reaches it needs initData to have
 * run first.
 */
package com.renlevex.app.activities.main.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.calnotix.chatui.enity.LinkModel
import com.selladex.lib_base.widgets.recycler.BaseViewHolder
import com.selladex.lib_base.widgets.recycler.RecyclerViewWrap
import com.selladex.lib_base.widgets.recycler.SimpleBaseAdapter
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseFragment
import com.renlevex.app.activities.aitheme.AiThemeActivityForRole
import com.renlevex.app.activities.aitheme.template.EditTemplateActivity
import com.renlevex.app.activities.main.viewmodel.MainViewModel
import com.renlevex.app.activities.web.WebModel
import com.renlevex.app.db.model.HistoryModel
import com.renlevex.app.manager.AppItemConfig
import com.renlevex.app.net.HttpService
import com.renlevex.app.net.IBaseResp
import app.common.DateFormatUtil
import app.cache.AppConfig
import app.cache.isNotOfficialHost
import app.data.FeatureType as FT
import app.manager.ConfigManager
import app.manager.HistoryRepository
import app.manager.Navigator
import app.manager.UserStore
import app.media.DialogUtils
import app.media.EventKeys
import app.prompt.model.PromptItem
import app.common.ToastUtil
import app.logging.DebugLog

class HomeFragment : AppBaseFragment(), View.OnClickListener {

    /**
     * lateinit: reading it before initData assigns it throws UninitializedPropertyAccessException,
     * which is what would happen if lazyLoad or openChat ran first.
     */
    lateinit var viewModel: MainViewModel
    /**
     * The same list instance is handed to the history adapter, so it is changed in place and the
     * wrapper is refreshed, never replaced.
     */
    private val historyItems = ArrayList<HistoryModel>()

    override fun initData() {
        super.initData()
        // Scoped to this fragment's own viewModelStore, so the instance is not shared with the
        // hosting activity; app!! throws if the application reference is null.
        viewModel = ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory(app!!)
        ).get(MainViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The setup methods read the fragment's view, which is available here because
        // onViewCreated runs after the view is created.
        setupThemeGrid()
        setupSearchList()
        setupHistoryList()

        // These views share this fragment as their listener, and onClick dispatches on the view
        // id.
        view.findViewById<ImageView>(R.id.bt_chat).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.iv_create_ai).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.iv_header).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_inform).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_inform).visibility = View.GONE
        // Safe call because this view may be absent from the layout; shown only when
        // isNotOfficialHost() is true.
        view.findViewById<TextView>(R.id.tv_test_env)?.visibility =
            if (isNotOfficialHost()) View.VISIBLE else View.GONE

        view.findViewById<TextView>(R.id.tv_ai_hint)?.setOnClickListener {
            activity?.let { DialogUtils.showAiHintDialog(it, false) }
        }
    }

    override fun lazyLoad() {
        DebugLog.error(logTag, "--->onShow()")
        super.lazyLoad()
        // Runs on each lazyLoad, so returning to this page restores the search row and chat
        // button, refreshes login status and picks up history saved since the last load.
        updateSearchVisibility()
    }

    fun updateSearchVisibility() {
        // view!! throws if this is called while the fragment has no view.
        view!!.findViewById<LinearLayout>(R.id.ll_search).visibility = View.VISIBLE
        view!!.findViewById<ImageView>(R.id.bt_chat).visibility = View.VISIBLE
        // The callback result is ignored; the call is made only for its effect inside the view
        // model.
        viewModel.checkLoginStatus { _ -> }
        reloadHistory()
        // The order matters: the search row is first made visible, then hidden for a test user.
        // The chat button stays visible either way.
        if (UserStore.isTestUser()) {
            view!!.findViewById<LinearLayout>(R.id.ll_search).visibility = View.GONE
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_home

    companion object Factory {
        fun create(): HomeFragment = HomeFragment()
    }

    /**
     * Only two ids act here. The title item opens the role screen with ThemeParam(true), the
     * content item with ThemeParam(false), and any other id does nothing.
     */
    fun onThemeItemClick(item: PromptItem) {
        requireLogin {
            if (item.id == FT.KEY_XHS_TITLE.code) {
                Navigator.openAiThemeRole(
                    fragmentActivity, AiThemeActivityForRole.ThemeParam(true)
                )
            } else if (item.id == FT.KEY_XHS_CONTENT.code) {
                Navigator.openAiThemeRole(
                    fragmentActivity, AiThemeActivityForRole.ThemeParam(false)
                )
            }
        }
    }

    fun openCategory(item: PromptItem) {
        // Matches the item id against every FT code; with no match, ft is null and the empty label
        // is passed instead. This method has no login check of its own, so callers wrap it in
        // requireLogin.
        val ft = FT.values().firstOrNull { it.code == item.id }
        activity?.let { Navigator.openAiTextCreate(it, ft?.label ?: "") }
    }

    fun openChat(item: PromptItem) {
        requireLogin {
            // A null result from the view model ends the action before any loading indicator
            // appears.
            val params = viewModel.getOrCreateChat(item) ?: return@requireLogin
            if (item.id == FT.KEY_CHAT_USER1.code ||
                item.id == FT.KEY_CHAT_USER2.code ||
                item.id == FT.KEY_CHAT_USER3.code
            ) {
                // For the three user-chat ids only, the item's type field is copied into
                // params.headerResId.
                params.headerResId = item.type
            }
            // The loading indicator is dismissed inside the callback. Navigation happens whether
            // or not a list arrives, and a null list leaves params.links as it was.
            showLoading()
            viewModel.fetchStringList { list ->
                dismissLoading()
                if (list != null) {
                    val links = ArrayList<LinkModel>()
                    for (s in list) {
                        // Blank strings are dropped: a list of "a", "" and "b" gives two links.
                        if (s.isNotEmpty()) links.add(LinkModel(s))
                    }
                    params.links = links
                }
                Navigator.openIM(fragmentActivity, params)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_inform -> {
                // The dialog's entered text reaches reportIssue through ReportCallback.
                requireLogin {
                    activity?.let {
                        DialogUtils.showInputDialog(
                            it,
                            "输入举报反馈内容，并留下您的联系方式，我们会3个工作日内处理，并反馈给您",
                            title = "举报反馈",
                            cancel = "取消",
                            ok = "提交",
                            callback = ReportCallback(this)
                        )
                    }
                }
            }

            R.id.iv_create_ai -> {
                // Posts the value 1 under the select-tab key; this fragment only sends it and
                // does not handle it.
                LiveEventBus.get(EventKeys.selectTabKey(), Int::class.javaObjectType).post(1)
            }

            R.id.iv_header -> {
                // Opens the profile URL without a login check, unlike the other buttons.
                activity?.let { Navigator.openWeb(it, WebModel(AppConfig.profileUrl)) }
            }

            R.id.bt_chat -> {
                requireLogin {
                    activity?.let {
                        Navigator.openAiToolsImg(it)
                    }
                }
            }

            else -> {}

        }
    }

    fun setupSearchList() {
        // The adapter below treats each item's type field as a drawable id and its context field
        // as the subtitle text.
        val search = arrayListOf(
            PromptItem(
                FT.KEY_AI_CREATE_RE.code,
                "文本润色",
                R.mipmap.ai_create_re,
                "一键润色笔记措辞、话术"
            ),
            PromptItem(
                FT.KEY_AI_CREATE_KX.code,
                "文本扩写",
                R.mipmap.ai_create_kx,
                "基于基础内容扩写语句"
            ),
            PromptItem(
                FT.KEY_AI_CREATE_GX.code,
                "文本改写",
                R.mipmap.ai_create_gx,
                "强力改写笔记风格"
            )
        )

        val adapter = SimpleBaseAdapter<PromptItem>(fragmentActivity, R.layout.item_ai_create,
            search, object : SimpleBaseAdapter.AdapterListener<PromptItem> {
                override fun onBind(vh: BaseViewHolder<PromptItem>, item: PromptItem, pos: Int) {
                    vh.findView<ImageView>(R.id.iv_header)?.setImageResource(item.type)
                    vh.findView<TextView>(R.id.tv_title)?.text = item.title
                    vh.findView<TextView>(R.id.tv_content)?.text = item.context
                    // The listener is set again on every bind, so a recycled row always opens the
                    // item it currently shows.
                    vh.itemView.setOnClickListener { requireLogin { openCategory(item) } }
                }
            })
        view!!.findViewById<RecyclerView>(R.id.rv_search).layoutManager =
            LinearLayoutManager(fragmentActivity, RecyclerView.VERTICAL, false)
        view!!.findViewById<RecyclerView>(R.id.rv_search).adapter = adapter
    }

    fun setupHistoryList() {
        // A safe call is used here, while the lookups further down use view!! and throw if the
        // view is gone.
        view?.findViewById<TextView>(R.id.tv_add_history)?.setOnClickListener {
            requireLogin {
                // No history item is passed here, whereas a row click passes the tapped item with
                // the same first argument.
                Navigator.openEditTemplate(
                    fragmentActivity, EditTemplateActivity.StartParam(1, null)
                )
            }
        }

        // Appends without clearing; a null result leaves the list empty. reloadHistory clears
        // first, so it never adds duplicates.
        HistoryRepository.loadHistory()?.let { historyItems.addAll(it) }

        val adapter = SimpleBaseAdapter<HistoryModel>(
            fragmentActivity,
            R.layout.item_history,
            historyItems,
            object : SimpleBaseAdapter.AdapterListener<HistoryModel> {
                // Runs once per created holder and registers the row for click and long click,
                // which routes taps to the onClick and onLongClick overrides below.
                override fun onViewCreated(vh: BaseViewHolder<HistoryModel>) {
                    super.onViewCreated(vh)
                    vh.setClickListener(vh.itemView)
                    vh.setLongClickListener(vh.itemView)
                }

                override fun onBind(vh: BaseViewHolder<HistoryModel>, item: HistoryModel, pos: Int) {
                    vh.findView<TextView>(R.id.tv_title)?.apply {
                        text = item.title
                        // A null or empty title hides its view, so the row shrinks instead of
                        // showing a blank line. The content view below follows the same rule.
                        visibility =
                            if (item.title.isNullOrEmpty()) View.GONE else View.VISIBLE
                    }

                    vh.findView<TextView>(R.id.tv_content)?.apply {
                        text = item.content
                        visibility =
                            if (item.content.isNullOrEmpty()) View.GONE else View.VISIBLE
                    }

                    vh.findView<TextView>(R.id.tv_date)?.text =
                        DateFormatUtil.formatDate(item.createTime)
                }

                override fun onClick(
                    vh: BaseViewHolder<HistoryModel>,
                    item: HistoryModel,
                    view: View
                ) {
                    // The base behavior runs first; opening the editor then needs a login, and
                    // context!! throws if the fragment is detached.
                    super.onClick(vh, item, view)
                    requireLogin {
                        Navigator.openEditTemplate(
                            context!!, EditTemplateActivity.StartParam(1, item)
                        )
                    }
                }

                override fun onLongClick(
                    vh: BaseViewHolder<HistoryModel>,
                    item: HistoryModel,
                    view: View
                ): Boolean {
                    DialogUtils.showConfirmDialog(
                        context!!,
                        "确认删除当前信息吗?",
                        callback = HistoryDeleteCallback(item, this@HomeFragment)
                    )
                    // The long press is reported as handled. Deleting needs no login, unlike
                    // editing.
                    return true
                }
            })

        // If the wrapper has no inner RecyclerView, no adapter is attached, but the empty view
        // below is still set.
        view!!.findViewById<RecyclerViewWrap>(R.id.rv_history).recyclerView?.apply {
            layoutManager =
                LinearLayoutManager(fragmentActivity, RecyclerView.VERTICAL, false)
            this.adapter = adapter
        }
        // The empty view's action reloads history from the repository.
        view!!.findViewById<RecyclerViewWrap>(R.id.rv_history).setEmptyView(R.layout.empty_history) {
            reloadHistory()
        }
    }

    fun setupThemeGrid() {
        // A null config keeps the fallback tile title, and clicking that tile then does nothing.
        val item = ConfigManager.findConfig("key_viphuodong_android")

        val theme = arrayListOf(
            PromptItem(
                FT.KEY_XHS_TITLE.code,
                "小红书标题",
                R.mipmap.ai_create_xhs_title,
                bgRes = R.mipmap.ai_bq_bg1
            ),
            PromptItem(
                FT.KEY_XHS_CONTENT.code,
                "小红书正文",
                R.mipmap.ai_create_xhs_content,
                bgRes = R.mipmap.ai_bq_bg5
            ),
            PromptItem(
                FT.KEY_WRITE_WARN.code,
                "运营工具箱",
                R.mipmap.ai_create_xhs_tool,
                bgRes = R.mipmap.ai_bq_bg2
            ),
            PromptItem(
                FT.KEY_CUSTOM.code,
                item?.title ?: "会员活动",
                R.mipmap.ai_create_viphuodong,
                bgRes = R.mipmap.ai_bq_bg3
            )
        )

        val adapter =
            SimpleBaseAdapter<PromptItem>(fragmentActivity, R.layout.item_theme_roll,
                theme, ThemeItemAdapterListener(item, this))

        // The span count equals the item count, so the four tiles sit in a single row of four
        // columns.
        view!!.findViewById<RecyclerView>(R.id.rv_theme).layoutManager =
            GridLayoutManager(fragmentActivity, theme.size);
        view!!.findViewById<RecyclerView>(R.id.rv_theme).adapter = adapter
    }

    fun reloadHistory() {
        // Clears before refilling, so repeated calls never duplicate entries; refresh() on the
        // wrapper redraws from the shared list.
        historyItems.clear()
        HistoryRepository.loadHistory()?.let { historyItems.addAll(it) }
        view!!.findViewById<RecyclerViewWrap>(R.id.rv_history).refresh()
    }

    fun reportIssue(desc: String?) {
        // Null or empty text is dropped before any request or loading indicator.
        if (desc == null || desc.isEmpty()) return
        showLoading()
        // A null response counts as failure, because only resp?.isOk() == true shows the success
        // toast.
        HttpService.sendFeedback(desc) { resp: IBaseResp<*>? ->
            dismissLoading()
            if (resp?.isOk() == true) showToast("举报提交成功")
            else showToast("举报提交失败，请重试")
        }
    }

    // Runs the action for a logged-in user, otherwise opens the login page.
    fun requireLogin(block: () -> Unit) {
        if (UserStore.isLoggedIn()) block()
        else Navigator.openLogin(fragmentActivity)
    }

    /**
     * Holds the fragment to reload it after removal. The order is dismiss, remove, reload, toast,
     * so the list already omits the item when the toast shows; context!! throws if the fragment is
     * detached.
     */
    class HistoryDeleteCallback(val item: HistoryModel, val fragment: HomeFragment) :
        DialogUtils.DialogCallback {
        override fun onOk(dlg: Dialog?, result: String?, obj: Any?) {
            dlg?.dismiss()
            HistoryRepository.remove(item)
            fragment.reloadHistory()
            ToastUtil.showShort(fragment.context!!, "删除成功")
        }
    }

    class ReportCallback(val fragment: HomeFragment) : DialogUtils.DialogCallback {
        override fun onOk(dlg: Dialog?, result: String?, obj: Any?) {
            dlg?.dismiss()
            // A null result is skipped here, and reportIssue also rejects an empty one.
            if (result != null) fragment.reportIssue(result)
        }
    }

    /**
     * item is the config found in setupThemeGrid and may be null. The click handler checks special
     * ids in order and falls back to onThemeItemClick.
     */
    class ThemeItemAdapterListener(
        private val item: AppItemConfig?,
        private val fragment: HomeFragment
    ) : SimpleBaseAdapter.AdapterListener<PromptItem> {
        override fun onBind(vh: BaseViewHolder<PromptItem>, data: PromptItem, pos: Int) {
            vh.findView<ImageView>(R.id.iv_icon)?.setImageResource(data.type)
            vh.findView<TextView>(R.id.tv_title)?.text = data.title
            vh.itemView.setOnClickListener {
                // This tile opens the config URL with no login check. It returns even when item is
                // null, so the tap is then ignored.
                if (data.id == FT.KEY_CUSTOM.code) {
                    if (item != null)
                        Navigator.openWeb(
                            fragment.context!!,
                            WebModel(item.url)
                        )
                    return@setOnClickListener
                }
                // openChat runs its own requireLogin, so the login check happens twice on this
                // path. The prompt is built from the SEARCH code and label.
                if (data.id == FT.KEY_CUSTOM_AI.code) {
                    fragment.requireLogin {
                        fragment.openChat(
                            PromptItem(FT.SEARCH.code, FT.SEARCH.label)
                        )
                    }
                    return@setOnClickListener
                }
                // The tools screen opens only for a logged-in user.
                if (data.id == FT.KEY_WRITE_WARN.code) {
                    fragment.requireLogin {
                        Navigator.openAiTools(fragment.context!!)
                    }
                    return@setOnClickListener
                }
                // Any other id goes to onThemeItemClick, which acts only on the two title and
                // content ids.
                fragment.onThemeItemClick(data)
            }
        }

    }
}
