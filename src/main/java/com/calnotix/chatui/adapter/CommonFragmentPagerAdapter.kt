package com.calnotix.chatui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Pages the given fragment instances in list order; a null list gives no pages.
 */
class CommonFragmentPagerAdapter(
    fm: FragmentManager,
    private val fragments: ArrayList<Fragment>?,
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return fragments!![position]
    }

    override fun getCount(): Int {
        return fragments?.size ?: 0
    }
}
