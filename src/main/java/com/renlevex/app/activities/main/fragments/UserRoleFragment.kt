/*
 * Chooses which child fragment fills fl_content according to UserStore's current item:
 * UserRoleInfoFragment for an existing item, or UserRoleSetFragment when it is null. The choice is
 * made once in onCreate and again on every role-change event from LiveEventBus, each time
 * replacing the previous child.
 */
package com.renlevex.app.activities.main.fragments

import android.os.Bundle
import app.manager.UserStore
import app.media.EventKeys
import com.jeremyliao.liveeventbus.LiveEventBus
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseFragment
import com.renlevex.app.activities.userrole.UserRoleInfoFragment
import com.renlevex.app.activities.userrole.UserRoleSetFragment

class UserRoleFragment : AppBaseFragment() {

    companion object {
        fun createInstance() = UserRoleFragment()
    }

    private fun observeRoleChange() {
        // observe(this) ties the subscription to this fragment's lifecycle, and the posted Boolean
        // is ignored because the state is read again from UserStore.
        LiveEventBus.get(EventKeys.roleChangeKey(), Boolean::class.java)
            .observe(this) { _ ->
                showRoleFragment()
            }
    }

    private fun showRoleFragment() {
        val currentItem = UserStore.getCurrentItem()

        val fragment: AppBaseFragment = if (currentItem != null) {
            UserRoleInfoFragment.create(currentItem)
        } else {
            UserRoleSetFragment.newInstance()
        }

        childFragmentManager.beginTransaction().apply {
            replace(R.id.fl_content, fragment)
            // The commit runs at once and does not throw after the state is saved, so an event
            // that arrives late still swaps the child, at the cost of that change not being
            // restored.
            commitNowAllowingStateLoss()
        }
    }

    override fun getLayoutId() = R.layout.activity_main_role_layout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registers the observer before the first child is shown, so both paths go through
        // showRoleFragment.
        observeRoleChange()

        showRoleFragment()
    }
}
