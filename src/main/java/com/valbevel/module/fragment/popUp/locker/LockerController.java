/*
 * Drives the popup for lowering a parking locker. Building it shows a LockerDialog when the stored
 * locker-open flag is set and, if reservation data is stored, speaks its floor and space. Cancel
 * broadcasts a delayed locker re-show and closes the activity; confirm broadcasts the network-fail
 * variant, starts a LockerDownTask on AppConfig.executor and closes the activity without waiting.
 * The task sends the request through GarageClient and, back on the main thread, maps the response
 * to success or failure broadcasts, clears the locker-open flag, may ping two hosts on network
 * failure and pushes a log line.
 */
package com.valbevel.module.fragment.popUp.locker;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valbevel.broadcast.BroadcastAction;
import com.valbevel.module.R;
import com.valbevel.module.activity.popUp.PopUpActivity;
import com.valbevel.module.http.GarageClient;
import com.valbevel.services.BluetoothService;
import com.valbevel.services.NetworkStateService;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.SpeechManager;
import com.valbevel.tools.ToolUtils;
import com.valbevel.tools.ui.locker.LockerDialog;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.model.ReserveInfo;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.LockerStatus;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.ResultStatus;

public class LockerController {
    private FileLogger log = new FileLogger();
    private int orientation = 0;
    /**
     * Owned by this controller instance. dismissDialog closes only the dialog this instance
     * created.
     */
    private LockerDialog lockerDialog;

    private FragmentManager fragmentManager;
    private Context context;
    private PreferencesDao userPrefs;
    private Gson gson = new Gson();
    private ReserveInfo lockerInfo;
    private LockerDownTask lockerDownTask;
    /**
     * The context must be a PopUpActivity, since the dialog callbacks cast it to finish the
     * activity.
     */
    public LockerController(Context context, int orientation, FragmentManager fragmentManager, String direction) {
        this.context = context;
        this.log.debugEnabled = AppConfig.isDebugModel();
        this.orientation = orientation;
        this.fragmentManager = fragmentManager;
        this.userPrefs = new PreferencesDao(context);
        showDialog();
        // An empty string means no stored reservation, so nothing is spoken; otherwise the JSON is
        // parsed into ReserveInfo with Gson.
        if (!"".equals(userPrefs.getEnterReserveData())) {
            lockerInfo = gson.fromJson(userPrefs.getEnterReserveData(), new TypeToken<ReserveInfo>() {
            }.getType());
            String spaceName = ToolUtils.formatDigitsWithSpaces(lockerInfo.getSpace_name());
            String floor = ToolUtils.translateFloor(lockerInfo.getFloor(), userPrefs.getLanguage());
            SpeechManager.getInstance().speakFormatted(R.string.valbevel_arrived_reservation, floor, spaceName);
        }
    }

    private void showDialog() {
        try {
            // The dialog and its listeners are created even when the locker-open flag keeps it
            // hidden.
            lockerDialog = new LockerDialog(context, R.style.valbevel_Dialog);

            lockerDialog.setCancelListener(new LockerDialog.CancelListener() {
                @Override
                public void onCancel() {
                    // Holding BluetoothService.bleSyncLock orders this with any other code that
                    // synchronizes on the same lock while the tracking flag is set and the
                    // broadcast goes out.
                    synchronized (BluetoothService.bleSyncLock) {
                        log.writeLogFile(LogLevel.I.getVal(), "按下取消降地鎖");
                        sendShowLockerBroadcast();
                        dismissDialog();
                        ((PopUpActivity) context).finish();
                    }
                }
            });
            lockerDialog.setConfirmListener(new LockerDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    log.writeLogFile(LogLevel.I.getVal(), "按下降地鎖 IP:" + userPrefs.getLockerIP());
                    // This broadcast goes out before the request starts, whatever its outcome.
                    sendNetworkFailBroadcast();
                    dismissDialog();
                    // The task runs on the executor, and finish() does not cancel it.
                    lockerDown(userPrefs.getLockerIP());
                    ((PopUpActivity) context).finish();
                }
            });
            // Shown only when the activity is not closing, the dialog is not already up and the
            // stored locker-open flag is true.
            if (!((PopUpActivity) context).isFinishing() && !lockerDialog.isShowing() ) {
                if (userPrefs.getLockerOpen()) {
                    lockerDialog.show();
                }
            }
            log.writeLogFile(LogLevel.I.getVal(), "show locker pop success");
        } catch (OutOfMemoryError ex) {
            log.writeLogFile(LogLevel.E.getVal(), "show locker pop fail："+ex.getMessage());
            ((PopUpActivity) context).finish();
        } catch (Exception ex) {
            log.writeLogFile(LogLevel.E.getVal(), "show locker pop fail："+ex.getMessage());
            ((PopUpActivity) context).finish();
        }
    }

    private void lockerDown(String ip) {
        // A new request starts only if none exists, the last was cancelled or it has finished, so
        // repeated confirms cannot run two requests at once from one controller.
        if (null == lockerDownTask || lockerDownTask.isCancelled() || lockerDownTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            // isLockerDown is set before the request; onResult resets it only on a network
            // failure.
            userPrefs.setIsLockerDown(true);
            lockerDownTask = new LockerDownTask(ip, LockerStatus.LOCKER_OFF.getVal());
            lockerDownTask.executeOnExecutor(AppConfig.executor);
            log.writeLogFile(LogLevel.I.getVal(), "sPoolWorkQueue size："+AppConfig.workQueue.size());
        }
    }

    /**
     * Stays true once a task was created, even after it finishes; LockerFragment uses it to decide
     * who clears the locker-open flag.
     */
    public boolean hasLockerDownTask() {
        return lockerDownTask != null;
    }

    private void sendShowLockerBroadcast() {
        BluetoothService.setTrackingFlag(true);
        Intent intent = new Intent(BroadcastAction.AppAction.DELAY_SHOW_LOCKER.getVal());
        context.sendBroadcast(intent);
    }

    private void sendNetworkFailBroadcast() {
        BluetoothService.setTrackingFlag(true);
        Intent intent = new Intent(BroadcastAction.AppAction.NETWORK_FAIL_DELAY_SHOW_LOCKER.getVal());
        context.sendBroadcast(intent);
    }

    private void sendLockerDownSuccess() {
        Intent intent = new Intent(BroadcastAction.AppAction.LOCKER_DOWN_SUCCESS.getVal());
        context.sendBroadcast(intent);
    }

    private void sendLockerDownFail() {
        Intent intent = new Intent(BroadcastAction.AppAction.LOCKER_DOWN_FAIL.getVal());
        context.sendBroadcast(intent);
    }

    public void dismissDialog() {
        if (null != lockerDialog) {
            lockerDialog.dismiss();
            lockerDialog = null;
        }
    }

    public class LockerDownTask extends AsyncTask {
        private String ip;
        /**
         * Read from AppConfig when the task is built and sent as the device token.
         */
        private String deviceToken = AppConfig.getLockerPort();
        private String status;

        public LockerDownTask(String ip, String status) {
            this.ip = ip;
            this.status = status;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runInBackground(params);
        }

        /**
         * Runs on a background thread and returns GarageClient's response text unchanged.
         */
        protected String runInBackground(Object... arg) {
            log.writeLogFile(LogLevel.I.getVal(), "Locker Down start post");
            String response = new GarageClient(context).controlGateAndLocker(ip, deviceToken, status);
            log.writeLogFile(LogLevel.I.getVal(), "Locker Down response:" + response);
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((String) result);
        }

        protected void onResult(String params) {
            PreferencesDao preferences = new PreferencesDao(context);
            // Tasks from lockerDown always carry LOCKER_OFF. The checks are substring tests in
            // order, so a response holding both the OK and FAIL values counts as success because
            // OK is tested first.
            if (status.equals(LockerStatus.LOCKER_OFF.getVal())) {
                if (params.contains(LockerStatus.LOCKER_OK.getVal())) {
                    ToolUtils.cancelAlarm(context, BroadcastAction.AppAction.ACTION_RESERVE_WARNING.getVal());
                    sendLockerDownSuccess();
                } else if (params.contains(LockerStatus.LOCKER_FAIL.getVal())) {
                    sendLockerDownFail();
                } else if (params.contains(ResultStatus.NETWORK_FAIL.getVal())) {
                    // On network failure no broadcast is sent; only isLockerDown is reset to
                    // false.
                    log.writeLogFile(LogLevel.I.getVal(), "setIsLockerDown Timeout false");
                    preferences.setIsLockerDown(false);
                } else {
                    sendLockerDownFail();
                }
            } else if (params.equals(LockerStatus.LOCKER_OK.getVal())) {

            } else if (params.equals(LockerStatus.LOCKER_FAIL.getVal())) {

            }
            log.writeLogFile(LogLevel.I.getVal(), "setLockerOpen false");
            // Cleared for every outcome, which is why LockerFragment leaves it alone once a task
            // exists.
            preferences.setLockerOpen(false);

            // The server URL and the ping test URL are each pinged on the executor, only when the
            // failure was a network one and Wi-Fi is available.
            if (params.contains(ResultStatus.NETWORK_FAIL.getVal()) && NetworkStateService.isWifiAvailable()) {
                new DomainLookupTask(ToolUtils.getServerUrl()).executeOnExecutor(AppConfig.executor);
                new DomainLookupTask(AppConfig.getPingTestUrl()).executeOnExecutor(AppConfig.executor);
            }
            // The raw response and member id are appended to the device info and pushed as one log
            // line.
            String pushLog = ToolUtils.getDeviceInfo() + "【memberID:" + preferences.getMemberID() +  "】【locker down " + params + "】";
            ToolUtils.pushLog(context, pushLog);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Runs ToolUtils.pingHost off the main thread and always returns an empty string.
     */
    public class DomainLookupTask extends AsyncTask {
        private String domain;
        public DomainLookupTask(String domain) {
            this.domain = domain;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runInBackground(params);
        }

        protected String runInBackground(Object... arg) {
            ToolUtils.pingHost(domain);
            return "";
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((String) result);
        }

        protected void onResult(String params) {

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
