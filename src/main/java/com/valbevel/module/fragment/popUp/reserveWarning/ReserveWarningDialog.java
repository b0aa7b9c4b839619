/*
 * Shows the reserve warning pop-up built from reservation data saved in preferences. The
 * constructor parses the stored JSON into ReserveInfo and speaks a formatted message with the
 * translated floor and the space name spaced out by formatDigitsWithSpaces. It then shows a dialog
 * with a title, the formatted content and an OK button. Confirm and cancel both dismiss the dialog
 * and finish the hosting PopUpActivity, and so do both construction error branches.
 */
package com.valbevel.module.fragment.popUp.reserveWarning;

import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.valbevel.module.R;
import com.valbevel.module.activity.popUp.PopUpActivity;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.SpeechManager;
import com.valbevel.tools.ToolUtils;
import com.valbevel.tools.ui.popover.PopoverDialog;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.model.ReserveInfo;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.LogLevel;

public class ReserveWarningDialog {
    private Context context;
    private FileLogger logger = new FileLogger();
    private int orientation = 0;
    private FragmentManager fragmentManager;
    private PreferencesDao userConfig;
    public PopoverDialog dialog;
    /**
     * Stays null when the stored reserve data is the empty string.
     */
    private ReserveInfo reserveInfo;

    public ReserveWarningDialog(Context context, int orientation, FragmentManager fragmentManager) {
        this.context = context;
        this.logger.debugEnabled = AppConfig.isDebugModel();
        this.orientation = orientation;
        this.fragmentManager = fragmentManager;
        userConfig = new PreferencesDao(this.context);
        Gson gson = new Gson();

        // The empty string means there is no saved data, so no speech is made and reserveInfo
        // stays null. In that case formatting the content in showDialog throws, and its catch
        // block finishes the activity.
        if(!"".equals(userConfig.getEnterReserveData())) {
            reserveInfo = gson.fromJson(userConfig.getEnterReserveData(), ReserveInfo.class);
            // The speech uses the spaced-out space name and the translated floor, while the dialog
            // text below passes the raw getFloor and getSpace_name values.
            String tSpaceName = ToolUtils.formatDigitsWithSpaces(reserveInfo.getSpace_name());
            SpeechManager.getInstance().speakFormatted(R.string.valbevel_reserve_will_release,
                    ToolUtils.translateFloor(reserveInfo.getFloor(), userConfig.getLanguage()),
                    tSpaceName);
        }

        // Here the speech starts before the dialog is shown, which is the reverse of the order in
        // ReserveReleaseDialog.
        this.showDialog();
    }

    /**
     * 預約即將釋放 彈窗
     */
    private void showDialog() {
        try {
            //初始化提示dialog
            dialog = new PopoverDialog(context, R.style.valbevel_Dialog,
                    ToolUtils.getLocalizedString(context, userConfig.getLanguage(), R.string.valbevel_reserve_will_release_title),
                    ToolUtils.getLocalizedStringFormat(context, userConfig.getLanguage(), R.string.valbevel_reserve_will_release_content, reserveInfo.getFloor(), reserveInfo.getSpace_name()),
                    ToolUtils.getLocalizedString(context, userConfig.getLanguage(), R.string.valbevel_ok));

            //防止異常出現
            if(!((PopUpActivity)context).isFinishing()){
                // Show is skipped when the activity is already finishing; the listeners are still
                // attached.
                dialog.show();
            }

            // Cancel and confirm behave alike: dismiss, then close the hosting activity.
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

            logger.write(LogLevel.I.getVal(), "show reserveWarning pop success");

        } catch (OutOfMemoryError e){
            // OutOfMemoryError is not an Exception, so it has its own catch; both branches close
            // the pop-up activity.
            logger.write(LogLevel.E.getVal(), "show reserveWarning pop fail：" + e.getMessage());
            PopUpActivity activity = (PopUpActivity) context;
            activity.finish();
        }catch (Exception e) {
            logger.write(LogLevel.E.getVal(), "show reserveWarning pop fail：" + e.getMessage());
            PopUpActivity activity = (PopUpActivity) context;
            activity.finish();
        }
    }

    public void dismissDialog(){
        // Idempotent: the reference is cleared after the first dismiss, so a later call from
        // onDestroy does nothing.
        if(dialog!=null){
            dialog.dismiss();
            dialog = null;
        }
    }
}
