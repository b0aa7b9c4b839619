/*
 * Shows a dialog made of a content area and an optional positive/negative button panel, configured
 * entirely through fragment arguments. A subclass's Builder writes the options into a Bundle,
 * onCreate reads them back, and duringCreateView finds the shared views, lets the subclass inflate
 * its content, wires the buttons and then calls onFinishCreateView. Button clicks and cancellation
 * are reported, tagged with the dialog ID, to a SimpleDialogCallbacks taken from the host context
 * or the parent fragment. onStart sizes the window and, unless full width was requested, makes the
 * content's ancestors wrap and center horizontally.
 */
package com.dradavex.miraplace.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.fragment.app.FragmentManager
import com.dradavex.miraplace.R
import com.dradavex.miraplace.extensions.getLanguageString

open class BaseSimpleDialogFragment : BaseDialogFragment() {

    /**
     * Implemented by the host activity or parent fragment; every call carries dialogID so one host
     * can tell several dialogs apart.
     */
    interface SimpleDialogCallbacks {
        fun onDialogPositiveButtonClick(dialogID: Int)
        fun onDialogNegativeButtonClick(dialogID: Int)
        fun onDismissDialog(dialogID: Int)
    }

    /**
     * Options are stored only in the argument Bundle built here, so they survive re-creation of
     * the fragment.
     */
    abstract class Builder(private val dialogID: Int) {

        private var positiveButtonText: String? = null
        private var negativeButtonText: String? = null
        /**
         * Without this the negative button stays hidden even when a negative text was set.
         */
        private var hasNegativeButton: Boolean = false
        private var hideButtonPanel: Boolean = false
        /**
         * When set, a cancel (back press or outside touch) also reports onDismissDialog; otherwise
         * a cancel reports nothing.
         */
        private var cancelExecuteDismiss: Boolean = false
        private var isCancelable: Boolean = true
        private var fillWidth: Boolean = false
        private var isClubStyle: Boolean = false

        fun setPositiveButtonText(positiveButtonText: String): Builder {
            this.positiveButtonText = positiveButtonText
            return this
        }

        fun setNegativeButtonText(negativeButtonText: String): Builder {
            this.negativeButtonText = negativeButtonText
            return this
        }

        fun hasNegativeButton(): Builder {
            hasNegativeButton = true
            return this
        }

        fun hideButtonPanel(): Builder {
            hideButtonPanel = true
            return this
        }

        fun cancelExecuteDismiss(): Builder {
            cancelExecuteDismiss = true
            return this
        }

        fun unCancelable(): Builder {
            isCancelable = false
            return this
        }

        fun fillWidth(): Builder {
            fillWidth = true
            return this
        }

        fun isClubStyle(): Builder {
            isClubStyle = true
            return this
        }

        /**
         * Runs last inside build, after the base keys are written, so a subclass can add its own
         * entries; reusing a base key name overwrites that option.
         */
        protected abstract fun setMoreArguments(args: Bundle)

        protected abstract fun instantiateFragment(args: Bundle): BaseSimpleDialogFragment

        fun build(): BaseSimpleDialogFragment {
            return instantiateFragment(Bundle().apply {
                // Keys are the fragment's property names, the same references onCreate reads with,
                // so a rename changes both sides together.
                putInt(BaseSimpleDialogFragment::dialogID.name, dialogID)
                putString(BaseSimpleDialogFragment::positiveButtonText.name, positiveButtonText)
                putString(BaseSimpleDialogFragment::negativeButtonText.name, negativeButtonText)
                putBoolean(BaseSimpleDialogFragment::hasNegativeButton.name, hasNegativeButton)
                putBoolean(BaseSimpleDialogFragment::hideButtonPanel.name, hideButtonPanel)
                putBoolean(BaseSimpleDialogFragment::cancelExecuteDismiss.name, cancelExecuteDismiss)
                // Literal key matching the literal read in onCreate, because isCancelable is
                // inherited rather than declared in this class.
                putBoolean("isCancelable", isCancelable)
                putBoolean(BaseSimpleDialogFragment::fillWidth.name, fillWidth)
                putBoolean(BaseSimpleDialogFragment::isClubStyle.name, isClubStyle)
                setMoreArguments(this)
            })
        }
    }

    lateinit var flContentContainer: FrameLayout
    lateinit var llButtonPanel: LinearLayout
    lateinit var tvPositive: TextView
    lateinit var tvNegative: TextView
    lateinit var llBackground: LinearLayout
    lateinit var vSpacing: View

    /**
     * Set from the arguments in onCreate; 0 when no ID was given.
     */
    var dialogID = 0
        private set
    private var hasNegativeButton = false
    private var hideButtonPanel = false
    private var positiveButtonText: String? = null
    private var negativeButtonText: String? = null
    private var cancelExecuteDismiss = false
    private var fillWidth = false

    protected var isClubStyle = false

    /**
     * Set in onAttach from the context and replaced in duringCreateView when the parent fragment
     * implements the interface, so a parent fragment takes precedence over the activity.
     */
    private var callbacks: SimpleDialogCallbacks? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is SimpleDialogCallbacks) callbacks = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogID = arguments?.getInt(BaseSimpleDialogFragment::dialogID.name, 0) ?: 0
        positiveButtonText = arguments?.getString(BaseSimpleDialogFragment::positiveButtonText.name, null)
        negativeButtonText = arguments?.getString(BaseSimpleDialogFragment::negativeButtonText.name, null)
        hasNegativeButton = arguments?.getBoolean(BaseSimpleDialogFragment::hasNegativeButton.name, false) ?: false
        hideButtonPanel = arguments?.getBoolean(BaseSimpleDialogFragment::hideButtonPanel.name, false) ?: false
        cancelExecuteDismiss = arguments?.getBoolean(BaseSimpleDialogFragment::cancelExecuteDismiss.name, false) ?: false
        // getBoolean without a default yields false for a missing key, so the true fallback only
        // applies when there are no arguments at all.
        isCancelable = arguments?.getBoolean("isCancelable") ?: true
        fillWidth = arguments?.getBoolean(BaseSimpleDialogFragment::fillWidth.name, false) ?: false
        isClubStyle = arguments?.getBoolean(BaseSimpleDialogFragment::isClubStyle.name, false) ?: false
    }

    override fun onStart() {
        super.onStart()
        // With fillWidth the window spans the screen; otherwise it wraps, and the ancestor walk
        // below stops the wrapped content from being stretched.
        val width = if(fillWidth) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        // flContentContainer is assigned in duringCreateView, so this depends on the view existing
        // before onStart.
        if(!fillWidth) tryToWrapContent(flContentContainer)
    }

    @CallSuper
    @SuppressLint("SetTextI18n")
    override fun duringCreateView(rootView: View, savedInstanceState: Bundle?) {
        // Android only accepts a window feature request before the window content is set, hence
        // this runs first.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // callbacks can also come from the parent fragment
        val parentFragment = parentFragment
        if(parentFragment is SimpleDialogCallbacks) callbacks = parentFragment

        tvNegative = rootView.findViewById(R.id.tv_dialog_negative)
        tvPositive = rootView.findViewById(R.id.tv_dialog_positive)
        flContentContainer = rootView.findViewById(R.id.fl_dialog_content_container)
        llButtonPanel = rootView.findViewById(R.id.ll_button_panel)
        llBackground = rootView.findViewById(R.id.dialog_background)
        vSpacing = rootView.findViewById(R.id.dialog_spacing)

        // The subclass fills the container before the button panel is configured.
        inflateDialogContent(rootView, flContentContainer, savedInstanceState)

        llButtonPanel.visibility = if(hideButtonPanel) View.GONE else View.VISIBLE
        tvNegative.visibility = if(hasNegativeButton) View.VISIBLE else View.GONE
        // Without builder texts the labels fall back to the "ok" and "cancel" language strings.
        tvPositive.text = positiveButtonText ?: getLanguageString("ok")
        tvNegative.text = negativeButtonText ?: getLanguageString("cancel")
        // The button callback runs before dismiss and onDismissDialog after it, so the host learns
        // the choice before the dismiss notice.
        tvNegative.setOnClickListener {
            callbacks?.onDialogNegativeButtonClick(dialogID)
            dismiss()
            callbacks?.onDismissDialog(dialogID)
        }
        tvPositive.setOnClickListener {
            callbacks?.onDialogPositiveButtonClick(dialogID)
            dismiss()
            callbacks?.onDismissDialog(dialogID)
        }

        // Runs after all base wiring, so a subclass can still change button texts or listeners
        // here.
        onFinishCreateView(rootView, savedInstanceState)
    }

    @CallSuper
    protected open fun inflateDialogContent(rootView: View, container: ViewGroup, savedInstanceState: Bundle?) {
    }

    @CallSuper
    protected open fun onFinishCreateView(rootView: View, savedInstanceState: Bundle?) {
    }

    /**
     * Cancelling skips the button listeners, so this is the only place a cancel can report a
     * dismiss.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if(cancelExecuteDismiss) callbacks?.onDismissDialog(dialogID)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // With a fragment already added under this tag the call does nothing, so repeated calls
        // show one dialog.
        if(manager.findFragmentByTag(tag) == null) super.show(manager, tag)
    }

    /**
     * Recurses upward from the given view: each ancestor gets width WRAP_CONTENT and, for
     * FrameLayout or WindowManager params, CENTER_HORIZONTAL gravity; the topmost ancestor
     * requests the layout pass. For container → root layout → window decor, all three ancestors
     * are changed but the container itself is not.
     */
    private fun tryToWrapContent(view: View) {
        // walks up the view parents, centering each horizontally and making it wrap its content
        val parentView = view.parent as? View
        // Reached when the starting view has no View parent; nothing is resized, only relaid out.
        if (parentView == null) {
            view.requestLayout()
            return
        }
        parentView.run {
            try {
                when(layoutParams){
                    is FrameLayout.LayoutParams -> {
                        (layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
                    }
                    is WindowManager.LayoutParams -> {
                        (layoutParams as WindowManager.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
                    }
                }
            }catch (e: ClassCastException){
                requestLayout()
                return
            }
            this.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            // The recursion ends at the first ancestor with no parent, which then triggers one
            // layout pass.
            if(this.parent != null) tryToWrapContent(this)
            else requestLayout()
        }
    }

    /**
     * The layout must contain every id looked up in duringCreateView, or those lookups fail.
     */
    override fun dialogResId(): Int = R.layout.dialog_base_simple
}
