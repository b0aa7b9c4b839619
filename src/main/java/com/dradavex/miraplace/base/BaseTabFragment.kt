/*
 * Base for fragments shown inside a tab container: navigation calls are forwarded to the parent
 * BaseTabFragmentContainerFragment and tab selection to MainActivity. When the parent or activity
 * has another type, the safe cast yields null and the call does nothing.
 */
package com.dradavex.miraplace.base

import androidx.fragment.app.Fragment
import com.dradavex.miraplace.activity.MainActivity

abstract class BaseTabFragment : BaseControlToolbarFragment() {

    override fun pushFragment(fragment: Fragment, animate: Boolean, addToBackStack: Boolean, tag: String?) {
        (parentFragment as? BaseTabFragmentContainerFragment)?.pushFragment(fragment, animate, addToBackStack, tag)
    }

    /**
     * Convenience overload: no animation, added to back stack, no tag.
     */
    @JvmOverloads
    fun pushFragment(fragment: Fragment, animate: Boolean = false, addToBackStack: Boolean = true) {
        (parentFragment as? BaseTabFragmentContainerFragment)?.pushFragment(fragment, animate, addToBackStack)
    }

    override fun popThisFragment() {
        (parentFragment as? BaseTabFragmentContainerFragment)?.popThisFragment()
    }

    override fun popAllFragments(remaining: Int) {
        (parentFragment as? BaseTabFragmentContainerFragment)?.popAllFragments(remaining)
    }

    fun selectTab(position: Int) {
        (activity as? MainActivity)?.selectTab(position)
    }
}
