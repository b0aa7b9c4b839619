/*
 * A non-cancelable Android dialog that shows the locker unlock screen. It inflates its layout,
 * hands each view to LockerViewStyler for sizing, images and localized text, and hands the buttons
 * and reserve label to DialogButtonBinder. Callers register cancel and confirm callbacks through
 * the setters, which pass straight to the binder. Either button runs its callback and then
 * dismisses the dialog.
 */
package com.valbevel.tools.ui.locker;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbevel.module.R;
import com.valbevel.tools.FileLogger;
import com.valbevel.utils.AppConfig;

public class LockerDialog extends Dialog {
    private FileLogger logger = new FileLogger();

    private Context context;
    private LockerViewStyler lockerStyler;
    private DialogButtonBinder buttonController;

    public LockerDialog(Context context, int themeId) {
        super(context, themeId);
        logger.debugEnabled = AppConfig.isDebugModel();
        // With cancelling off, the back key and outside touches don't close the dialog, so its two
        // buttons are the way out.
        setCancelable(false);
        this.context = context;
        // The layout must be set before bindViews and bindActions, because both look up views by
        // id in it.
        setContentView(R.layout.valbevel_locker_dialog);

        lockerStyler = new LockerViewStyler(context);
        buttonController = new DialogButtonBinder(context, this);

        bindViews();
        bindActions();
    }

    /**
     * Each view is routed by the styler's id dispatch, and an id it doesn't match is ignored.
     */
    private void bindViews() {
        lockerStyler.applyStyle(findViewById(R.id.LD_RL_Frame_LL));
        lockerStyler.applyStyle(findViewById(R.id.LD_RL_LL_TitleFrame_RL));

        lockerStyler.applyStyle(findViewById(R.id.LD_RL_LL_RL_TitleIVFrame_LL));
        lockerStyler.applyStyle(findViewById(R.id.LD_RL_LL_RL_LL_TitleIV_IV));

        lockerStyler.applyStyle(findViewById(R.id.LD_RL_LL_RL_CancelBtnFrame1_LL));
        lockerStyler.applyStyle(findViewById(R.id.LD_RL_LL_RL_LL_CancelBtnFrame2_LL));
        lockerStyler.applyStyle(findViewById(R.id.LD_RL_LL_RL_LL_CancelBtnIV_IV));

        lockerStyler.applyStyle(findViewById(R.id.LD_RL_LL_RL_TitleFrame2_LL));
        lockerStyler.applyStyle(findViewById(R.id.LD_RL_LL_RL_LL_Title_TV));

        lockerStyler.applyStyle(findViewById(R.id.LD_RL_LL_RL_RL_ReserveContentMainFrame_LL));
        lockerStyler.applyStyle(findViewById(R.id.LD_RL_LL_RL_RL_LL_ReserveContentSubFrame_LL));
        lockerStyler.applyStyle(findViewById(R.id.LD_RL_LL_RL_RL_LL_LL_ReserveMainContent_TV));
        lockerStyler.applyStyle(findViewById(R.id.LD_RL_LL_RL_RL_LL_LL_ReserveSubContent_TV));
        lockerStyler.applyStyle(findViewById(R.id.LD_RL_LL_RL_RL_ReserveContentMainFrame_LL));

        lockerStyler.applyStyle(findViewById(R.id.LD_RL_LL_BtnFrame_LL));
        lockerStyler.applyStyle(findViewById(R.id.LD_RL_LL_LL_OpenGate_TV));
    }

    private void bindActions() {
        buttonController.bindButtons(
                (LinearLayout) findViewById(R.id.LD_RL_LL_RL_LL_CancelBtnFrame2_LL),
                (LinearLayout) findViewById(R.id.LD_RL_LL_BtnFrame_LL)
        );
        // The label is filled once, here, from the reserve data stored at construction time. Data
        // saved later does not update a dialog that is already built.
        buttonController.showSpaceLocation((TextView) findViewById(R.id.LD_RL_LL_RL_RL_LL_LL_ReserveMainContent_TV));
    }

    /**
     * May be called after construction, because the binder's handlers read the listener only when
     * a button is clicked.
     */
    public void setCancelListener(CancelListener listener) { buttonController.setCancelListener(listener); }
    public void setConfirmListener(ConfirmListener listener) { buttonController.setConfirmListener(listener); }

    public interface CancelListener { void onCancel(); }
    public interface ConfirmListener { void onConfirm(); }
}
