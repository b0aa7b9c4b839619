/*
 * Keeps at most one indeterminate, non-cancelable progress dialog on screen, created and dismissed
 * on the given activity's UI thread; a null activity makes either call do nothing.
 */
package com.dradavex.miraplace.dialog

import android.app.Activity
import android.app.ProgressDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.dradavex.miraplace.R

object ProgressDialogSingleton {

    private var progressDialog: ProgressDialog? = null

    fun show(activity: Activity?, message: String? = null) {
        activity?.runOnUiThread {
            // Closes any dialog still showing before the reference is replaced, so repeated show
            // calls do not stack dialogs.
            dismiss(activity)

            progressDialog = ProgressDialog(activity).apply {
                isIndeterminate = true
                setCancelable(false)
                window?.run {
                    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
                show()
                setContentView(R.layout.widget_no_text_progress_dialog)
            }

        }
    }

    fun dismiss(activity: Activity?) {
        activity?.runOnUiThread {
            if (progressDialog?.isShowing == true) {
                progressDialog?.dismiss()
            }
        }
    }
}
