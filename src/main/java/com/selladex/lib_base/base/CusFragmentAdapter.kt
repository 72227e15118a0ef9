/*
 * ViewPager2 adapter that shows a fixed list of already-built fragments. The page count equals the
 * list size.
 */
package com.selladex.lib_base.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

open class CusFragmentAdapter(fActivity:FragmentActivity, var fragments:ArrayList<BaseFragment>):FragmentStateAdapter(fActivity) {

    override fun createFragment(position: Int): Fragment {
        // Returns the instance held in the list rather than building a new one.
        return fragments[position]
    }

    override fun getItemCount(): Int {
        return fragments.size
    }
}
