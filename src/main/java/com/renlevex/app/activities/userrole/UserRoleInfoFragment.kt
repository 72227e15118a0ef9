/*
 * Shows one role item's header and a two-column grid of its stored contents, with a second tab
 * that holds exam text. initData gets the view model. onViewCreated binds the header, builds the
 * adapter over dataList, and registers the refresh observer and the click handlers. onStart then
 * reloads dataList and picks the tab by whether the list has anything in it. Taps open the AI
 * creation screen, and long presses delete an entry after the user confirms.
 */
package com.renlevex.app.activities.userrole

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import app.cache.buildDownloadPath
import app.common.DateFormatUtil
import app.manager.Navigator
import app.manager.UserStore
import app.media.DialogUtils
import app.media.EventKeys
import app.common.loadUrl
import app.common.loadWithOptions
import com.jeremyliao.liveeventbus.LiveEventBus
import com.selladex.lib_base.widgets.recycler.BaseViewHolder
import com.selladex.lib_base.widgets.recycler.RecyclerViewWrap
import com.selladex.lib_base.widgets.recycler.SimpleBaseAdapter
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseFragment
import com.renlevex.app.activities.main.model.ItemInfoModel
import com.renlevex.app.activities.main.model.ItemParentModel
import com.renlevex.app.activities.userrole.viewmodel.UserRoleInfoViewModel
import com.renlevex.app.db.model.RoleContentInfo
import java.util.Date
import app.common.GsonUtil
import app.common.ToastUtil

/**
 * itemInfo comes only from the constructor. When it is null, the header stays unbound, the list
 * stays empty and the add button shows a toast.
 */
class UserRoleInfoFragment(private var itemInfo: ItemInfoModel? = null) : AppBaseFragment() {

    private lateinit var mViewModel: UserRoleInfoViewModel
    private var adapter: SimpleBaseAdapter<RoleContentInfo>? = null
    /**
     * This is the adapter's backing list. It is never replaced, only cleared and refilled, so the
     * adapter and the wrapper always read the same instance.
     */
    private val dataList = arrayListOf<RoleContentInfo>()

    override fun initData() {
        super.initData()
        // The view model is scoped to this fragment's own store. The app!! call expects the base
        // class to have set app before initData runs.
        mViewModel = ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory(app!!)
        ).get(UserRoleInfoViewModel::class.java)
    }

    override fun onStart() {
        super.onStart()
        // Loading comes before switchTab so the tab choice reflects fresh data. For example, an
        // empty result shows the exam tab instead of the grid.
        loadRoleContents()
        switchTab(dataList.isNotEmpty())
    }

    companion object Factory {

        /**
         * Unlike the bare constructor, create also records an ItemParentModel with the model's pId
         * in UserStore as ignored before it returns the fragment.
         */
        fun create(model: ItemInfoModel): UserRoleInfoFragment {
            val fragment = UserRoleInfoFragment(model)
            val ignoreParent = ItemParentModel()
            ignoreParent.id = model.pId
            UserStore.ignoreParent(ignoreParent)
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A logged-out user only gets the login screen launched on top; the view setup below still
        // runs.
        if (!UserStore.isLoggedIn()) {
            Navigator.openLogin(requireContext())
        }
        initViews()
        observeRefreshEvent()
        initClickListeners()
    }

    private fun loadRoleContents() {
        // The list is cleared first, so a null itemInfo or a null result from the view model
        // leaves it empty rather than stale.
        dataList.clear()
        itemInfo?.let { info ->
            mViewModel.loadRoleContents(info)?.let { dataList.addAll(it) }
        }
        // The view!! call means this may only run while the view exists, which holds for onStart
        // and the refresh callbacks.
        view!!.findViewById<RecyclerViewWrap>(R.id.rvList).refresh()
    }

    private fun openRoleContent(info: RoleContentInfo) {
       // apply changes the passed object itself, so a tapped list item keeps the current user id
       // after navigation.
       activity?.let { Navigator.openAiCreate(it, info.apply { userId= UserStore.getUserIdString() }) }
    }

    /**
     * The selected state of the two tab labels mirrors the visible pane, so exactly one label is
     * highlighted at a time.
     */
    private fun switchTab(showList: Boolean) {
        if (showList) {
            view!!.findViewById<RecyclerViewWrap>(R.id.rvList).visibility = View.VISIBLE
            view!!.findViewById<ScrollView>(R.id.ll_exam).visibility = View.GONE
        } else {
            view!!.findViewById<RecyclerViewWrap>(R.id.rvList).visibility = View.GONE
            view!!.findViewById<ScrollView>(R.id.ll_exam).visibility = View.VISIBLE
        }
        view!!.findViewById<TextView>(R.id.tv_list).isSelected = showList
        view!!.findViewById<TextView>(R.id.tv_exam).isSelected = !showList
    }

    private fun initClickListeners() {
        // Back clears the stored item info and posts true on the post-refresh key. It does not
        // close this fragment directly.
        view!!.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            UserStore.updateItemInfo(null)
            LiveEventBus.get(EventKeys.refreshPostKey(), Boolean::class.java).post(true)
        }

        view!!.findViewById<ImageView>(R.id.iv_add_content).setOnClickListener {
            val info = itemInfo ?: return@setOnClickListener ToastUtil.showShort(requireContext(), "参数不对")
            // A new entry takes pId from the item and childId from the item's id, and it carries
            // the whole item serialized as JSON in model_json.
            RoleContentInfo().apply {
                pId = info.pId
                childId = info.id
                model_json = GsonUtil.gson.toJson(info)
                openRoleContent(this@apply)
            }
        }
    }

    private fun observeRefreshEvent() {
        // The observer is bound to this fragment's lifecycle and reloads on any posted value. It
        // does not call switchTab, so the current tab stays as it is.
        LiveEventBus.get(EventKeys.refreshObserveKey(), Boolean::class.java).observe(this) {
            loadRoleContents()
        }
    }

    private fun initRecyclerView() {
        val recyclerView = view!!.findViewById<RecyclerViewWrap>(R.id.rvList).recyclerView
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        adapter = SimpleBaseAdapter<RoleContentInfo>(
            requireContext(), R.layout.item_user_role_content_list, dataList,
            object : SimpleBaseAdapter.AdapterListener<RoleContentInfo> {
                override fun onViewCreated(holder: BaseViewHolder<RoleContentInfo>) {
                    super.onViewCreated(holder)
                    holder.setClickListener(holder.itemView)
                    holder.setLongClickListener(holder.itemView)
                }

                override fun onBind(
                    holder: BaseViewHolder<RoleContentInfo>,
                    item: RoleContentInfo,
                    position: Int
                ) {
                    holder.findView<TextView>(R.id.tv_content_title)?.text = item.title
                    holder.findView<TextView>(R.id.tv_content_desc)?.text = item.content
                    // The time is read as epoch milliseconds. A blank or non-numeric value falls
                    // back to now, so "abc" shows today's month and day.
                    holder.findView<TextView>(R.id.tv_time)?.text =
                        DateFormatUtil.format(Date(item.time.toLongOrNull()
                            ?: System.currentTimeMillis()), "MM月dd日")
                }

                override fun onClick(
                    holder: BaseViewHolder<RoleContentInfo>,
                    item: RoleContentInfo,
                    view: View
                ) {
                    super.onClick(holder, item, view)
                    openRoleContent(item)
                }

                override fun onLongClick(
                    holder: BaseViewHolder<RoleContentInfo>,
                    item: RoleContentInfo,
                    view: View
                ): Boolean {
                    // The position is captured at the moment of the long press and used later in
                    // the confirm callback, so the removal notice targets the row that was
                    // pressed.
                    val adapterPosition = holder.adapterPosition
                    DialogUtils.showConfirmDialog(
                        context!!,
                        "确认删除当前信息吗?",
                        callback = object : DialogUtils.DialogCallback {
                            override fun onOk(
                                dialog: Dialog?,
                                editMsg: String?,
                                data: Any?
                            ) {
                                dialog?.dismiss()
                                // The entry is removed from storage first, then from the local list.
                                mViewModel.deleteRoleContent(item)
                                dataList.remove(item)
                                adapter?.notifyItemRemoved(adapterPosition)
                                this@UserRoleInfoFragment.view!!
                                    .findViewById<RecyclerViewWrap>(R.id.rvList).updateState()
                            }
                        })
                    // Returning true consumes the long press, so it is not also handled as a
                    // normal click.
                    return true
                }
            })
        view!!.findViewById<RecyclerViewWrap>(R.id.rvList).recyclerView.adapter = adapter
        // Tapping the empty view reloads the list
        view!!.findViewById<RecyclerViewWrap>(R.id.rvList).setEmptyView(R.layout.empty_layout_content) {
            loadRoleContents()
        }
    }

    /**
     * Both image paths go through buildDownloadPath. Only the background image has a placeholder,
     * header_bg.
     */
    private fun bindHeaderData() {
        itemInfo?.let { info ->
            view!!.findViewById<ImageView>(R.id.iv_bg)
                .loadWithOptions(buildDownloadPath(info.infoIcon), placeholder = R.drawable.header_bg)
            view!!.findViewById<ImageView>(R.id.iv_header)
                .loadUrl(buildDownloadPath(info.userIcon))
            view!!.findViewById<TextView>(R.id.tv_title).text =info.title
            view!!.findViewById<TextView>(R.id.tv_desc).text = info.userDesc
            view!!.findViewById<TextView>(R.id.tv_exam_title).text = info.examTitle
            view!!.findViewById<TextView>(R.id.tv_exam_content).text = info.examContent
        }
    }

    private fun initViews() {
        // The header is bound and the adapter is attached before the tab clicks are wired.
        // Switching tabs only toggles visibility and never reloads data.
        bindHeaderData()
        initRecyclerView()
        view!!.findViewById<TextView>(R.id.tv_exam).setOnClickListener { switchTab(false) }
        view!!.findViewById<TextView>(R.id.tv_list).setOnClickListener { switchTab(true) }
    }

    /**
     * This layout must contain every id the methods above look up, or the non-null findViewById
     * results fail at runtime.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_user_roles_info

    }
}
