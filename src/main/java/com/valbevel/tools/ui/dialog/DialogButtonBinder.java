/*
 * Adds the positive and negative buttons to a MessageDialog's builder, creates the AlertDialog
 * from it, stores that dialog back in the MessageDialog and shows it. Each button handler looks up
 * the MessageDialog's listener when clicked, calls it if set, then dismisses the created dialog.
 */
package com.valbevel.tools.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import com.valbevel.module.R;
import com.valbevel.tools.FileLogger;
import com.valbevel.utils.AppConfig;

public class DialogButtonBinder {

    private Context context;
    private MessageDialog dialog;

    private FileLogger logger = new FileLogger();

    public DialogButtonBinder(Context context, MessageDialog dialog) {
        this.context = context;
        this.dialog = dialog;

        logger.debugEnabled = AppConfig.isDebugModel();
    }

    /**
     * An empty label leaves that button out, and a null label throws NullPointerException. The
     * context must be an Activity because it is cast without a check.
     */
    public void show(String positiveText, String negativeText) {
        if (!positiveText.equals(""))
            dialog.builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The onClick parameter named dialog hides the field, so the outer instance is
                    // named explicitly. The listener is fetched at click time, so one set after
                    // construction still applies.
                    if (DialogButtonBinder.this.dialog.getPositiveListener() != null)
                        DialogButtonBinder.this.dialog.getPositiveListener().onPositiveClick();
                    DialogButtonBinder.this.dialog.dialog.dismiss();
                }
            });
        if (!negativeText.equals(""))
            dialog.builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogButtonBinder.this.dialog.getNegativeListener() != null)
                        DialogButtonBinder.this.dialog.getNegativeListener().onNegativeClick();
                    DialogButtonBinder.this.dialog.dialog.dismiss();
                }
            });

        // Must come after both button calls, since create() builds the dialog from whatever the
        // builder holds at that moment.
        dialog.dialog = dialog.builder.create();

        /* 设置点击屏幕Dialog不消失 */
        dialog.dialog.setCancelable(false);
        /* Activity 未结束时才显示 Dialog */
        if (!((Activity) context).isFinishing()) {
            dialog.dialog.show();

            // getButton returns the buttons only once the dialog is shown. A label left empty
            // produces no button, so the style is applied only when both buttons exist.
            Button btn1 = dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button btn2 = dialog.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (btn1 != null && btn2 != null) {
                btn1.setTextAppearance(R.style.valbevel_DialogBtnTextAppearance);
                btn2.setTextAppearance(R.style.valbevel_DialogBtnTextAppearance);
            }
        }
    }
}
