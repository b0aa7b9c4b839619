/*
 * Wires the popover's behaviour. bindButtons gives the cancel and confirm areas press feedback and
 * click handling, and bindTexts copies the title, content and note given at construction into text
 * views. Both click handlers call the matching listener if one is set and then dismiss the
 * PopoverDialog, so a listener can be set at any time before the click.
 */
package com.valbevel.tools.ui.popover;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbevel.module.R;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;

public class PopoverBinder {

    private Context context;
    private PopoverDialog dialog;
    private PopoverDialog.CancelListener cancelListener;
    private PopoverDialog.ConfirmListener confirmListener;

    private FileLogger logger = new FileLogger();

    private String title;
    private String content;
    private String note;

    public PopoverBinder(Context context, PopoverDialog dialog,
                         String title, String content, String note) {
        this.context = context;
        this.dialog = dialog;

        logger.debugEnabled = AppConfig.isDebugModel();

        this.title = title;
        this.content = content;
        this.note = note;
    }

    public void setCancelListener(PopoverDialog.CancelListener listener) {
        this.cancelListener = listener;
    }

    public void setConfirmListener(PopoverDialog.ConfirmListener listener) {
        this.confirmListener = listener;
    }

    /**
     * The parameters are final because the anonymous listeners below read them.
     */
    public void bindButtons(final LinearLayout cancelFrame,
                            final ImageView cancelIcon,
                            final LinearLayout confirmFrame) {
        cancelFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Shows the pressed close icon on finger down and restores the normal icon on
                // finger up. Other actions leave the icon as it is.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    cancelIcon.setImageBitmap(
                            ToolUtils.getBitmap(context, R.mipmap.valbevel_ic_popover_close_press)
                    );
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    cancelIcon.setImageBitmap(
                            ToolUtils.getBitmap(context, R.mipmap.valbevel_ic_popover_close)
                    );
                }
                // Returning false leaves the touch unconsumed, so the view still processes it and
                // the click listener below fires.
                return false;
            }
        });
        cancelFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss is called.
                if (cancelListener != null) cancelListener.onCancel();
                PopoverBinder.this.dialog.dismiss();
            }
        });

        confirmFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Gives the confirm area the same press feedback by swapping its background
                    // between two colour drawables.
                    confirmFrame.setBackground(ToolUtils.getDrawable(context, R.color.valbevel_btn_press_blue));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    confirmFrame.setBackground(ToolUtils.getDrawable(context, R.color.valbevel_btn_blue));
                }
                return false;
            }
        });
        confirmFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) confirmListener.onConfirm();
                PopoverBinder.this.dialog.dismiss();
            }
        });
    }

    public void bindTexts(TextView title, TextView content, TextView note) {
        title.setText(this.title);
        content.setText(this.content);
        // An empty note leaves the note view with the text it already has. A null note is not
        // equal to the empty string, so it is passed to setText.
        if (!"".equals(this.note)) {
            note.setText(this.note);
        }
    }
}
