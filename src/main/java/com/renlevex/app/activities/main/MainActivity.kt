/*
 * Hosts a three-page main screen: a ViewPager2 with swiping turned off, whose page is set only by
 * a TabLayout built from three MenuItem entries. initView runs the privacy check, subscribes to
 * LiveEventBus events, and builds the pager before the tabs. Selecting a tab moves the pager, and
 * a page change scrolls the tab indicator back. Login, user-removal and tab-request events arrive
 * through the bus and reuse tab selection. Pressing back on the second tab while UserStore holds a
 * current item clears that item instead of leaving the screen.
 */
package com.renlevex.app.activities.main

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import app.core.AppManager
import app.manager.UserStore
import app.media.DialogUtils
import app.media.EventKeys
import app.media.PrivacyPolicy
import app.ui.menu.MenuItem
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import com.selladex.lib_base.base.BaseFragment
import com.selladex.lib_base.base.CusFragmentAdapter
import com.selladex.lib_base.widgets.tabview.TabItemView
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity
import com.renlevex.app.activities.main.fragments.HomeFragment
import com.renlevex.app.activities.main.fragments.MineFragment
import com.renlevex.app.activities.main.fragments.UserRoleFragment
import com.renlevex.app.activities.main.viewmodel.MainViewModel
import app.logging.DebugLog

class MainActivity : AppBaseActivity(), View.OnClickListener {
    companion object {
        fun start(mContext: Context) {
            mContext.startActivity(Intent(mContext, MainActivity::class.java))
        }
    }

    private lateinit var viewModel: MainViewModel
    private var fragments: ArrayList<BaseFragment> = arrayListOf()

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun initStatusBar() = ImmersionBar.with(this)
        .fitsSystemWindows(false)
        .statusBarColor(getStatusBarColor())
        .init()

    override fun getStatusBarColor(): Int = R.color.app_background

    override fun initData() {
        super.initData()
        // viewModel is lateinit, so any call that reaches it before this assignment throws; the
        // AndroidViewModelFactory hands the application to MainViewModel.
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[MainViewModel::class.java]
    }

    override fun initView() {
        checkAgreement()
        observeEvents()
        setupViewPager()
        setupTabs()
        // The callback is empty, so the login result is not used here.
        viewModel.checkLoginStatus { }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
        }
    }

    override fun interceptBack(): Boolean {
        // This case consumes the back press: it clears the item and posts false on
        // NOTIFY_ROLE_CONTENT. Every other case falls through to the base behaviour.
        if (findViewById<TabLayout>(R.id.tabView).selectedTabPosition == 1 && UserStore.getCurrentItem() != null) {
            UserStore.updateItemInfo(null)
            LiveEventBus.get(EventKeys.NOTIFY_ROLE_CONTENT, Boolean::class.java).post(false)
            return true
        }
        return super.interceptBack()
    }

    // private

    private fun checkAgreement() {
        if (!AppManager.isPrivacyAgreed) {
            // If the user declines, the activity finishes. If they agree, or had already agreed,
            // the AI hint dialog is shown.
            PrivacyPolicy.showPrivacyDialog(
                mContext = this,
                title = "《服务协议》及《隐私政策》",
                message = "这是隐私协议内容...",
            ) { isAgreed ->
                if (!isAgreed) {
                    finish()
                } else {
                    DialogUtils.showAiHintDialog(this)
                }
            }
        } else {
            DialogUtils.showAiHintDialog(this)
        }
    }

    private fun observeEvents() {
        LiveEventBus.get(EventKeys.NOTIFY_LOGIN, Boolean::class.java).observe(this) { onLoginStateChanged(it) }
        // Int::class.javaObjectType is the boxed Integer class, which matches the boxed values an
        // event bus carries, whereas Int::class.java is the primitive int class.
        LiveEventBus.get(EventKeys.NOTIFY_USER_REMOVED, Int::class.javaObjectType).observe(this){
            onUserRemoved(it)
        }
        LiveEventBus.get(EventKeys.REQUEST_SELECT_TAB, Int::class.javaObjectType).observe(this) { index ->
            onTabSelectRequest(index)
        }
    }

    private fun onLoginStateChanged(isLogin: Boolean) {
        DebugLog.debug(getLogTag(), "登录状态变化：$isLogin")
        // This is computed before clearUser, so it compares against the stored state as it was.
        // Example: a false event while the store says logged in gives false, so the user is
        // cleared, tab 0 is selected and nothing is posted. A false event when the store already
        // says logged out gives true, so true is posted.
        val sameAsStored = isLogin == UserStore.isLoggedIn()
        if (!isLogin) {
            // 如果退出登录
            UserStore.clearUser()
            // Back to the first tab; selecting it also moves the pager there.
            findViewById<TabLayout>(R.id.tabView).getTabAt(0)?.select()
        }
        if (sameAsStored) LiveEventBus.get(EventKeys.NOTIFY_ROLE_CONTENT, Boolean::class.java).post(true)
    }

    private fun onUserRemoved(uId: Int) {
        viewModel.deleteUserChats(uId)
    }

    private fun setupViewPager() {
        fragments = arrayListOf(
            HomeFragment.create(),
            UserRoleFragment.createInstance(),
            MineFragment.newInstance()
        )

        findViewById<ViewPager2>(R.id.viewPager).apply {
            adapter = CusFragmentAdapter(this@MainActivity, fragments)
            // The limit equals the page count, three, so every page stays alive once it has been
            // created.
            offscreenPageLimit = fragments.size
            // Swiping is off, so pages change only through the tabs or setCurrentItem.
            isUserInputEnabled = false

            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // setScrollPosition only moves the indicator and does not select a tab, so
                    // onTabSelected does not fire again.
                    this@MainActivity.findViewById<TabLayout>(R.id.tabView).setScrollPosition(position, 0f, true)
                }
            })
        }
    }

    private fun setupTabs() {
        // The tab order must match the fragments order, because the selected tab position is used
        // directly as the pager index.
        val menuItems = arrayListOf(
            MenuItem("首页", R.drawable.icon_tab_home, true) {

            },
            MenuItem("笔记", R.drawable.icon_tab_role) {

            },
            MenuItem("我的", R.drawable.icon_tab_mine) {

            }
        )

        menuItems.forEach { item ->
            findViewById<TabLayout>(R.id.tabView).addTab(
                findViewById<TabLayout>(R.id.tabView).newTab().setCustomView(
                    TabItemView(this, item, R.layout.item_tab).apply {
                        // The tag keeps the MenuItem so that onTabSelected can invoke its onClick.
                        tag = item
                    }
                )
            )
        }

        findViewById<TabLayout>(R.id.tabView).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                (tab?.customView as? TabItemView)?.apply {
                    // Passing false jumps straight to the page without a scroll animation.
                    this@MainActivity.findViewById<ViewPager2>(R.id.viewPager)?.setCurrentItem(this@MainActivity.findViewById<TabLayout>(R.id.tabView).selectedTabPosition, false)
                    isSelected = true
                    (tag as? MenuItem)?.onClick?.invoke()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                (tab?.customView as? TabItemView)?.isSelected = false
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    private fun onTabSelectRequest(index: Int) {
        // An index outside the tab range gives null, so the request is ignored.
        val tab = findViewById<TabLayout>(R.id.tabView).getTabAt(index)
        tab?.select()
    }
}
