/*
 * Hosts the role picker as tabs kept in step with a ViewPager2, with one UserRoleListFragment per
 * category. The parent list from the view model is first stored in AppManager, where list
 * fragments look up parent titles. The pages are then rebuilt with the fixed mine and all tabs
 * first and the fetched categories after them. The tab layout and the pager each push their
 * selection to the other, and after a load the tab of the last saved parent id is selected.
 */
package com.renlevex.app.activities.userrole

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import app.core.AppManager
import core.app.common.data.RoleConstants
import app.manager.UserStore
import com.google.android.material.tabs.TabLayout
import com.selladex.lib_base.base.BaseFragment
import com.selladex.lib_base.base.CusFragmentAdapter
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseFragment
import com.renlevex.app.activities.main.model.ItemParentModel
import com.renlevex.app.activities.main.viewmodel.UserRoleViewModel
import app.logging.DebugLog
import app.util.thread.runOnMain

/** 角色切换页面 */
class UserRoleSetFragment : AppBaseFragment() {
    private lateinit var mViewModel: UserRoleViewModel
    /**
     * The pager adapter holds this same list object; loadData clears and refills it, then notifies
     * the adapter.
     */
    private val fragments = ArrayList<BaseFragment>()
    private var pagerAdapter: CusFragmentAdapter? = null

    companion object {
        fun newInstance(): UserRoleSetFragment {
            return UserRoleSetFragment()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.user_role_set_layout
    }

    override fun initData() {
        super.initData()
        mViewModel = ViewModelProvider(viewModelStore, ViewModelProvider.AndroidViewModelFactory(app!!)).get(UserRoleViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTabLayout()
        setupViewPager()
        loadData()
    }

    private fun buildTabModels(): ArrayList<ItemParentModel> {
        val mineModel = ItemParentModel().apply {
            id = RoleConstants.mineKey
            title = "我的"
            type = RoleConstants.parentType
        }
        val allModel = ItemParentModel().apply {
            id = RoleConstants.allKey
            title = "全部"
            type = RoleConstants.parentType
        }
        // Mine is at position 0 and all at 1; loadData's default index of 1 depends on this order.
        return arrayListOf(mineModel, allModel)
    }

    private fun setupTabLayout() {
        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                DebugLog.debug(logTag, "onTabSelected----->${requireView().findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition}")
                // A tab tap moves the pager. The pager's callback below moves the indicator with
                // setScrollPosition instead of select(), which keeps the two listeners from
                // looping.
                requireView().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(requireView().findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition, true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    private fun setupViewPager() {
        activity?.let { act ->
            pagerAdapter = CusFragmentAdapter(act, fragments)
            requireView().findViewById<ViewPager2>(R.id.viewPager).setAdapter(pagerAdapter)
            requireView().findViewById<ViewPager2>(R.id.viewPager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    requireView().findViewById<TabLayout>(R.id.tabLayout).setScrollPosition(position, 0f, true)
                }
            })
        }
    }

    private fun loadData() {
        DebugLog.info(logTag, "loadData->加载数据....")
        // The loading indicator is shown only while the fragment is visible, but it is dismissed
        // in every case.
        if (fragmentVisible) showLoading()
        mViewModel.loadParentList { list: List<ItemParentModel>? ->
            runOnMain {
                dismissLoading()
                // Parent items are stored before the list fragments are created, so their title
                // lookups can find them.
                AppManager.setParentItems(list)
                fragments.clear()
                val allModels = ArrayList<ItemParentModel>().apply {
                    addAll(buildTabModels())
                    if (!list.isNullOrEmpty()) {
                        addAll(list)
                    }
                }
                allModels.forEach { model ->
                    fragments.add(UserRoleListFragment.newInstance(model))
                    view?.findViewById<TabLayout>(R.id.tabLayout)?.addTab(
                        requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText(model.title).setTag(model)
                    )
                }
                pagerAdapter?.notifyDataSetChanged()
                val id = UserStore.getSelectedParentId()
                // With no saved id the position is 1, the all tab. A saved id matching the third
                // fetched category gives 2+2=4. An id that is no longer present gives -1, which
                // falls back to 1.
                val pos = (if (id != null) allModels.indexOfFirst { it.id == id } else 1).takeIf { it >= 0 } ?: 1
                view?.findViewById<TabLayout>(R.id.tabLayout)?.let { tabLayout ->
                    tabLayout.postDelayed({
                        view?.findViewById<TabLayout>(R.id.tabLayout)?.let {
                            selectTab(it, pos)
                        }
                    }, 100)
                }
            }
        }
    }

    private fun selectTab(tabLayout: TabLayout, index: Int) {
        // An index beyond the tab count returns a null tab, and nothing is selected.
        tabLayout.getTabAt(index)?.select()
    }
}
