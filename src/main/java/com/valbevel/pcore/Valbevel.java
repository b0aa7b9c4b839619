/*
 * Runs an indoor parking session: a Builder checks the member ID, sets up app-wide helpers and a
 * ParkingManager, and creates the single instance only when the manager reports the parking space
 * list. The constructor then starts the network, async-data and walk services and binds the
 * Bluetooth service, whose connection callback stores the service in a static field and starts
 * scanning. The car position state kept in PreferencesDao gates the public entry points: indoor
 * navigation needs InLot, find-my-car needs InLot_InParkingSpace, and car dimensions need OutLot
 * or InLot. Each asynchronous flow installs its own callback on the shared ParkingManager before
 * starting work. Outcomes reach one OnValbeVelListener, message activities or speech, and close
 * tears everything down and clears the instance.
 */
package com.valbevel.pcore;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.LocaleList;
import android.view.Display;

import com.google.gson.Gson;
import com.valbevel.background.CrashHandler;
import com.valbevel.broadcast.BroadcastReceiver;
import com.valbevel.broadcast.BroadcastAction.AppAction;
import com.valbevel.broadcast.BroadcastAction.ListenerAction;
import com.valbevel.module.R;
import com.valbevel.module.activity.parking.NavergationActivity;
import com.valbevel.pcore.enums.LanguageEnum;
import com.valbevel.pcore.enums.ValbevelErrorCodeEnum;
import com.valbevel.services.AsyncDataService;
import com.valbevel.services.BluetoothService;
import com.valbevel.services.NetworkStateService;
import com.valbevel.services.WalkService;
import com.valbevel.tools.AppContext;
import com.valbevel.tools.DeviceConfig;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ScreenScale;
import com.valbevel.tools.SpeechManager;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.db.DBHelper;
import com.valbevel.utils.database.ParkingSpaceDetailDao;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.DatePattern;
import com.valbevel.utils.enums.ErrorCode;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.ModeCode;
import com.valbevel.utils.enums.NSEnum;
import com.valbevel.utils.enums.ParkingRecordStatus;
import com.valbevel.utils.enums.ResultStatus;
import com.valbevel.utils.model.CarRecord;
import com.valbevel.utils.model.ReserveInfo;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Acts as the SDK facade and also as the listener for its own BroadcastReceiver, so the broadcast
 * actions handled in onReceive arrive here.
 */
public class Valbevel implements BroadcastReceiver.OnReceiveListener {


    public static String TAG = "Valbevel";

    /**
     * Written only by the Builder's onParkingSpaceList callback and by close; volatile so the null
     * checks in build, getInstance and isInstance see a write made on another thread.
     */
    static volatile Valbevel instance;
    /**
     * Starts as the application context and is replaced in setLanguage by a localized context,
     * which every later string lookup, alarm and message uses.
     */
    private Context context;
    private Gson gson = new Gson();
    /**
     * Together with width and height, holds the last dimensions that withCar accepted; all start
     * at 0, so withCar(0, 0, 0) on a fresh object leaves the stored parking detail untouched.
     */
    private int length = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Static and overwritten by every constructor call; it is used to start and bind services and
     * to launch the navigation and message screens.
     */
    private static Activity hostActivity;
    private OnValbeVelListener valbeVelListener;
    private final FileLogger logger;
    /**
     * 狀態鎖
     */
    private final Object stateLock = new Object();
    private final PreferencesDao preferences;
    /**
     * Shared by the navigation and find-car flows; each flow calls setCallback before starting its
     * request, and close and the OutLot transition clear the callback with null.
     */
    private final ParkingManager dataService;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Records whether bindService in startBackgroundServices succeeded, so flush unbinds only a
     * connection that was made, and only once.
     */
    private boolean serviceBound = false;


    /**
     * Static and filled by either service connection when binding completes; it stays null until
     * then and after close, which is why every use is guarded by a null check.
     */
    static private BluetoothService bluetoothService;
    /**
     * Time of the last BLE scan log line; onBLEScan compares against it to throttle logging.
     */
    private Calendar lastScanCalendar = Calendar.getInstance();


    private String bleScanLog = "";


    /**
     * 建構SDK物件
     *
     * @param activity     SDK需要傳入Activity
     * @param fileLogger   日誌紀錄
     * @param preferences  偏好設定，變數儲存、app設定操作
     * @param dataService  資料處理
     * @param memberID     會員ID
     */
    public Valbevel(Activity activity, FileLogger fileLogger, String memberID, PreferencesDao preferences, ParkingManager dataService) {
        this.logger = fileLogger;
        // The static host activity is replaced here, so after a rebuild every static path uses the
        // newest activity.
        hostActivity = activity;
        // The application context is kept rather than the activity, so string lookups and alarms
        // do not depend on the activity's lifecycle.
        context = activity.getApplicationContext();
        this.preferences  =  preferences;
        this.preferences.setMemberId(memberID);
        this.dataService = dataService;
        // Registers for every ListenerAction value; onReceive maps each incoming action back to
        // the enum.
        broadcastReceiver = new BroadcastReceiver(AppContext.getAppContext(), ListenerAction.getEnumeration());
        broadcastReceiver.setListener(this);
        if(preferences == null){
            preferences = new PreferencesDao(context);
        }
        // Clears any cached reservation, so the first startIndoorNavigation after construction
        // always asks the server for a valid reservation instead of launching straight away.
        preferences.setEnterReserveData("");
        String lang = preferences.getLanguage();
        // An empty or missing language is replaced by the default from the valbevel_lang resource.
        if(lang == null || lang.equals("")) {
            preferences.setLanguage(context.getString(R.string.valbevel_lang));
        }

        // Binding finishes asynchronously, so bluetoothService may still be null when the
        // constructor returns.
        startBackgroundServices();

    }

    public static Valbevel getInstance() {
        // Throws until the Builder's onParkingSpaceList callback has created the instance, and
        // again after close sets it back to null.
        if (instance == null) {
            throw new IllegalStateException("Must Build Valbevel before using getInstance()");
        } else {
            return instance;
        }
    }


    public static boolean isInstance() {
        return (instance != null);
    }

    /**
     * Binds the given activity to BluetoothService through the static sdkServiceConnection, making
     * sure text-to-speech is initialized first; the return value is bindService's result.
     */
    public static boolean bindSDKService(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, BluetoothService.class);
        if (!SpeechManager.isTtsAvailable()) {
            SpeechManager.getInstance().initTts(activity, AppContext.getAppContext());
        }
        return activity.bindService(intent, sdkServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public static void unBindSDKService(Activity activity) {
        // Android throws IllegalArgumentException when the connection is not registered; that
        // exception and any other are swallowed, so calling this when not bound is harmless.
        try {
            activity.unbindService(sdkServiceConnection);
        } catch (Exception ignored) {

        }
    }

    /**
     * A second, static connection to the same service; it also stores the service in the shared
     * static field, but starts scanning only when an SDK instance already exists.
     */
    private static ServiceConnection sdkServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothService = ((BluetoothService.LocalBinder) service).getService();
            if (isInstance()) {
                bluetoothService.startScanning();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    /**
     * 判斷有預約待進場/有進場記錄/重新進場，或開啟一般進場畫面
     */
    public String startIndoorNavigation() {
        // The checks below and the setup of the asynchronous reservation query run under
        // stateLock, so they do not interleave with state changes, find-car or close.
        synchronized (stateLock) {
            logger.info(TAG, "startIndoorNavigation");
            logger.writeLogFile( LogLevel.I.getVal(),"startIndoorNavigation");
            String errorCode = "";
            // While a tracking insert is running the call does nothing and returns the empty code,
            // which callers cannot tell apart from a successful start.
            if(bluetoothService != null && bluetoothService.isTrackingInsertRunning()){
                return errorCode;
            }

            // Navigation is allowed only in the InLot state; any other state yields error 202004,
            // reported to the listener and returned.
            if (preferences.getCarPositionState() != NSEnum.InLot.getVal()) {
                errorCode = ValbevelErrorCodeEnum._202004.getCode();
                if (valbeVelListener != null) {
                    valbeVelListener.onError(errorCode);
                }
            }

            if("".equals(errorCode)) {

                // 判斷優先順序，預約記錄--->進場記錄

                if(preferences.getEnterReserveData().equals("")){
                        // With no cached reservation, the callback below decides the entry type
                        // once startValidReserve answers; only onGetValidReserveRecord and onError
                        // act in this flow.
                        dataService.setCallback( new ParkingManager.ValbevelCallback() {
                            @Override
                            public void onParkingSpaceList() {
                            }

                            @Override
                            public void onInitData() {

                            }

                            @Override
                            public void onGetValidReserveRecord(Object reserveInfo) {
                                if(reserveInfo != null){
                                    try {
                                        // Round-tripping through Gson turns the untyped result
                                        // into a map, so the reserve_data entry can be checked for
                                        // and then re-read as a ReserveInfo.
                                        HashMap hashMap = gson.fromJson(gson.toJson(reserveInfo), HashMap.class);
                                        if (hashMap.containsKey("reserve_data")) {
                                            ReserveInfo  reserveSuccess =  gson.fromJson(gson.toJson(hashMap.get("reserve_data")), ReserveInfo.class);
                                            // Reservations whose status is ENTER_RESERVE_TIMEOUT
                                            // are ignored and treated as a normal entry without a
                                            // prompt.
                                            if(reserveSuccess.getReserve_status() != ParkingRecordStatus.ENTER_RESERVE_TIMEOUT.getVal()){
                                                String space = reserveSuccess.getSpace_name();
                                                // Leading zeros are removed while the name is longer
                                                // than four characters: "00123" becomes "0123" and
                                                // stops at length 4, and "0123" is kept as is.
                                                while (space != null && space.indexOf("0") == 0 && space.length() > 4) {
                                                    space = space.substring(1, space.length());
                                                }
                                                reserveSuccess.setSpace_name(space);
                                                // Caching the reservation makes later calls take the
                                                // direct launch path, and it is what sets the
                                                // reserve-enter flag below.
                                                preferences.setEnterReserveData(gson.toJson(reserveSuccess));
                                                // The reminder alarm is scheduled only on the first
                                                // entry, that is, while no enter time is stored, at
                                                // now plus AppConfig.getReserveTipsTime() added to
                                                // the current millisecond time.
                                                if(preferences.getEnterDateTime().equals("")) {
                                                    long now = System.currentTimeMillis();
                                                    int reserveTipsTime = AppConfig.getReserveTipsTime();
                                                    long nextInMillis = now + reserveTipsTime;
                                                    ToolUtils.scheduleAlarm(context, AppAction.ACTION_RESERVE_WARNING.getVal(),
                                                            nextInMillis , reserveSuccess.getFloor(), reserveSuccess.getSpace_name());
                                                }
                                                logger.info(TAG, "SDK確認預約車位: " +reserveSuccess.getSpace_name() );
                                                // The spoken confirmation also plays only on the
                                                // first entry, because the enter time is stamped
                                                // just below.
                                                if(preferences.getEnterDateTime().equals("")) {
                                                    showReserveEnterConfirm(reserveSuccess);
                                                }
                                            }
                                        }

                                    } catch (Exception e) {
                                        logger.info(TAG, "startIndoorNavigation error: " + e.getMessage());
                                        logger.writeLogFile( LogLevel.E.getVal(),e.getMessage());
                                    }

                                }else {
                                    // With no reservation, the normal-entry prompt is spoken
                                    // unless this is already a reserve entry or the Bluetooth
                                    // service has a selected location.
                                    if(!preferences.getIsReserveEnter()
                                            && (bluetoothService != null ? bluetoothService.getSelectedLocation() : null) == null) {
                                        SpeechManager.getInstance().speakResource(R.string.valbevel_normal_enter);
                                    }
                                }
                                // The first callback stamps the enter time and marks a reserve
                                // entry when a reservation was cached, so repeated calls skip the
                                // alarm and the prompts.
                                if(preferences.getEnterDateTime().equals("")) {
                                    preferences.setEnterDateTime(ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));
                                    if (!preferences.getEnterReserveData().equals("")) {
                                        preferences.setIsReserveEnter(true);
                                    }
                                }
                                // Navigation launches whether a reservation was found, absent, or
                                // failed to parse, because parse failures are caught and only
                                // logged above.
                                launchIndoorNavigation();
                            }

                            @Override
                            public void onFindMyCar(boolean hasRecord) {

                            }

                            // A server error is forwarded to the listener by code only, and
                            // navigation is not launched on this path.
                            @Override
                            public void onError(String code, String message) {

                                logger.info(TAG, "startIndoorNavigation error: " + code + "_"+message);
                                logger.writeLogFile( LogLevel.E.getVal(),code + "_"+message );
                                if (valbeVelListener != null) {
                                    valbeVelListener.onError(code);
                                }

                            }
                        });
                        // The query runs under the member ID stored in preferences.
                        dataService.startValidReserve(preferences.getMemberID());
                }else {
                    // A cached reservation means entry was already handled, so navigation opens
                    // directly.
                    launchIndoorNavigation();
                }

            }else{
                logger.info(TAG, "開始室內導航錯誤：" + errorCode);
                logger.writeLogFile( LogLevel.E.getVal(),"開始室內導航錯誤：" + errorCode );
            }
            // An empty code also comes back while the reservation query is still pending; its real
            // outcome arrives through the callback and the listener.
            return errorCode;
        }
    }




    /**
     * 找車流程
     */
    public String startFindMyCar() {
        // Holds stateLock while the find-car flow is validated and its requests are started.
        synchronized (stateLock) {
            logger.info(TAG, "開始反向尋車 getCarPositionState. : " + preferences.getCarPositionState());
            logger.writeLogFile( LogLevel.I.getVal(),"開始反向尋車 getCarPositionState. : " + preferences.getCarPositionState());

            String errorCode = "";
            // Finding the car requires InLot_InParkingSpace; otherwise error 202004 is reported
            // and returned.
            if (preferences.getCarPositionState() != NSEnum.InLot_InParkingSpace.getVal()) {

                errorCode = ValbevelErrorCodeEnum._202004.getCode();
                if (valbeVelListener != null) {
                    valbeVelListener.onError(errorCode);
                }
            } else if (preferences.getRecordID().equals("")) {
                // Without a stored record ID there is nothing to search for, so the not-found
                // message is shown and the BLE search is ended.
                showFindCarNotFound();
            } else {
                try {

                    // The callback reconciles the server's answer with the floor the Bluetooth
                    // service currently sees; only onFindMyCar and onError act in this flow.
                    dataService.setCallback( new ParkingManager.ValbevelCallback() {
                        @Override
                        public void onParkingSpaceList() {

                        }

                        @Override
                        public void onInitData() {

                        }

                        @Override
                        public void onGetValidReserveRecord(Object reserveInfo) {

                        }

                        @Override
                        public void onFindMyCar(boolean successOrError) {
                            // On success the floor comparison is left to searchCarOnFloor; the
                            // other branch handles a failed search, which it logs as a timeout.
                            if (successOrError) {
                                searchCarOnFloor();
                            } else {
                                String floor = "";
                                String strSpaceTracking = "";
                                CarRecord spaceTracking = null;
                                   strSpaceTracking = preferences.getSpaceTracking();
                                if (!"".equals(strSpaceTracking)) {
                                    spaceTracking = gson.fromJson(strSpaceTracking, CarRecord.class);
                                }
                                // The tracking flag reset, the floor read and the decision below
                                // all happen under BluetoothService.lock.
                                synchronized (BluetoothService.lock) {

                                    if (bluetoothService != null) {
                                        //狀態複位
                                        bluetoothService.setInTrackingInsert(false);
                                        floor =  bluetoothService.getCurrentFloor();
                                    }
                                    // Three cases: with no floor seen and a stored record, the
                                    // record is shown and navigation closed; with a matching
                                    // floor, for example current "B2" and record "B2", navigation
                                    // opens; any other case, such as record "B1", closes
                                    // navigation and shows the record, or nothing when no record
                                    // is stored.
                                    if (floor.equals("") && spaceTracking != null) {
                                        showFindCarMessage(spaceTracking);
                                        if (bluetoothService != null) {
                                            bluetoothService.sendCloseNavigation(context, false);
                                        }
                                        ToolUtils.pushLog(context, ToolUtils.getDeviceInfo() + "【memberID:" + preferences.getMemberID() + "】【" + "find my car over 10s" + "】");
                                    } else if (!floor.equals("") && spaceTracking != null && floor.equals(spaceTracking.getFloor())) {
                                        ToolUtils.startActivityNewTask(hostActivity, NavergationActivity.class, null);
                                    } else {
                                        if (bluetoothService != null) {
                                            bluetoothService.sendCloseNavigation(context, false);
                                        }
                                        showFindCarMessage(spaceTracking);
                                    }
                                }
                                // The log line includes both the floor seen and the record's
                                // floor, so a mismatch can be traced afterwards.
                                String timeoutMessage = "SearchCarAsyncTask timeout floor:" +
                                        floor +
                                        " ,spaceTracking:" + spaceTracking;
                                if (spaceTracking != null) {
                                    timeoutMessage = timeoutMessage + " ,spaceTracking floor:" + spaceTracking.getFloor();
                                }
                                logger.writeLogFile( LogLevel.I.getVal(),timeoutMessage);
                                if (valbeVelListener != null) {
                                    valbeVelListener.onFindMyCarDialogDismiss();
                                }
                            }
                        }


                        @Override
                        public void onError(String code, String errorMessage) {
                            // The code string is mapped to ValbevelErrorCodeEnum; codes without a
                            // named case fall to default.
                            switch (ValbevelErrorCodeEnum.get(code)) {
                                case _100701:
                                    // A network failure restarts startFindCar while Wifi is
                                    // available, and each further 100701 error repeats the retry;
                                    // without Wifi a localized network-failure message is shown.
                                    if (NetworkStateService.isWifiAvailable()) {
                                        logger.writeLogFile( LogLevel.E.getVal(),"spaceTrackingAsyncTask retry: " + ResultStatus.NETWORK_FAIL.getVal() );
                                        dataService.startFindCar();
                                    } else {
                                        ToolUtils.showMessageActivity(context, "",
                                                ToolUtils.getLocalizedString(context, preferences.getLanguage(), R.string.valbevel_navergation_network_fail),
                                                ToolUtils.getLocalizedString(context, preferences.getLanguage(), R.string.valbevel_confirm));
                                        if (valbeVelListener != null) {
                                            valbeVelListener.onFindMyCarDialogDismiss();
                                        }
                                    }
                                    break;
                                // 301001 is handled like a missing record ID: not-found message,
                                // BLE search ended, dialog dismissed.
                                case _301001:
                                    showFindCarNotFound();
                                    break;
                                // For 301002 the server's own message text is shown to the user.
                                case _301002:
                                    ToolUtils.showMessageActivity(context, "", errorMessage, ToolUtils.getLocalizedString(context, preferences.getLanguage(), R.string.valbevel_confirm));
                                    if (valbeVelListener != null) {
                                        valbeVelListener.onFindMyCarDialogDismiss();
                                    }
                                    break;
                                default:
                                    // Among the other codes only 102026 ends the BLE search and
                                    // shows the message; every code in default still dismisses the
                                    // dialog.
                                    if (code.equals(ErrorCode._102026.getCode())) {
                                        cancelBleFindCar();
                                        if (valbeVelListener != null) {
                                            valbeVelListener.onError(code);
                                        }
                                        ToolUtils.showMessageActivity(context, "", errorMessage, ToolUtils.getLocalizedString(context, preferences.getLanguage(), R.string.valbevel_confirm));
                                    }
                                    if (valbeVelListener != null) {
                                        valbeVelListener.onFindMyCarDialogDismiss();
                                    }
                            }
                                // Every error code, handled or not, is logged at error level.
                                logger.error(TAG, "反向尋車錯誤：" + code + "_" + errorMessage);
                                logger.writeLogFile( LogLevel.E.getVal(),"反向尋車錯誤：" + code + "_" + errorMessage );
                        }
                    });

                    // The dialog is dismissed before the searches start, and the callback above
                    // dismisses it again when the search ends.
                    if (valbeVelListener != null) {
                        valbeVelListener.onFindMyCarDialogDismiss();
                    }
                    if (bluetoothService != null) {
                        // The BLE search and the server request run side by side; the callback
                        // above compares their results.
                        bluetoothService.startCarSearch();
                    }
                    dataService.startFindCar();

                } catch (Exception ex) {
                    // An exception while setting up the search is only logged, and the method
                    // still returns an empty code.
                    logger.write(ex.getMessage());
                }
            }
            if(!"".equals(errorCode)) {
                logger.error(TAG, "反向尋車錯誤：" + errorCode);
                logger.writeLogFile( LogLevel.E.getVal(),"反向尋車錯誤：" + errorCode );
            }
            return errorCode;
        }
    }





    /**
     * The message is shown only while the host activity is not finishing, but the BLE search is
     * ended and the dialog dismissed in every case.
     */
    private void showFindCarNotFound() {

        logger.writeLogFile( TAG,LogLevel.I.getVal() +"  findNoCar() pksdkService:" + bluetoothService);

        if (!hostActivity.isFinishing()) {
            ToolUtils.showMessageActivity(context, "",
                    ToolUtils.getLocalizedString(context, preferences.getLanguage(), R.string.valbevel_navergation_find_car_unpress_space_enter),
                    ToolUtils.getLocalizedString(context, preferences.getLanguage(), R.string.valbevel_confirm));
        }
        cancelBleFindCar();
        if (valbeVelListener != null) {
            valbeVelListener.onFindMyCarDialogDismiss();
        }
    }

    /**
     * Calls notifyCarPosition on the bound service; with no service bound it does nothing.
     */
    private void cancelBleFindCar() {
        if (bluetoothService != null) {
            bluetoothService.notifyCarPosition();
        }
    }

    /**
     * With no stored tracking record it only dismisses the dialog; otherwise it compares the
     * record's floor with the floor the Bluetooth service currently reports.
     */
    private void searchCarOnFloor() {
        if (!"".equals(preferences.getSpaceTracking())) {
            synchronized (BluetoothService.lock) {
                CarRecord spaceTrackingRecord = gson.fromJson(preferences.getSpaceTracking(), CarRecord.class);


                String debugLog = "";
                String floor = "";
                if (bluetoothService != null) {
                    floor = bluetoothService.getCurrentFloor();
                }
                debugLog = "searchCar -----floor:" + floor ;


                logger.info(TAG, debugLog);
                logger.writeLogFile( LogLevel.I.getVal(),debugLog );


                // With no floor known yet, the service is put into navigating mode and the dialog
                // stays open, without stopping the search timer.
                if (floor.equals("")) {
                     if (bluetoothService != null) {
                        bluetoothService.setNavigating(true);
                    }

                } else {

                    // Once a floor is known the search timer is stopped: on a matching floor
                    // navigation opens, otherwise navigation is closed and the stored spot is
                    // shown.
                    dataService.stopSearchCarTimer();
                    if (!floor.equals("") && spaceTrackingRecord.getFloor().equals(floor)) {
                        if (bluetoothService != null) {
                            bluetoothService.setNavigating(false);
                        }
                        ToolUtils.startActivityNewTask(hostActivity, NavergationActivity.class, null);

                    } else {

                        if (bluetoothService != null) {
                            bluetoothService.sendCloseNavigation(context, false);
                        }
                        showFindCarMessage(spaceTrackingRecord);
                    }
                    if (valbeVelListener != null) {
                        valbeVelListener.onFindMyCarDialogDismiss();
                    }
                }
            }
        } else {
            if (valbeVelListener != null) {
                valbeVelListener.onFindMyCarDialogDismiss();
            }
        }
    }

    /**
     * A null record shows nothing; otherwise a localized message is shown whose confirm button
     * uses valbevel_determine.
     */
    private void showFindCarMessage(CarRecord spaceTrackingRecord) {
        if (spaceTrackingRecord != null) {
            String space = spaceTrackingRecord.getSpace_name();
            // Leading zeros are removed while the name is longer than three characters, one less
            // than in startIndoorNavigation: "0012" becomes "012" and stops.
            while (space != null && space.indexOf("0") == 0 && space.length() > 3) {
                space = space.substring(1, space.length());
            }
            String message = "";
            // Parking type P gets a message with floor and space; any other type gets a floor-only
            // message.
            if (spaceTrackingRecord.getParking_type().equals(ModeCode.P.getVal())) {
                message = ToolUtils.getLocalizedStringFormat(context, preferences.getLanguage(), R.string.valbevel_navergation_find_car_memo,
                        new Object[]{spaceTrackingRecord.getFloor(), space});
            } else {
                message = ToolUtils.getLocalizedStringFormat(context, preferences.getLanguage(), R.string.valbevel_navergation_find_car_lane,
                        new Object[]{spaceTrackingRecord.getFloor()});
            }
            ToolUtils.showMessageActivity(context, "", message, ToolUtils.getLocalizedString(context, preferences.getLanguage(), R.string.valbevel_determine));
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action string is mapped back to ListenerAction; actions without a case below are
        // ignored.
        String action = intent.getAction();
        ListenerAction handleAction = ListenerAction.get(action);

        switch (handleAction) {
            // Installs a fresh SetOnBLEListener so that service events reach the current SDK
            // listener again.
            case SDK_RESET_BLE_LISTENER:
                if (bluetoothService != null) {
                    bluetoothService.setStatusListener(new SetOnBLEListener());
                }
                break;
            // Only acts when extras exist, the car is InLot_InParkingSpace and isShowFindCarDialog
            // is true: it shows the stored spot, cancels the find-car request, stops its timer and
            // dismisses the dialog.
            case CHANGE_TO_MENU_TAG:
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    if (preferences.getCarPositionState() == NSEnum.InLot_InParkingSpace.getVal()) {
                        if (bundle.getBoolean("isShowFindCarDialog", false)) {
                            String spaceTracking = "";
                            spaceTracking = preferences.getSpaceTracking();
                            if (!spaceTracking.equals("")) {
                                CarRecord spaceTrackingRecord = gson.fromJson(spaceTracking, CarRecord.class);
                                showFindCarMessage(spaceTrackingRecord);
                            }
                            if (dataService != null) {
                                dataService.cancelFindCar();
                                dataService.stopSearchCarTimer();
                            }
                            if (valbeVelListener != null) {
                                valbeVelListener.onFindMyCarDialogDismiss();
                            }

                        }
                    }
                }
                break;
        }
    }

    /**
     * Forwards Bluetooth service events to the registered OnValbeVelListener, logging each one;
     * with no listener set, events are only logged.
     */
    class SetOnBLEListener implements BluetoothService.ServiceListener {
        @Override
        public void onCarPositionChange(int carPositionState) {
            logger.info(TAG, "OnBLEListener onCarPositionChange："+carPositionState);
            logger.writeLogFile( LogLevel.I.getVal(),"OnBLEListener onCarPositionChange："+carPositionState );
            if (valbeVelListener != null) {
                valbeVelListener.onCarPositionChange(carPositionState);
            }
        }

        @Override
        public void onBLEScanChange(Boolean isScanning) {
            logger.info(TAG, "OnBLEListener onBLEScanChange："+isScanning);
            logger.writeLogFile( LogLevel.I.getVal(),"OnBLEListener onBLEScanChange："+isScanning );
            if (valbeVelListener != null) {
                valbeVelListener.onBLEScanChange(isScanning);
            }
        }

        @Override
        public void onReserveChanged() {

            logger.info(TAG, "OnBLEListener onReserveChanged");
            logger.writeLogFile( LogLevel.I.getVal(),"OnBLEListener onReserveChanged" );
            if (valbeVelListener != null) {
                valbeVelListener.onReserveChanged();
            }
        }


        @Override
        public void onFindCarSuccess() {
            logger.info( "FindMyCar", " callback onFindCarSuccess");
            dataService.stopSearchCarTimer();

            if(valbeVelListener != null){
                valbeVelListener.onFindMyCarDialogDismiss();
            }
        }
    }

    /**
     * Holds one listener only; a new call replaces the previous one, and null silences all
     * callbacks.
     */
    public void setOnValbeVelListener(OnValbeVelListener onValbeVelListener) {
        logger.info(TAG, "設置Paking SDK監聽");
        logger.writeLogFile( LogLevel.I.getVal(),"設置Paking SDK監聽" );
        this.valbeVelListener = onValbeVelListener;
    }


    /**
     * Unbinds only the connection made by startBackgroundServices, and only while serviceBound is
     * true, so a repeated flush does nothing; the sdkServiceConnection binding is left alone.
     */
    public void flush() {
        synchronized (stateLock) {
            if (isInstance()) {
                logger.info(TAG, "釋放資源");
                logger.writeLogFile( LogLevel.I.getVal(),"釋放資源");
                if (serviceBound) {
                    serviceBound = false;
                    hostActivity.unbindService(bindServiceConnection);
                    // The same log line is saved in preferences and pushed through
                    // ToolUtils.pushLog.
                    String pushlog = ToolUtils.getDeviceInfo() + "【memberID:" + preferences.getMemberID() + "】【" + "onDestroy" + "】";
                    preferences.setPushLTM(pushlog);
                    ToolUtils.pushLog(context, pushlog);
                }
            }
        }
    }

    /**
     * 關閉Paking
     */
    public void close() {
        // Teardown order matters: the state becomes OutLot and the listener is told, then the
        // reminder alarm, data service and Bluetooth data are cleared, then the service is unbound
        // while the instance still exists.
        logger.info(TAG, "關閉SDK PAI服務");
        logger.writeLogFile( LogLevel.I.getVal(),"關閉SDK PAI服務");
        synchronized (stateLock) {
            preferences.setCarPositionState(NSEnum.OutLot.getVal());
            if (valbeVelListener != null) {
                valbeVelListener.onCarPositionChange(preferences.getCarPositionState());
            }

            ToolUtils.cancelAlarm(context, AppAction.ACTION_RESERVE_WARNING.getVal());

            if (dataService != null) {
                dataService.stop();
                dataService.setCallback(null);
            }

            if(bluetoothService != null){
                bluetoothService.clearParkingData();
                bluetoothService.close();
            }

            // flush also locks stateLock, which is fine because Java monitors are reentrant; it
            // must run before instance is set to null, since it checks isInstance.
            flush();
            broadcastReceiver.unregister();
            instance = null;
            // Clearing the static fields makes getInstance throw and lets the next Builder.build
            // create a fresh instance.
            bluetoothService = null;
        }
    }


    /**
     * The language is stored first, then a localized context replaces the current one, a new
     * AppContext is built from it, speech switches locale, and cached bitmaps are cleared so they
     * are redrawn in the new language.
     */
    public void setLanguage(String language){

        LocaleList locales = context.getResources().getConfiguration().getLocales();

        // Only logs the locales of the current configuration; the loop has no effect on the
        // result.
        for(int i = 0 ; i < locales.size() ; i ++ ){
            logger.info(TAG, "app Language:"+ locales.get(i).getLanguage() + "-" + locales.get(i).getCountry()  );
            logger.writeLogFile( LogLevel.I.getVal(),"app Language:"+ locales.get(i).getLanguage() + "-" + locales.get(i).getCountry());
        }
        logger.info(TAG, "改變語系：" + language);
        logger.writeLogFile( LogLevel.I.getVal(),"改變語系：" + language);
        preferences.setLanguage(language);
        this.context = ToolUtils.createLocalizedContext(context, language);
        new AppContext(context);
        SpeechManager.getInstance().changeLanguage(hostActivity, LanguageEnum.getLocale(preferences.getLanguage()));
        ToolUtils.clearBitmapCache();
    }


    /**
     * 設定車訊停車訊號
     *
     * @param setCarPositionState 停車狀態
     * @return 錯誤碼，無錯誤時為空字串
     */
    public String setCarPositionState(int setCarPositionState) {
        synchronized (stateLock) {

            logger.info(TAG, "更改汽車位置狀態：" + setCarPositionState);
            logger.writeLogFile( LogLevel.I.getVal(),"更改汽車位置狀態：" + setCarPositionState);
            String errorCode = "";
            if (preferences.getCarPositionState() == setCarPositionState) {
                errorCode = ValbevelErrorCodeEnum._202001.getCode();
                if (valbeVelListener != null) {
                    valbeVelListener.onError(errorCode);
                }
            } else {

                switch (NSEnum.get(setCarPositionState)) {

                    // Leaving the lot pushes a transition log, stores the state, and stops the
                    // data service with its callback cleared before the Bluetooth service is
                    // touched.
                    case OutLot: {
                        ToolUtils.pushLog(context, ToolUtils.getDeviceInfo() + "【memberID:" + preferences.getMemberID() + "】【" + preferences.getCarPositionState() + "to" + setCarPositionState + "】");
                        preferences.setCarPositionState(setCarPositionState);
                        if (dataService != null) {
                            dataService.stop();
                            dataService.setCallback(null);
                        }

                        // When no tracking insert is recorded, tracking starts and the reminder
                        // alarm is cancelled; the parking data is cleared either way.
                        if (!preferences.getTrackingInsert()) {

                            if (bluetoothService != null) {
                                bluetoothService.startTracking(true);
                            }
                            ToolUtils.cancelAlarm(context, AppAction.ACTION_RESERVE_WARNING.getVal());
                        }

                        if(bluetoothService != null){
                            bluetoothService.clearParkingData();
                        }

                        if (valbeVelListener != null) {
                            valbeVelListener.onCarPositionChange(setCarPositionState);
                        }

                        // Runs after the state is already OutLot, so withCar passes its state
                        // check and resets the stored dimensions to zero.
                        withCar(0, 0, 0);
                        break;
                    }
                    case InLot: {

                        if (bluetoothService != null ) {

                            // The configuration value is handed to the service before the state is
                            // stored and scanning starts.
                            bluetoothService.setConfigVersion(AppConfig.getCheckBleScanTrackingInsertTime());
                        }
                        preferences.setCarPositionState(setCarPositionState);
                        // In the lot the queued scans are taken (floor vote, bay sensors, outside beacons).
                        if (bluetoothService != null) {
                            bluetoothService.startScanning();
                        }

                        if (valbeVelListener != null) {
                            valbeVelListener.onCarPositionChange(setCarPositionState);
                        }
                        break;
                    }
                    default: {
                        errorCode = ValbevelErrorCodeEnum._202001.getCode();
                        if (valbeVelListener != null) {
                            valbeVelListener.onError(errorCode);
                        }
                    }
                }

            }

            // On success the log shows the state read back from preferences, not the requested
            // value.
            if (!"".equals(errorCode)) {
                logger.info(TAG, "更改汽車位置狀態錯誤：" + errorCode);
                logger.writeLogFile( LogLevel.E.getVal(),"更改汽車位置狀態錯誤：" + errorCode);
            } else {
                logger.info(TAG, "更改後汽車位置狀態為：" + preferences.getCarPositionState());
                logger.writeLogFile( LogLevel.I.getVal(),"更改後汽車位置狀態為：" + preferences.getCarPositionState());
            }
            return errorCode;
        }
    }

    public int getCarPositionState() {
        return preferences.getCarPositionState();
    }

    /**
     * Forwards each scan result to the bound service; the gap is measured in milliseconds, so a
     * log line is written at most every 5000 ms, for example 4999 skips and 5000 writes and resets
     * the timestamp.
     */
    public void onBLEScan(BluetoothDevice device, int rssi) {
        bleScanLog = "onBLEScan ";
        if (bluetoothService != null ) {
            bluetoothService.onBLEScan(device,rssi);
            bleScanLog = bleScanLog + bluetoothService;
        }
        int second = (int) (Calendar.getInstance().getTimeInMillis() - lastScanCalendar.getTimeInMillis());
        if (second >= 5000) {
            logger.writeLogFile( LogLevel.I.getVal(),bleScanLog);
            logger.info(TAG, bleScanLog);
            lastScanCalendar = Calendar.getInstance();
        }
    }



    /**
     * Needs the state to be OutLot or InLot, which is checked before the dimensions, and accepts
     * either all-positive values or all zeros: (450, 180, 150) and (0, 0, 0) pass, while (450, 0,
     * 150) yields 202002.
     */
    public String withCar(int length, int width, int height) {

        // Logs each dimension as its old value followed by the requested one.
        logger.info(TAG, "設定汽車資訊 l:" + this.length + "_" + length+ " w:" + this.width + "_" + width + " h:" + this.height + "_" + height );
        logger.writeLogFile( LogLevel.I.getVal(),"設定汽車資訊 l:" + this.length + "_" + length+ " w:" + this.width + "_" + width + " h:" + this.height + "_" + height );

        String errorCode = "";
        if (preferences.getCarPositionState() != NSEnum.OutLot.getVal() &&  preferences.getCarPositionState() != NSEnum.InLot.getVal()) {
            errorCode = ValbevelErrorCodeEnum._202004.getCode();
            if (valbeVelListener != null) {
                valbeVelListener.onError(errorCode);
            }

            logger.info(TAG, "設定汽車資訊錯誤 CarPositionState:" + preferences.getCarPositionState());
            logger.writeLogFile( LogLevel.E.getVal( ),"設定汽車資訊錯誤 CarPositionState:" + preferences.getCarPositionState());

        } else if (length > 0 && width > 0 && height > 0 || (length == 0 && width == 0 && height == 0)) {

            // Only changed dimensions are written through ParkingSpaceDetailDao.fitSize, so
            // repeating the same values does not touch the database.
            if(this.length != length || this.width != width || this.height != height) {
                this.length = length;
                this.width = width;
                this.height = height;
                ParkingSpaceDetailDao detailDao = new ParkingSpaceDetailDao(context);
                detailDao.fitSize(length, width, height);
            }

        } else {
            errorCode = ValbevelErrorCodeEnum._202002.getCode();
            if (valbeVelListener != null) {
                valbeVelListener.onError(errorCode);
            }

            logger.info(TAG, "設定汽車資訊錯誤 l:" + length + " w:" + width + " h:" + height);
            logger.writeLogFile( LogLevel.E.getVal(),"設定汽車資訊錯誤 l:" + length + " w:" + width + " h:" + height);
        }
        return errorCode;
    }


    /**
     * 啟動背景服務
     */
    private void startBackgroundServices() {

        logger.info(TAG, "啟動服務器");
        logger.writeLogFile( LogLevel.I.getVal(),"啟動服務器");
        //開啟網路變化服務
        Intent networkStateService = new Intent();
        networkStateService.setClass(hostActivity, NetworkStateService.class);
        hostActivity.startService(networkStateService);

        // 開啟BLE 服務
        Intent bleService = new Intent();
        bleService.setClass(hostActivity, BluetoothService.class);
        serviceBound = hostActivity.bindService(bleService, bindServiceConnection, Context.BIND_AUTO_CREATE);

        Intent asyncDataService = new Intent();
        asyncDataService.setClass(hostActivity, AsyncDataService.class);
        hostActivity.startService(asyncDataService);


        Intent walkService = new Intent();
        walkService.setClass(hostActivity, WalkService.class);
        hostActivity.startService(walkService);
    }

    /**
     * When the bind completes, it stores the service in the static field, starts scanning and
     * installs the status listener; any exception from the cast or these calls is logged and the
     * connection is left as it is.
     */
    private ServiceConnection bindServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                bluetoothService = ((BluetoothService.LocalBinder) iBinder).getService();
                bluetoothService.startScanning();

                bluetoothService.setStatusListener(new SetOnBLEListener());
                  logger.info(TAG, "pksdkService onServiceConnected");
                  logger.writeLogFile( LogLevel.I.getVal(),"pksdkService onServiceConnected");
            } catch (Exception e) {
               logger.writeLogFile( LogLevel.E.getVal(),"pksdkService onServiceConnected error："+e.getMessage());
                logger.error(TAG, "pksdkService onServiceConnected error："+e.getMessage());
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
             logger.info(TAG, componentName +" pksdkService onServiceDisconnected");
             logger.writeLogFile( LogLevel.I.getVal(),componentName +" pksdkService onServiceDisconnected");
        }
    };


    /**
     * SDK開放介面，使用者用來註冊監聽
     */
    public interface OnValbeVelListener {
        /**
         * Receives ValbevelErrorCodeEnum codes produced here, or codes passed through from
         * ParkingManager errors.
         */
        void onError(String errorCode);

        void onCarPositionChange(int carPositionState);

        /**
         * Called whenever a find-car attempt ends, and also once right before each search starts.
         */
        void onFindMyCarDialogDismiss();

        void onReserveChanged();

        void onBLEScanChange(Boolean isScanning);
    }

    /**
     * Speaks the confirmation with the floor translated into the stored language and the space
     * name passed through ToolUtils.formatDigitsWithSpaces.
     */
    private void showReserveEnterConfirm(ReserveInfo preferencesPrser) {
        String spaceName = ToolUtils.formatDigitsWithSpaces(preferencesPrser.getSpace_name());
        SpeechManager.getInstance().speakFormatted(
                R.string.valbevel_reserve_enter_confirm,
                new Object[]{ToolUtils.translateFloor(preferencesPrser.getFloor(), preferences.getLanguage()), spaceName});
    }




    /**
     * Does nothing when NavergationActivity is already on top; otherwise it requests parking
     * spaces with false as the flag (initialization uses true) and starts the activity.
     */
    private void launchIndoorNavigation() {
        boolean isTopActivity =  ToolUtils.isTopActivity(context, NavergationActivity.TAG);
        if (!isTopActivity) {
            logger.info(TAG, "開始室內導航");
            logger.writeLogFile( LogLevel.I.getVal(),"開始室內導航");

            dataService.requestParkingSpaces(preferences.getMemberID(),false);
            ToolUtils.startActivityMaybeForResult(hostActivity, NavergationActivity.class, null, false);
        }
    }





    /**
     * 建置SDK，驗證所需要的條件，並初始化監聽註冊
     */
    public static class Builder {
        private final Activity activity;
        private PreferencesDao preferences;
        private OnBuildCallBack buildCallBack;
        private ParkingManager dataService;
        /**
         * This logger becomes the SDK instance's logger, so its debug flag, set in initSdk,
         * carries over.
         */
        private FileLogger logger = new FileLogger();
        private String memberID;

        // 初始化Builder
        public Builder(Activity activity) {
            if (activity == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }

            this.activity = activity;
        }

        /**
         * 執行初始化SDK
         *
         * @param onBuildCallBack 初始化結果回調
         */
        public void build(OnBuildCallBack onBuildCallBack) {

            // The callback is required because both success and failure are delivered only through
            // it.
            if (onBuildCallBack == null) {
                throw new IllegalArgumentException("onBuildCallBack must not be null");
            }
            buildCallBack = onBuildCallBack;
            // Only the first build initializes; a later build reports the current state at once
            // and stores the builder's member ID, which is null unless setMemberID was called.
            if (instance == null) {
                synchronized (Valbevel.class) {
                    initSdk();
                }
            } else {
                buildCallBack.onCreated(instance.preferences.getCarPositionState());
                instance.preferences.setMemberId(memberID);
            }
        }

        /**
         * @param memberID 設定會員ID
         */
        public Builder setMemberID(String memberID) {
            // Rejects null or empty IDs at once, with the 201001 message.
            if (memberID == null || "".equals(memberID)) {
                throw new IllegalArgumentException(ValbevelErrorCodeEnum._201001.getMsg());
            }
            this.memberID = memberID;
            return this;
        }


        /**
         * Steps run in a fixed order: debug flag, member ID check, app context, database,
         * preferences, screen scale, speech, crash handler, and then ParkingManager with its
         * callback, before data loading starts.
         */
        private void initSdk() {

            logger.debugEnabled = AppConfig.isDebugModel();
            // Without a member ID the build ends here with 201001 passed to the callback, and
            // nothing else is initialized.
            if (memberID == null || "".equals(memberID)) {
                if (buildCallBack != null) {
                    buildCallBack.onError(ValbevelErrorCodeEnum._201001.getCode());
                }
                logger.error(TAG, "初始化失敗：" + ValbevelErrorCodeEnum._201001.getCode());
                logger.writeLogFile( LogLevel.E.getVal(),"初始化失敗：" + ValbevelErrorCodeEnum._201001.getCode());
                return;
            }
            new AppContext(activity.getApplicationContext());
            DBHelper.initDatabase(activity);
            preferences = new PreferencesDao(activity);
            Display display = activity.getWindowManager().getDefaultDisplay();
            DeviceConfig deviceConfig = new DeviceConfig(activity);
            ToolUtils.screenScale = new ScreenScale(display, deviceConfig);
            new SpeechManager.SpeechBuilder(activity, AppContext.getAppContext()).build();
            Thread.UncaughtExceptionHandler handler = new CrashHandler(activity);
            // The crash handler is installed for every thread in the process.
            Thread.setDefaultUncaughtExceptionHandler(handler);

            // Initialize DataService
            dataService = new ParkingManager(activity);

            dataService.setCallback( new ParkingManager.ValbevelCallback() {
                @Override
                public void onParkingSpaceList() {
                    // The instance is created only once the parking space list has arrived;
                    // onCreated is called each time the list callback fires.
                    if (instance == null) {
                        instance = new Valbevel(activity,logger,memberID,preferences,dataService);
                    }
                    buildCallBack.onCreated(preferences.getCarPositionState());
                }

                @Override
                public void onInitData() {
                    // Loading the initial data leads to the parking space request with true as the
                    // flag, whose answer triggers onParkingSpaceList.
                    dataService.requestParkingSpaces(memberID, true);
                }

                @Override
                public void onGetValidReserveRecord(Object data) {

                }

                @Override
                public void onFindMyCar(boolean hasRecord) {

                }

                @Override
                public void onError(String code, String message1) {
                    // Every initialization error reaches the caller as 203001; the original code
                    // and message appear only in the logs.
                    buildCallBack.onError(ValbevelErrorCodeEnum._203001.getCode());
                    logger.error(TAG, "初始化失敗：" + code + "_" + message1);
                    logger.writeLogFile( LogLevel.E.getVal(),"初始化失敗：" + code + "_" + message1);
                }
            });

            // Initial data loading starts only when the manager has not already scheduled it, so
            // repeated builds do not queue a second load.
            if (!dataService.isInitDataScheduled()) {
                dataService.startInitData(memberID);
            }

        }

        /**
         * 註冊SDK結果回調
         */
        public interface OnBuildCallBack {

            /**
             * 初始化SDK成功
             *
             * @param carPositionState 停車狀態
             */
            void onCreated(int carPositionState);


            /**
             * 初始化SDK失敗
             *
             * @param errorCode 失敗訊息
             */
            void onError(String errorCode);
        }
    }
}
