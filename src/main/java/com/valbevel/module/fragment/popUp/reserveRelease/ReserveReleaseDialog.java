/*
 * Shows the reserve-release pop-up, speaks its message and closes the hosting PopUpActivity once
 * the user answers. The constructor does all of the setup: it reads the language from
 * PreferencesDao, builds and shows the PopoverDialog, then starts the speech. The context must be
 * a PopUpActivity, because it is cast to one for isFinishing and finish. Both buttons and both
 * error branches end by finishing that activity. dismissDialog and sendReleaseBroadcast are public
 * so that the owning fragment can call them when it is destroyed.
 */
package com.valbevel.module.fragment.popUp.reserveRelease;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentManager;

import com.valbevel.broadcast.BroadcastAction;
import com.valbevel.module.R;
import com.valbevel.module.activity.popUp.PopUpActivity;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.SpeechManager;
import com.valbevel.tools.ToolUtils;
import com.valbevel.tools.ui.popover.PopoverDialog;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.LogLevel;

/**
 * popUpView
 */

public class ReserveReleaseDialog {
    private Context context;
    private FileLogger logger = new FileLogger();
    private int orientation = 0;
    private FragmentManager fragmentManager;
    private PreferencesDao userConfig = null;
    /**
     * Null until showDialog builds it, and null again after dismissDialog, so callers must not
     * assume a live dialog.
     */
    public PopoverDialog dialog;

    public ReserveReleaseDialog(Context context, int orientation, FragmentManager fragmentManager) {
        this.context = context;
        this.logger.debugEnabled = AppConfig.isDebugModel();
        this.orientation = orientation;
        this.fragmentManager = fragmentManager;

        userConfig = new PreferencesDao(context);
        // showDialog catches its own errors, so the speech below still starts even when the dialog
        // could not be built and the activity is already finishing.
        this.showDialog();
        SpeechManager.getInstance().speakResource(R.string.valbevel_reserve_release);
    }

    /**
     * 預約釋放 彈窗
     */
    private void showDialog() {
        // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; both branches
        // log the failure and finish the activity.
        try {
            //初始化提示dialog
            dialog = new PopoverDialog(context, R.style.valbevel_Dialog,
                    ToolUtils.getLocalizedString(context, userConfig.getLanguage(), R.string.valbevel_reserve_release_title),
                    ToolUtils.getLocalizedString(context, userConfig.getLanguage(), R.string.valbevel_reserve_release_content),
                    "");

            //防止異常出現
            if(!((PopUpActivity)context).isFinishing()){
                // Showing a window on an activity that is already finishing can fail, so show is
                // skipped then; the listeners are still attached below.
                dialog.show();
            }

            // Cancel and confirm do the same thing here: drop the dialog, then close the hosting
            // activity.
            dialog.setCancelListener(new PopoverDialog.CancelListener() {
                @Override
                public void onCancel() {
                    dismissDialog();
                    ((PopUpActivity)context).finish();
                }
            });

            dialog.setConfirmListener(new PopoverDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    dismissDialog();
                    ((PopUpActivity)context).finish();
                }
            });

            logger.write(LogLevel.I.getVal(), "show reserveRelease pop success");

        } catch (OutOfMemoryError e){
            logger.write(LogLevel.E.getVal(), "show reserveRelease pop fail：" + e.getMessage());
            PopUpActivity activity = (PopUpActivity) context;
            activity.finish();
        }catch (Exception e) {
            logger.write(LogLevel.E.getVal(), "show reserveRelease pop fail：" + e.getMessage());
            PopUpActivity activity = (PopUpActivity) context;
            activity.finish();
        }
    }

    public void dismissDialog(){
        // The null check plus the reset makes repeat calls harmless, for example from a button and
        // then again from the fragment's onDestroy.
        if(dialog!=null){
            dialog.dismiss();
            dialog = null;
        }
    }

    //發送預約釋放廣播
    public void sendReleaseBroadcast(){
        // The broadcast carries only the action string, with no extras.
        Intent intent  = new Intent(BroadcastAction.AppAction.ACTION_RESERVE_RELEASE.getVal());
        context.sendBroadcast(intent);
    }
}
