/*
 * Feeds a fixed list of fragments to a ViewPager. Under BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only
 * the page on screen is resumed.
 */
package com.quaderio.ui.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The pages of a ViewPager; each page gives its tab title.
 */
class FragmentAdapter(fragmentManager: FragmentManager, private val context: Context, private val fragments: List<Fragment>) :
        FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    interface View {
        fun getTitle(): Int
    }

    override fun getItem(position: Int) = fragments[position]

    override fun getCount() = fragments.size

    /**
     * A page that doesn't implement View has no tab title (null).
     */
    override fun getPageTitle(position: Int): CharSequence? =
            (fragments[position] as? View)?.let { context.getString(it.getTitle()) }
}
