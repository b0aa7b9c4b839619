package com.dradavex.miraplace.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * A DialogFragment whose content is the layout of dialogResId(); subclasses wire it up in
 * duringCreateView.
 */
abstract class BaseDialogFragment : DialogFragment() {

    abstract fun dialogResId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(dialogResId(), container, false)
        duringCreateView(rootView, savedInstanceState)
        return rootView
    }

    open fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {}
}
