/*
 * A non-cancelable popover dialog. Its constructor inflates a fixed layout, styles twelve of its
 * views through PopoverViewBinder, and then passes the cancel icon, the two button frames and
 * three text views to PopoverBinder for touch, click and text handling. The cancel and confirm
 * listener setters forward to that binder, which calls them on click before dismissing the dialog.
 */
package com.valbevel.tools.ui.popover;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbevel.module.R;
import com.valbevel.tools.FileLogger;
import com.valbevel.utils.AppConfig;

public class PopoverDialog extends Dialog {

    private Context context;
    private PopoverViewBinder viewBinder;
    private PopoverBinder binder;
    private FileLogger logger = new FileLogger();

    public PopoverDialog(Context context, final int themeResId, String title, String content, String note) {
        super(context, themeResId);

        logger.debugEnabled = AppConfig.isDebugModel();

        // Back presses and outside touches do not dismiss the dialog. Only the cancel and confirm
        // areas do, through PopoverBinder.
        setCancelable(false);
        this.context = context;
        // Must come before every findViewById below, which would otherwise return null.
        setContentView(R.layout.valbevel_general_pop_dialog);
        viewBinder = new PopoverViewBinder(context);
        binder = new PopoverBinder(context, PopoverDialog.this, title, content, note);
        // bindViews sets the starting close icon and button colour, which the touch handlers
        // attached in bindButtons later swap.
        bindViews();
        bindButtons();
    }

    private void bindViews() {
        viewBinder.bindView(findViewById(R.id.GPD_RL_Frame_LL));
        viewBinder.bindView(findViewById(R.id.GPD_RL_LL_TitleFrame_RL));
        viewBinder.bindView(findViewById(R.id.GPD_RL_LL_RL_TitleFrame_LL));
        viewBinder.bindView(findViewById(R.id.GPD_RL_LL_RL_LL_Title_TV));
        viewBinder.bindView(findViewById(R.id.GPD_RL_LL_RL_CancelBtnFrame1_LL));
        viewBinder.bindView(findViewById(R.id.GPD_RL_LL_RL_LL_CancelBtnFrame2_LL));
        viewBinder.bindView(findViewById(R.id.GPD_RL_LL_RL_LL_CancelBtnIV_IV));
        viewBinder.bindView(findViewById(R.id.GPD_RL_LL_GaryLine_TV));
        viewBinder.bindView(findViewById(R.id.GPD_RL_LL_TitleContentFrame_LL));
        viewBinder.bindView(findViewById(R.id.GPD_RL_LL_LL_TitleContent_TV));
        viewBinder.bindView(findViewById(R.id.GPD_RL_LL_BtnFrame_LL));
        viewBinder.bindView(findViewById(R.id.GPD_RL_LL_LL_OpenGate_TV));
    }

    private void bindButtons() {
        // The casts assume the layout declares these ids with these view types. A mismatch throws
        // ClassCastException.
        binder.bindButtons(
                ((LinearLayout) this.findViewById(R.id.GPD_RL_LL_RL_LL_CancelBtnFrame2_LL)),
                ((ImageView) this.findViewById(R.id.GPD_RL_LL_RL_LL_CancelBtnIV_IV)),
                (LinearLayout) this.findViewById(R.id.GPD_RL_LL_BtnFrame_LL)
        );
        binder.bindTexts(
                ((TextView) this.findViewById(R.id.GPD_RL_LL_RL_LL_Title_TV)),
                ((TextView) this.findViewById(R.id.GPD_RL_LL_LL_TitleContent_TV)),
                ((TextView) this.findViewById(R.id.GPD_RL_LL_LL_OpenGate_TV))
        );
    }

    public void setCancelListener(CancelListener listener) {
        binder.setCancelListener(listener);
    }

    public void setConfirmListener(ConfirmListener listener) {
        binder.setConfirmListener(listener);
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface CancelListener {
        void onCancel();
    }
}
