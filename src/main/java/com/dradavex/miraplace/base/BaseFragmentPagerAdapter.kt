/*
 * Fragment pager adapter that records the fragment live at each position, adding it in
 * instantiateItem and dropping it in destroyItem, so callers can reach a visible page through
 * getInstantiatedFragment. Pager state is neither saved nor restored, so pages are rebuilt by the
 * adapter rather than from saved fragment state.
 */
package com.dradavex.miraplace.base

import android.content.Context
import android.os.Parcelable
import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.dradavex.miraplace.extensions.logDebug

abstract class BaseFragmentPagerAdapter(protected var context: Context, fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    /**
     * Holds only pages between instantiateItem and destroyItem; a position with no live page
     * yields null.
     */
    protected var instantiatedFragments = SparseArray<Fragment>()

    abstract fun getInitialCount(): Int

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        // override so we don't do any restoring
    }

    override fun saveState(): Parcelable? {
        // override so we don't do any saving
        return null
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        instantiatedFragments.put(position, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        instantiatedFragments.remove(position)
        super.destroyItem(container, position, item)
    }

    fun getInstantiatedFragment(position: Int): Fragment? {
        try {
            return instantiatedFragments.get(position)
        } catch (e: Exception) {
            e.logDebug()
        }
        return null
    }
}
