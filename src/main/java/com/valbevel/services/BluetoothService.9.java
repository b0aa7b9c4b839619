package com.valbevel.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Binder;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.valbevel.broadcast.BroadcastReceiver;
import com.valbevel.broadcast.BroadcastAction;
import com.valbevel.module.activity.popUp.PopUpActivity;
import com.valbevel.module.fragment.parking.NavigationController;
import com.valbevel.module.http.GarageClient;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.database.NDataDao;
import com.valbevel.utils.database.PDataStore;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.ErrorCode;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.ModeCode;
import com.valbevel.utils.enums.NSEnum;
import com.valbevel.utils.enums.ParkingSpaceStatus;
import com.valbevel.utils.enums.ResultStatus;
import com.valbevel.utils.model.ApiResponse;
import com.valbevel.utils.model.CarRecord;
import com.valbevel.utils.model.ParkingSpot;
import com.valbevel.utils.model.ReserveInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class BluetoothService extends Service implements BroadcastReceiver.OnReceiveListener {

    private FileLogger logger = new FileLogger();
    private Gson gson = new Gson();
    private ServiceListener serviceListener;
    private NavigationListener navigationListener;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    public static final Object bleSyncLock = new Object();
    private static final Object bleScanLock = new Object();
    private static boolean bleScanRunning;
    private static boolean dataReady;
    private static Context mContext;
    private static PreferencesDao parkingManager;
    private PDataStore bleScanner;
    private NDataDao bleConnector;
    /**
     * Static, so the data is shared by every instance of the service.
     */
    private static HashMap<String, ParkingSpot> beaconsByName;
    private static ArrayMap<Integer, Integer> nodeMapping;
    private BleFirstTask reserveStatusTask;
    private CarTask enterFilterTask;
    private boolean isFirstReserveP = false;
    private ReserveInfo reserveInfo;
    private CarRecord floorInfo = null;
    /**
     * Holds the tracking insert countdown, counted in DataCheckTimerTask ticks.
     */
    private int configVersion = AppConfig.getTrackingInsertCountdown();
    private int bleCheckCountdown = AppConfig.getCheckBleScanAliveTime();
    private int logCounter = 0;
    private String enterSpaceId = "";
    private boolean trackingInsert = false;
    private boolean bleScanReady = false;
    private int lastEnterSeqId = 0;

    public interface NavigationListener {
        void onSpaceUpdate(String clientName, Map<String, Integer> sensors, String movementMode, float x, float y, float hypotenuse, float radian);

        void onPathUpdate(float startX, float startY, String detectedBolt, float endX, float endY, byte[] sentinelNumbers, ArrayList<Float> xCoordinates, ArrayList<Float> yCoordinates);

        void highlightRoute(com.valbevel.androidsvg.e.o endX, com.valbevel.androidsvg.e.o endY);

        void onRouteUpdate(com.valbevel.androidsvg.e.o endX, com.valbevel.androidsvg.e.o endY);

        void onNavigationStart();

        void onNavigationStop();

        void onAlreadyParked();

        void onFloorChanged();

        void onArrived();

        void onDeviceFound(ParkingSpot device);

        void onTrackingStop();
    }

    public interface ServiceListener {
        void onCarPositionChange(int status);

        void onBLEScanChange(Boolean restart);

        void onReserveChanged();

        void onFindCarSuccess();
    }

    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    private class DataCheckTimerTask extends TimerTask {
        public DataCheckTimerTask() {
        }

        @Override
        public void run() {
            logCounter++;

            try {
                if (parkingManager.getCarPositionState() == NSEnum.InLot.getVal()) {
                    // The locker is lowered only if it is open, not already down, and no
                    // PopUpActivity is on top. dataReady is read under bleSyncLock.
                    if (parkingManager.getLockerOpen2() && !ToolUtils.isTopActivity(mContext, PopUpActivity.TAG) && !parkingManager.getIsLockerDown2()) {
                        synchronized (bleSyncLock) {
                            if (!dataReady) {
                                logger.writeLogFile(LogLevel.I.getVal(), "DataTimerTask lockerDown");
                                ToolUtils.handleLockerDown(mContext, false, "");
                            }
                        }
                    }

                    // Start tracking on its own once the countdown runs out
                    if (parkingManager != null && !parkingManager.getTrackingInsert2()) {
                        // The countdown is not reset here. With a countdown of N, tracking starts
                        // on the Nth tick spent in the lot, and again on every later tick until
                        // the stored tracking-insert flag is true.
                        if (--configVersion <= 0) {
                            trackingInsert = true;
                            startTracking(false);
                        }
                    }
                }
            } catch (Exception e) {
                logger.writeLogFile(LogLevel.E.getVal(), "DataTimerTask DataTimerTask Exception:" + e.getMessage());
            }

            // This is a separate try block, so an exception in the lot checks above does not skip
            // the scan-alive check.
            try {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // The check uses "< 0", so a value of 30 fires on the 31st enabled tick after
                    // a reset and logs -1. The countdown only moves while the adapter is enabled.
                    if (--bleCheckCountdown < 0) {
                        logger.info("BluetoothService", "--No BLE To Scan " + AppConfig.getCheckBleScanAliveTime() + " Sec ,checkBleScanAliveSec:" + bleCheckCountdown);
                        logger.writeLogFile(LogLevel.E.getVal(), "--No BLE To Scan " + AppConfig.getCheckBleScanAliveTime() + " Sec ,checkBleScanAliveSec:" + bleCheckCountdown);
                        startRescanTask();
                        bleCheckCountdown = AppConfig.getCheckBleScanAliveTime();
                    }
                }
            } catch (Exception e) {
                logger.writeLogFile(LogLevel.E.getVal(), "DataTimerTask Exception:" + e.getMessage());
            }
        }
    }

    private class ReserveStatusTimerTask extends TimerTask {
        /**
         * The member ID is read once when the task is created, so a later change of member is not
         * seen by this task.
         */
        String memberID = parkingManager.getMemberID();

        public ReserveStatusTimerTask() {
        }

        @Override
        public void run() {
            // A status query needs a car that is not OutLot, Wi-Fi, and either a P-type floor
            // record or a reservation with a non-empty space name.
            if (parkingManager.getCarPositionState() != NSEnum.OutLot.getVal()) {
                if (NetworkStateService.isWifiAvailable()) {
                    if ((floorInfo != null && floorInfo.getParking_type().equals(ModeCode.P.getVal()))
                            || (reserveInfo != null && reserveInfo.getSpace_name() != null && !reserveInfo.getSpace_name().equals(""))) {
                        // At most one BleFirstTask is in flight. A new one starts only when there
                        // is none, or the last one was cancelled or has finished.
                        if (reserveStatusTask == null || reserveStatusTask.isCancelled() || reserveStatusTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                            // Before the tracking insert, the reserved device is queried. After
                            // it, the device from floorInfo is queried.
                            if (!parkingManager.getTrackingInsert2()) {
                                if (NavigationController.isReady()) {
                                    if (reserveInfo != null && (reserveStatusTask == null || reserveStatusTask.isCancelled() || reserveStatusTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                                        reserveStatusTask = new BleFirstTask(memberID, reserveInfo.getDevice_id());
                                        reserveStatusTask.executeOnExecutor(AppConfig.apiExecutorPool);
                                    }
                                }
                            } else {
                                if (floorInfo != null && (reserveStatusTask == null || reserveStatusTask.isCancelled() || reserveStatusTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                                    reserveStatusTask = new BleFirstTask(memberID, floorInfo.getDevice_id());
                                    reserveStatusTask.executeOnExecutor(AppConfig.apiExecutorPool);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private class BleSecondTask extends AsyncTask {
        private String memberID;
        private String deviceName;
        private String deviceType;
        private String spaceName;
        private String spaceType;
        private String entryTime;
        private String exitTime;
        private String reserved_device;
        private String locker_ip;
        private String lockerName;
        private String carNo;
        private String extraInfo;
        private boolean skipTrackingRecord;
        private String garage_id;

        public BleSecondTask(String memberID, String deivceName, String deviceType, String spaceName, String spaceType,
                             String entryTime, String exitTime, String reserved_device, String locker_ip, String lockerName,
                             String carNo, String extraInfo, boolean skipTrackingRecord, String garage_id) {
            this.memberID = memberID;
            this.deviceName = deivceName;
            this.deviceType = deviceType;
            this.spaceName = spaceName;
            this.spaceType = spaceType;
            this.entryTime = entryTime;
            this.exitTime = exitTime;
            this.reserved_device = reserved_device;
            this.locker_ip = locker_ip;
            this.lockerName = lockerName;
            this.carNo = carNo;
            this.extraInfo = extraInfo;
            this.skipTrackingRecord = skipTrackingRecord;
            this.garage_id = garage_id;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return insertLocalTracking(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            ApiResponse response = (ApiResponse) o;
            onInsertResult(response);
        }

        /**
         * Any exception becomes a FAIL response, so onInsertResult never receives null.
         */
        protected ApiResponse insertLocalTracking(Object... objects) {
            ApiResponse response;
            logger.writeLogFile(LogLevel.I.getVal(), "run LocalTrackingInsert");
            response = new ApiResponse();
            try {
                GarageClient client = new GarageClient(mContext);
                // The same timeout applies to both the connect and the read.
                client.setConnectTimeout(AppConfig.getConneTrackingInsertTimeout());
                client.setReadTimeout(AppConfig.getConneTrackingInsertTimeout());
                response = client.insertParkingTracking(memberID, deviceName, deviceType, spaceName, spaceType, entryTime, exitTime, reserved_device, locker_ip, lockerName, carNo, extraInfo, garage_id, skipTrackingRecord);
            } catch (Exception e) {
                response.setStatus(ResultStatus.FAIL.getVal());
                logger.writeLogFile(LogLevel.E.getVal(), "LocalTrackingInsertAsyncTask：" + e.getMessage());
            }
            return response;
        }

        protected void onInsertResult(ApiResponse response) {
            if (response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                if (!skipTrackingRecord) {
                    // The response body is serialised and parsed back through Gson to read it as a
                    // Map. It must contain recordID.
                    Map result = gson.fromJson(gson.toJson(response.getResponse()), Map.class);
                    parkingManager.setRecordId(result.get("recordID").toString());
                    logger.writeLogFile(LogLevel.I.getVal(), "TrackingInsertFinish");
                    // The insert flag and the InLot_InParkingSpace state are stored before the
                    // listener is notified, so the listener reads the new state. The scanner and
                    // connector data are dropped only after detection has started.
                    parkingManager.setTrackingInsert(true);
                    parkingManager.setCarPositionState(NSEnum.InLot_InParkingSpace.getVal());
                    if (serviceListener != null) {
                        serviceListener.onCarPositionChange(parkingManager.getCarPositionState());
                    }
                    startDetectionTask();
                    if (bleConnector != null) {
                        bleConnector.clearAll();
                        bleConnector = null;
                    }
                    if (bleScanner != null) {
                        bleScanner.deleteAll();
                        bleScanner = null;
                    }
                    ToolUtils.pushLog(mContext, ToolUtils.getDeviceInfo() + "【memberID:" + parkingManager.getMemberID() + "】【" + NSEnum.InLot.getVal() + "to" + NSEnum.InLot_InParkingSpace.getVal() + "】");
                }
            } else if (!response.getStatus().equals(ResultStatus.FAIL.getVal()) || response.getResponse() == null
                    || !ErrorCode._100401.getCode().equals(response.getResponse())) {
                // Retry unless the server rejected the member
                sendInsertMessage(memberID, deviceName, deviceType, spaceName, spaceType,
                        entryTime, exitTime, reserved_device, locker_ip, lockerName,
                        carNo, extraInfo, skipTrackingRecord, garage_id);
            }
            logger.writeLogFile(LogLevel.I.getVal(), "run LocalTrackingInsert finish");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private class BleRestartTask extends AsyncTask {

        public BleRestartTask() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return restartBleScan(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean response = (Boolean) o;
            onRestartFinished(response);
        }

        protected Boolean restartBleScan(Object... objects) {
            // The stop, the 500 ms pause and the start all run under bleScanLock, so two restarts
            // cannot interleave. If no scan is running, nothing is toggled but true is still
            // returned.
            synchronized (bleScanLock) {
                if (bleScanRunning) {
                    if (serviceListener != null) {
                        serviceListener.onBLEScanChange(false);
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        logger.info("BluetoothService", e.getMessage());
                        logger.writeLogFile(LogLevel.E.getVal(), e.getMessage());
                    }
                    if (serviceListener != null) {
                        serviceListener.onBLEScanChange(true);
                    }
                }
                return true;
            }
        }

        protected void onRestartFinished(Boolean result) {
            // This is set on the main thread after any restart attempt, even when no scan was
            // running.
            bleScanReady = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private class BleFirstTask extends AsyncTask {
        String memberID;
        String deviceId;

        public BleFirstTask(String memberID, String deviceId) {
            this.memberID = memberID;
            this.deviceId = deviceId;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return queryOneSpaceStatus(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            ApiResponse response = (ApiResponse) o;
            onSpaceStatusResult(response);
        }

        /**
         * Status handling runs here on the background thread, not in onSpaceStatusResult. So the
         * listeners below are called off the main thread.
         */
        protected ApiResponse queryOneSpaceStatus(Object... objects) {
            ApiResponse response = new ApiResponse();
            try {
                GarageClient client = new GarageClient(mContext);
                response = client.getOneSpaceStatus(memberID, deviceId);

                if (response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                    HashMap map = gson.fromJson(gson.toJson(response.getResponse()), HashMap.class);
                    boolean hasBayStatus = map.containsKey("BayStatus");
                    // The space counts as vacated only after the tracking insert has finished and
                    // BayStatus reads OPEN.
                    if (parkingManager.getTrackingInsertFinish2() && hasBayStatus && map.get("BayStatus").toString().equals(ParkingSpaceStatus.OPEN.getVal() + "")) {
                        logger.writeLogFile(LogLevel.I.getVal(), "mpd.setLeaveSpace(true): " + response.getResponse());
                        ToolUtils.pushLog(mContext, ToolUtils.getDeviceInfo() + "【memberID:" + parkingManager.getMemberID() + "】【" + NSEnum.InLot_InParkingSpace.getVal() + "to" + NSEnum.InLot_OutParkingSpace.getVal() + "】");
                        mHandler.sendEmptyMessageDelayed(11, AppConfig.getSpaceSearchBackMenuTime().intValue());
                        logger.writeLogFile(LogLevel.I.getVal(), " LocalOneSpaceStatus mpd.getTrackingInsertFinish() closeOSS");
                        stopOssTimer();
                        notifyCarPosition();
                    } else if (!parkingManager.getTrackingInsert2()) {
                        if (!parkingManager.getIsLockerDown2() && hasBayStatus) {
                            if (map.get("BayStatus").toString().equals(ParkingSpaceStatus.KEEP_IN_REPAIR.getVal() + "")) {
                                logger.writeLogFile(LogLevel.I.getVal(), "--Reserve space error--:" + response.getResponse());
                                parkingManager.setEnterReserveData("");
                                syncReserveInfo();
                                handleLockerDown();
                                ToolUtils.openAssignedReserve("", false);
                                if (serviceListener != null) {
                                    serviceListener.onReserveChanged();
                                }
                                if (navigationListener != null) {
                                    navigationListener.onTrackingStop();
                                }
                            } else if (map.get("BayStatus").toString().equals(ParkingSpaceStatus.OPEN.getVal() + "")) {
                                ToolUtils.openReserveRelease();
                                parkingManager.setEnterReserveData("");
                                syncReserveInfo();
                                handleLockerDown();
                                if (serviceListener != null) {
                                    serviceListener.onReserveChanged();
                                }
                                if (navigationListener != null) {
                                    navigationListener.onTrackingStop();
                                }
                            }
                        } else {
                            // With the locker down, a space in use cancels the reserve warning
                            // alarm.
                            if (hasBayStatus && map.get("BayStatus").toString().equals(ParkingSpaceStatus.USEING.getVal() + "")) {
                                logger.writeLogFile(LogLevel.I.getVal(), "--Reserve space USEING--:" + response.getResponse());
                                ToolUtils.cancelAlarm(mContext, BroadcastAction.ACTION_RESERVE_WARNING.getVal());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                response.setStatus(ResultStatus.FAIL.getVal());
                logger.writeLogFile(LogLevel.E.getVal(), "LocalOneSpaceStatus：" + e.getMessage());
            }
            return response;
        }

        protected void onSpaceStatusResult(ApiResponse response) {
            if (response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {

            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * A CarTask is built as soon as this filter is constructed, and its constructor resets
     * nodeMapping and sets enterSpaceId to spaceId. So run() goes ahead only if no later filter
     * has claimed a different space. An AsyncTask can execute only once, so each filter pass needs
     * a new SpaceEnterFilterTask.
     */
    private class SpaceEnterFilterTask extends TimerTask {
        private String spaceId;
        private int enterCount;

        public SpaceEnterFilterTask(String spaceId, int enterCount) {
            logger.info("BluetoothService", "SpaceEnterTimerFilterTask new");
            this.spaceId = spaceId;
            this.enterCount = enterCount;
            enterFilterTask = new CarTask(spaceId, enterCount);
        }

        @Override
        public void run() {
            logger.info("BluetoothService", "SpaceEnterTimerFilterTask run");
            if (spaceId.equals(enterSpaceId)) {
                enterFilterTask.executeOnExecutor(AppConfig.apiExecutorPool);
            }
        }
    }

    private class CarTask extends AsyncTask {
        int lastSeqId = -1;

        /**
         * This replaces the shared nodeMapping, which is used as a set (key equals value). For the
         * reserved space it is seeded with the seq ids of both sentinels that are found in
         * beaconsByName, so it starts with 0, 1 or 2 keys. For any other space it starts with
         * enterSeqId alone.
         */
        public CarTask(String enterSpaceId, int enterSeqId) {
            logger.info("BluetoothService", "SpaceEnterAsyncTask new");
            nodeMapping = new ArrayMap<>();
            BluetoothService.this.enterSpaceId = enterSpaceId;
            if (reserveInfo != null && reserveInfo.getDevice_id().equals(BluetoothService.this.enterSpaceId)) {
                if (beaconsByName.containsKey(reserveInfo.getSentinel_1())) {
                    lastSeqId = beaconsByName.get(reserveInfo.getSentinel_1()).getSeq_id();
                    nodeMapping.put(lastSeqId, lastSeqId);
                }
                if (beaconsByName.containsKey(reserveInfo.getSentinel_2())) {
                    lastSeqId = beaconsByName.get(reserveInfo.getSentinel_2()).getSeq_id();
                    nodeMapping.put(lastSeqId, lastSeqId);
                }
            } else {
                nodeMapping.put(enterSeqId, enterSeqId);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return filterEnterSpace(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            String result = (String) o;
            onEnterFilterFinished(result);
        }

        /**
         * This always returns null, so onEnterFilterFinished decides only from nodeMapping and
         * reserveInfo, never from the result.
         */
        protected String filterEnterSpace(Object... objects) {
            return null;
        }

        protected void onEnterFilterFinished(String result) {
            logger.info("BluetoothService", "SpaceEnterAsyncTask onPostExecute");
            if (reserveInfo != null && reserveInfo.getDevice_id().equals(BluetoothService.this.enterSpaceId)) {
                // The filter stops once more than 4 distinct seq ids are present for the reserved
                // space, or more than 3 for any other space. With both sentinels seeded (2 keys),
                // three more keys are needed to reach 5.
                if (nodeMapping.size() > 4) {
                    stopEnterFilter();
                } else {
                    // isFirstReserveP is passed once, then cleared, so later passes on the
                    // reserved space pass false.
                    setIsScanP(isFirstReserveP);
                    if (isFirstReserveP) {
                        isFirstReserveP = false;
                    }
                }
                logger.info("BluetoothService", "spaceEnterFilterTimer reserve finish:" + nodeMapping.size());
                logger.writeLogFile(LogLevel.I.getVal(), "spaceEnterFilterTimer reserve finish:" + nodeMapping.size());
            } else {
                if (nodeMapping.size() > 3) {
                    stopEnterFilter();
                } else {
                    // For a space that is not the reserved one, P scanning is turned on only when
                    // there is no reservation at all.
                    if (reserveInfo == null) {
                        setIsScanP(true);
                    } else {
                        setIsScanP(false);
                    }
                }
                logger.info("BluetoothService", "spaceEnterFilterTimer finish:" + nodeMapping.size());
                logger.writeLogFile(LogLevel.I.getVal(), "spaceEnterFilterTimer finish:" + nodeMapping.size());
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
