/*
 * Parking-confirmation pop-up that also runs a timeout. The constructor shows the dialog, speaks
 * the prompt, then schedules a one-shot Timer for AppConfig.getSpaceEnterWaitTime(). "Yes" starts
 * Bluetooth tracking, while "No" broadcasts a walk-sensor unregister and resets the scan and walk
 * preferences. Both buttons broadcast that the enter button should be disabled, cancel the timer,
 * dismiss the dialog and finish the activity. If the timer fires first, ParkingCheckTask runs on
 * AppConfig.executor: it calls restartWalkTime, then finishes the activity unless the parking
 * record shows a reserve or locker open. The dialog and timeoutTimer fields are shared across the
 * main, timer and executor threads.
 */
package com.valbevel.module.fragment.popUp.spaceEnter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentManager;

import com.valbevel.broadcast.BroadcastAction;
import com.valbevel.module.R;
import com.valbevel.module.activity.popUp.PopUpActivity;
import com.valbevel.services.BluetoothService;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.SpeechManager;
import com.valbevel.tools.ToolUtils;
import com.valbevel.tools.ui.popover.PopoverDialog;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.model.ParkingRecord;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.LogLevel;

import java.util.Timer;
import java.util.TimerTask;

/**
 * popUpView
 */

public class SpaceEnterDialog {
    private Context context;
    private FileLogger logger = new FileLogger();
    private int orientation = 0;
    private FragmentManager fragmentManager;
    private PreferencesDao userConfig;
    public PopoverDialog dialog;
    /**
     * Null when no timeout is pending, either because none was scheduled or because cancelTimer
     * cleared it.
     */
    private Timer timeoutTimer;

    public SpaceEnterDialog(Context context, int orientation, FragmentManager fragmentManager) {
        this.context = context;
        this.logger.debugEnabled = AppConfig.isDebugModel();
        this.orientation = orientation;
        this.fragmentManager = fragmentManager;
        userConfig = new PreferencesDao(context);

        this.showDialog();
        SpeechManager.getInstance().speakResource(R.string.valbevel_parked_confirm);

        //等待逾時後檢查停車狀態
        if (timeoutTimer == null && !((PopUpActivity)context).isFinishing()) {
            timeoutTimer = new Timer();
            // Timer.schedule takes a delay in milliseconds, and the task runs once on the Timer's
            // own thread.
            timeoutTimer.schedule(new EnterTimeoutTask(), AppConfig.getSpaceEnterWaitTime().intValue());
        }
    }

    /**
     * 停車確認 彈窗
     */
    private void showDialog() {
        try {
            //初始化提示dialog
            dialog = new PopoverDialog(context, R.style.valbevel_Dialog,
                    ToolUtils.getLocalizedString(context, userConfig.getLanguage(), R.string.valbevel_navergation_parking_finish_hint),
                    ToolUtils.getLocalizedString(context, userConfig.getLanguage(), R.string.valbevel_navergation_parking_finish),
                    "");

            //防止異常出現
            if (!((PopUpActivity)context).isFinishing()){
                dialog.show();
            }

            dialog.setCancelListener(new PopoverDialog.CancelListener() {
                @Override
                public void onCancel() {
                    logger.write(LogLevel.I.getVal(), "按下 停車 否 setIsScanP false");
                    Intent walkIntent = new Intent(BroadcastAction.WalkSensorAction.ACTION_WALK_SENSOR_UNREGISTER.getVal());
                    context.sendBroadcast(walkIntent);
                    cancelTimer(); //取消tiimer

                    // Resets the walk state: no restart, scanning off, and walk time set to the
                    // empty string.
                    PreferencesDao mpd = new PreferencesDao(context);
                    mpd.setRestartWalkTime(false);
                    mpd.setIsScanP(false);
                    mpd.setWalkTime("");

                    // The disable broadcast is sent before the dialog closes, in both the No and
                    // Yes paths.
                    disableEnterButton(context);
                    dismissDialog();

                    PopUpActivity activity = (PopUpActivity) context;
                    activity.finish();
                }
            });

            dialog.setConfirmListener(new PopoverDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // The service can be null; tracking is then skipped, but the pop-up still
                    // closes.
                    BluetoothService bluetoothService = ((PopUpActivity)context).getBluetoothService();
                    logger.write(LogLevel.I.getVal(), "按下 停車 是 bluetoothService:" + bluetoothService);
                    disableEnterButton(context);

                    if(bluetoothService!=null)
                        bluetoothService.startTracking(false);

                    cancelTimer(); //取消tiimer
                    dismissDialog();

                    PopUpActivity activity = (PopUpActivity) context;
                    activity.finish();
                }
            });

            logger.write(LogLevel.I.getVal(), "show spaceEnter pop success");

        } catch (OutOfMemoryError e){
            logger.write(LogLevel.E.getVal(), "show spaceEnter pop fail：" + e.getMessage());
            cancelTimer(); //取消tiimer
            PopUpActivity activity = (PopUpActivity) context;
            activity.finish();
        }catch (Exception e) {
            logger.write(LogLevel.E.getVal(), "show spaceEnter pop fail：" + e.getMessage());
            cancelTimer(); //取消tiimer
            PopUpActivity activity = (PopUpActivity) context;
            activity.finish();
        }
    }

    //取消逾時計時器
    public void cancelTimer(){
        // Safe to call repeatedly; cancel stops the pending task if it has not run yet.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Sets the restart-walk flag only when getIsScanP is true, but always closes the popup.
     * Called from the fragment's onDestroy and from the timeout check.
     */
    public void restartWalkTime(){
        PreferencesDao mpd = new PreferencesDao(context);
        if (mpd.getIsScanP()) {
            logger.debug("SpaceEnterListener", "---mpd.setRestartWalkTime(true)---");
            logger.write(LogLevel.I.getVal(), "---mpd.setRestartWalkTime(true)---");
            mpd.setRestartWalkTime(true);
        }
        // The dismiss happens whether or not the flag was set; on the timeout path this call runs
        // on an executor thread.
        dismissDialog();
    }

    private void disableEnterButton(final Context context) {
        Intent intent = new Intent(BroadcastAction.AppAction.SPCAE_ENTER_BTN_DISABLE.getVal());
        context.sendBroadcast(intent);
    }

    /**
     * Synchronized on this instance so the null check and the reset happen together, even when the
     * main thread and the timeout task both reach it.
     */
    public synchronized void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Runs on the Timer thread and only hands the check off to an AsyncTask on AppConfig.executor.
     */
    private class EnterTimeoutTask extends TimerTask {
        @Override
        public void run() {
            new ParkingCheckTask().executeOnExecutor(AppConfig.executor);
        }
    }

    /**
     * The result is always null, and onCheckResult is an empty hook that onPostExecute calls on
     * the main thread.
     */
    class ParkingCheckTask extends AsyncTask<Object, String, String> {
        @Override
        protected String doInBackground(Object... Objects) {
            return checkParkingState(Objects);
        }

        @Override
        protected void onPostExecute(String result) {
            onCheckResult(result);
        }

        protected void onCheckResult(String result) {
        }

        protected String checkParkingState(Object... Objects) {
            PreferencesDao mpd = new PreferencesDao(context);

            // restartWalkTime runs first, so the restart flag is set and the dialog is dismissed
            // before the record is read.
            restartWalkTime();
            ParkingRecord record = mpd.getRecord();
            // The activity is finished only when both the reserve and the locker are closed; if
            // either is open, the dialog is gone but the activity stays.
            if(!record.is_assigned_reserve_open() && !record.isLocker_open()){
                PopUpActivity activity = (PopUpActivity) context;
                if (!activity.isFinishing())
                    activity.finish();
            }
            // Always null, so onPostExecute and onCheckResult receive null.
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
