/*
 * An AlertDialog whose button actions are collected by its nested Builder and wired up only when
 * the dialog is shown. build copies the Builder's texts, callbacks and flags into the dialog and
 * registers each button with a no-op listener so the button exists. show then replaces the click
 * handling with listeners that run the button's callback, then the shared dismiss callback, then
 * dismiss. cancel runs the dismiss callback only when cancelExecuteDismiss was requested.
 */
package com.dradavex.miraplace.base

import android.app.AlertDialog
import android.content.Context
import com.dradavex.miraplace.extensions.getLanguageString

class BaseAlertDialog(context: Context) : AlertDialog(context) {

    private var positiveButtonText: String? = null
    private var negativeButtonText: String? = null
    private var positiveCallback: (() -> Unit)? = null
    private var negativeCallback: (() -> Unit)? = null
    private var neutralCallback: (() -> Unit)? = null
    private var dismissCallback: (() -> Unit)? = null
    /**
     * When true, cancelling by back press or outside touch also runs dismissCallback; button taps
     * run it regardless.
     */
    private var cancelExecuteDismiss = false

    override fun show() {
        // Buttons are created when the dialog is first shown; getButton returns null until then,
        // so configuration must follow super.show.
        super.show()

        getButton(BUTTON_POSITIVE).setText(positiveButtonText)
        // Setting a listener on the Button view bypasses AlertDialog's automatic dismissal, so
        // each handler calls dismiss itself after its callback and dismissCallback.
        getButton(BUTTON_POSITIVE).setOnClickListener {
            positiveCallback?.invoke()
            dismissCallback?.invoke()
            dismiss()
        }
        getButton(BUTTON_NEGATIVE).setOnClickListener {
            negativeCallback?.invoke()
            dismissCallback?.invoke()
            dismiss()
        }

        getButton(BUTTON_NEUTRAL).setOnClickListener {
            neutralCallback?.invoke()
            dismissCallback?.invoke()
            dismiss()
        }
    }

    override fun cancel() {
        // Button handlers call dismiss, not cancel, so dismissCallback runs only once per close.
        super.cancel()

        if (cancelExecuteDismiss) {
            dismissCallback?.invoke()
        }
    }

    class Builder(private val context: Context, private val message: String) {

        private var title: String? = null
        /**
         * Defaults to the localized ok string, or literal OK when that lookup returns null, so
         * every built dialog has a positive button.
         */
        private var positiveButtonText: String? = context.getLanguageString("ok") ?: "OK"
        private var negativeButtonText: String? = null
        private var positiveCallback: (() -> Unit)? = null
        private var negativeCallback: (() -> Unit)? = null
        private var dismissCallback: (() -> Unit)? = null
        private var neutralButtonText: String? = null
        private var neutralCallback: (() -> Unit)? = null
        private var cancelExecuteDismiss = false
        /**
         * False blocks back-press and outside-touch cancel, so cancelExecuteDismiss then has no
         * effect.
         */
        private var isCancelable: Boolean = true

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun unCancelable(): Builder {
            isCancelable = false
            return this
        }

        fun cancelExecuteDismiss(): Builder {
            cancelExecuteDismiss = true
            return this
        }

        fun setPositiveButtonText(text: String): Builder {
            this.positiveButtonText = text
            return this
        }

        fun setNegativeButtonText(text: String): Builder {
            this.negativeButtonText = text
            return this
        }

        fun setPositiveAction(action: () -> Unit): Builder {
            this.positiveCallback = action
            return this
        }

        fun setNegativeAction(action: () -> Unit): Builder {
            this.negativeCallback = action
            return this
        }

        fun setDismissAction(action: () -> Unit): Builder {
            this.dismissCallback = action
            return this
        }

        fun setNeutralButtonText(text: String): Builder {
            this.neutralButtonText = text
            return this
        }

        fun setNeutralAction(action: () -> Unit): Builder {
            this.neutralCallback = action
            return this
        }

        fun hasNegativeButton(): Builder {
            // Fills in the localized cancel text only if no negative text was set, so calling it
            // after setNegativeButtonText keeps the custom text; if the lookup returns null, build
            // adds no negative button.
            if (negativeButtonText == null) {
                this.negativeButtonText = context.getLanguageString("cancel")
            }
            return this
        }

        fun build(): BaseAlertDialog {
            val alertDialog = BaseAlertDialog(context)
            title?.let { alertDialog.setTitle(it) }
            alertDialog.setMessage(message)
            alertDialog.positiveButtonText = this.positiveButtonText
            alertDialog.negativeButtonText = this.negativeButtonText
            alertDialog.positiveCallback = this.positiveCallback
            alertDialog.negativeCallback = this.negativeCallback
            alertDialog.neutralCallback = this.neutralCallback
            alertDialog.cancelExecuteDismiss = this.cancelExecuteDismiss
            alertDialog.dismissCallback = this.dismissCallback
            alertDialog.setCancelable(isCancelable)
            // 按鈕的點擊行為在show()裡另外設定
            alertDialog.setButton(BUTTON_POSITIVE, positiveButtonText) { _, _ -> }
            // Negative and neutral buttons are added only when their text is non-null; the neutral
            // text is used only here and not copied into the dialog.
            negativeButtonText?.let {
                alertDialog.setButton(BUTTON_NEGATIVE, it) { _, _ -> }
            }
            neutralButtonText?.let {
                alertDialog.setButton(BUTTON_NEUTRAL, it) { _, _ -> }
            }
            return alertDialog
        }
    }
}
