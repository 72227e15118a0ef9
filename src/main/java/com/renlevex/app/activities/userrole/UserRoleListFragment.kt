/*
 * Shows a two-column grid of role items for the parent category passed to the constructor, and
 * lets a logged-in user pick one. Once the view exists, an adapter is bound to the shared items
 * list. The list is then filled from the view model, or from UserStore for the mine key, and each
 * fill replaces items and refreshes the adapter and the wrapper's empty state. Results for the all
 * key are shuffled before display. A click stores the item and posts roleChanged when logged in,
 * or opens login otherwise, and only the mine tab reloads on refresh events.
 */
package com.renlevex.app.activities.userrole

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import app.core.AppManager
import core.app.common.data.RoleConstants
import app.media.EventKeys
import app.manager.Navigator
import app.manager.UserStore
import app.cache.buildDownloadPath
import app.common.loadWithOptions
import com.jeremyliao.liveeventbus.LiveEventBus
import com.selladex.lib_base.widgets.recycler.BaseViewHolder
import com.selladex.lib_base.widgets.recycler.RecyclerViewWrap
import com.selladex.lib_base.widgets.recycler.SimpleBaseAdapter
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseFragment
import com.renlevex.app.activities.main.model.ItemInfoModel
import com.renlevex.app.activities.main.model.ItemParentModel
import com.renlevex.app.activities.main.viewmodel.UserRoleViewModel
import app.logging.DebugLog

/** 角色列表页面 */
class UserRoleListFragment(private val parentModel: ItemParentModel? = null) :
    AppBaseFragment() {
    private lateinit var mViewModel: UserRoleViewModel
    private var adapter: SimpleBaseAdapter<ItemInfoModel>? = null
    /**
     * The adapter holds this same list object, so every load clears and refills it in place and
     * must then call notifyListChanged.
     */
    private val items = ArrayList<ItemInfoModel>()

    companion object {
        fun newInstance(parentModel: ItemParentModel): UserRoleListFragment {
            return UserRoleListFragment(parentModel)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.user_role_list_layout
    }

    override fun initData() {
        super.initData()
        // The view model is scoped to this fragment's own viewModelStore, so each list fragment
        // gets a separate instance.
        mViewModel = ViewModelProvider(viewModelStore, ViewModelProvider.AndroidViewModelFactory(app!!)).get(UserRoleViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        // The adapter must be attached before loadData, because the mine branch fills items
        // synchronously and notifyListChanged needs an adapter to refresh.
        setupRecyclerView()
        observeEvents()
        loadData()
    }

    private fun setupRecyclerView() {
        val recyclerView = requireView().findViewById<RecyclerViewWrap>(R.id.rvList).recyclerView
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        adapter = SimpleBaseAdapter(
            requireContext(),
            R.layout.user_role_item_layout,
            items,
            object : SimpleBaseAdapter.AdapterListener<ItemInfoModel> {
                override fun onBind(holder: BaseViewHolder<ItemInfoModel>, item: ItemInfoModel, index: Int) {
                    holder.findView<TextView>(R.id.tv_title)?.let { v ->
                        parentModel?.let { data ->
                            if (data.id == RoleConstants.allKey || data.id == RoleConstants.mineKey) {
                                // The all and mine tabs mix items from many parents, so each card
                                // shows its own parent's title from AppManager. It falls back to
                                // this tab's title when that parent is not found; with a null
                                // parentModel the title is left unchanged.
                                val parent = AppManager.findParentItem(item.pId)
                                v.text = (parent?.title ?: data.title).toString()
                            } else {
                                v.text = data.title.toString()
                            }
                        }
                    }
                    holder.findView<ImageView>(R.id.iv_bg)?.let { v ->
                        val bgPath = buildDownloadPath(item.bgIcon)
                        v.loadWithOptions(bgPath, 0, R.drawable.placeholder_bg)
                    }
                    holder.findView<ImageView>(R.id.iv_icon)?.let { v ->
                        val size = v.context.resources.getDimensionPixelOffset(R.dimen.cus_item_size)
                        val iconPath = buildDownloadPath(item.userIcon)
                        v.loadWithOptions(iconPath, size)
                    }
                    holder.findView<TextView>(R.id.tv_name)?.let { v -> v.text = item.title }
                    holder.findView<TextView>(R.id.tv_content)?.let { v -> v.text = item.context }
                }
                
                override fun onViewCreated(holder: BaseViewHolder<ItemInfoModel>) {
                    super.onViewCreated(holder)
                    // Makes the whole card the click target, so taps reach onClick below.
                    holder.setClickListener(holder.itemView)
                }
                
                override fun onClick(holder: BaseViewHolder<ItemInfoModel>, item: ItemInfoModel, view: View) {
                    super.onClick(holder, item, view)
                    handleItemClick(item)
                }
            }
        )
        // The empty view's retry button reruns loadData with the same parent.
        requireView().findViewById<RecyclerViewWrap>(R.id.rvList).setEmptyView(R.layout.common_empty_layout, ::onRetryClick)
        requireView().findViewById<RecyclerViewWrap>(R.id.rvList).recyclerView.adapter = adapter
    }

    private fun observeEvents() {
        // Only the mine tab subscribes, bound to this fragment's lifecycle; other tabs reload only
        // through retry.
        parentModel?.takeIf { it.id == RoleConstants.mineKey }?.let {
            LiveEventBus.get(EventKeys.refresh, Boolean::class.java).observe(this, ::onRefreshEvent)
        }
    }

    private fun loadData() {
        DebugLog.debug(logTag, "loadData----->${this}")
        parentModel?.let { data ->
            if (data.id == RoleConstants.allKey) {
                // For the all key, the fetched list is shuffled, so the order changes on every
                // load.
                mViewModel.loadItemList(data.id, data.type.toString()) { list: List<ItemInfoModel>? ->
                    items.clear()
                    shuffle(list)?.let { items.addAll(it) }
                    notifyListChanged()
                }
            } else if (data.id == RoleConstants.mineKey) {
                // The mine list comes straight from UserStore, without a view model call.
                items.clear()
                items.addAll(UserStore.getItemList())
                notifyListChanged()
            } else {
                mViewModel.loadItemList(data.id, data.type.toString()) { list: List<ItemInfoModel>? ->
                    items.clear()
                    // A null result leaves the grid empty, and the empty view shows.
                    list?.let { items.addAll(it) }
                    notifyListChanged()
                }
            }
        }
    }

    private fun notifyListChanged() {
        adapter?.notifyDataSetChanged()
        // If the view is already gone, only the adapter is notified; otherwise the wrapper also
        // refreshes its empty state.
        view?.findViewById<RecyclerViewWrap>(R.id.rvList)?.updateState()
    }

    /**
     * Takes a random element out of a copy and appends it, repeating until the copy is empty. For
     * [A,B,C], an index in 0..2 picks, say, B, and then an index in 0..1 picks from [A,C]. The
     * input is untouched, null returns null, and an empty list returns an empty list.
     */
    private fun shuffle(list: List<ItemInfoModel>?): List<ItemInfoModel>? {
        if (null == list) return list
        val tempList = ArrayList(list)
        var topIndex = tempList.size
        val models = ArrayList<ItemInfoModel>()
        while (topIndex > 0) {
            val index = (Math.random() * topIndex).toInt()
            tempList.removeAt(index)?.let { models.add(it) }
            topIndex = tempList.size
        }
        return models
    }

    private fun handleItemClick(model: ItemInfoModel) {
        activity?.let { act ->
            if (UserStore.isLoggedIn()) {
                // Records which tab the pick came from; UserRoleSetFragment reads this id to
                // reopen at that tab.
                UserStore.setSelectedParentId(parentModel?.id)
                UserStore.updateItemInfo(model)
                // Saving the item alone does not update other screens; listeners on roleChanged
                // react to this post.
                LiveEventBus.get(EventKeys.roleChanged, Boolean::class.java).post(true)
            } else {
                Navigator.openLogin(act)
            }
        }
    }

    private fun onRefreshEvent(event: Boolean?) {
        loadData()
    }

    private fun onRetryClick(v: View) {
        loadData()
    }
}
