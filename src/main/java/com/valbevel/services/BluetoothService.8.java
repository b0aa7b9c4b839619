package com.valbevel.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valbevel.broadcast.BroadcastReceiver;
import com.valbevel.broadcast.AppAction;
import com.valbevel.broadcast.WalkSensorAction;
import com.valbevel.background.ParkingMapLoader;
import com.valbevel.module.http.GarageClient;
import com.valbevel.module.fragment.parking.model.SignalReading;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.database.NDataDao;
import com.valbevel.utils.database.PDataStore;
import com.valbevel.utils.database.ParkingLaneStore;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.DatePattern;
import com.valbevel.utils.enums.ErrorCode;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.ModeCode;
import com.valbevel.utils.enums.NSEnum;
import com.valbevel.utils.enums.ResultStatus;
import com.valbevel.utils.model.ApiResponse;
import com.valbevel.utils.model.BayRecord;
import com.valbevel.utils.model.CarRecord;
import com.valbevel.utils.model.GarageInfo;
import com.valbevel.utils.model.ParkingSpot;
import com.valbevel.utils.model.ReserveInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class BluetoothService extends Service implements BroadcastReceiver.OnReceiveListener {

    private static PreferencesDao parkingManager;
    private static ParkingMapLoader bleConfig;
    private static HashMap<String, ArrayList<ParkingSpot>> locationsByFloor;    //N keys為樓層
    private static HashMap<String, ParkingSpot> beaconsByName; //藍芽活動清單
    private static HashMap<String, HashMap<Integer, ParkingSpot>> locationsByFloorAndNumber;
    /**
     * Points at the lane list of the floor processed last in loadInitData, not at every lane.
     */
    private static ArrayList<ParkingSpot> allSentinels;
    /**
     * Like allSentinels, this ends up referring to the last processed floor's map.
     */
    private static HashMap<Integer, ParkingSpot> beaconsById;  //N keys為停車格id
    private static Queue<JSONObject> nQueue; //N 檔
    private static HashMap<String, BayRecord> bayMap;     //進出場gate資訊 key為gate_id
    public static String bleNamePrefix = "OutsideBLE_";
    private static HashMap<String, JSONArray> deviceScanData;
    private static Queue<JSONArray> navJsonQueueB;
    private static InitDataTask initDataTask;    //初始化車場配置、beacon資訊
    private static boolean bleScanning;   //掃描狀態記錄bluetooth beacon
    private static TrackingInsertTask lastEnterTask;
    private static SpaceTrackingTask garageLeaveTask;    //離開停車追沙
    private static Context mContext;
    private static Queue<SignalReading> pendingItems;        //透過ble找車佇列
    private static HashMap<String, Integer> rssiSums;
    public static final Object garageLeaveLock = new Object();
    private ReserveInfo reserveInfo;
    private GarageInfo lotInfo;
    private ServiceListener findCarListener;
    private PDataStore bleScanner;
    private NDataDao bleConnector;
    private FileLogger logger = new FileLogger();
    private Gson gson = new Gson();
    private CarRecord floorInfo = null;        //空間追沙回傳樓層停車格位資訊
    /**
     * Reloaded from AppConfig at every init, so setConfigVersion lasts only until the next init.
     */
    private int configVersion = AppConfig
            .getCheckBleScanTrackingInsertTime();    //手動進入空間逾時後執行空間追沙的時間(s)
    private boolean findCarEnabled = false;    //是否尝試點擊一鍵找車開始循跡
    private boolean trackingInsert = false;    //尝詴連線空間追沙
    private boolean beacon_fixed = false;
    /**
     * Start of the current callback-counting window.
     */
    private Calendar lastRssiUpdate = Calendar.getInstance();
    public int callbackCount3 = 1;
    public double rssiRatio = 1.25;
    private Boolean firstOutsideDetect = true;
    private boolean sendAllowed = true;
    private String outsideNowBeacon = "";
    private Calendar enterTime = Calendar.getInstance();
    public int exitCount = 0;
    private String lastLockerId = "";

    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    public interface NavigationListener {
        void onSpaceUpdate(String spaceNo, Map<String, Integer> floorCounts, String floor, float contactX,
                float contactY, float w1, float h1);

        void onPathUpdate(float ptX, float ptY, String floor, float azimuthFaceDegree, float lastDistance,
                byte[] textIndex, ArrayList<Float> maNorths, ArrayList<Float> mSouths);

        void onNodeReached(ParkingSpot node);

        void onNavigationStart();

        void onNavigationStop();

        void onDeviceFound();

        void onFloorChanged();

        void onTrackingStop();

        void onAlreadyParked();

        void onRouteUpdate(com.valbevel.androidsvg.e.o mPrevPos, com.valbevel.androidsvg.e.o nowPos);

        void highlightRoute(com.valbevel.androidsvg.e.o mPrevPos, com.valbevel.androidsvg.e.o nowPos);
    }

    /**
     * The constructor replaces the shared enterFilterTask at once. When the timer fires, that task
     * runs only if this timer's space is still the current enterSpaceId, so a timer left over from
     * another space does nothing.
     */
    private class SpaceEnterTimerFilterTask extends TimerTask {
        private String spaceId;
        private int enterCount;

        public SpaceEnterTimerFilterTask(String spaceId, int enterCount) {
            logger.info("BluetoothService", "SpaceEnterTimerFilterTask new");
            this.spaceId = spaceId;
            this.enterCount = enterCount;
            enterFilterTask = new CarTask(spaceId, enterCount);
        }

        @Override
        public void run() {
            logger.info("BluetoothService", "SpaceEnterTimerFilterTask run");
            if (spaceId.equals(enterSpaceId)) {
                enterFilterTask.executeOnExecutor(AppConfig.executor);
            }
        }
    }

    // 累計各beacon的訊號強度，判斷目前最接近的外部beacon
    private void detectOutsideBeacon(String beaconName, int rssi) {
        try {
            // The cast applies to the millisecond difference before the integer division, so this
            // is true only after at least 2000 ms (1999 ms gives 1). At the end of each such
            // window, sending is allowed only if fewer than 8 callbacks arrived in it.
            if ((int) (Calendar.getInstance().getTimeInMillis() - this.lastRssiUpdate.getTimeInMillis()) / 1000 > 1) {
                this.sendAllowed = this.callbackCount3 < 8;
            }
            int deltaTime = (int) (Calendar.getInstance().getTimeInMillis() - this.lastRssiUpdate.getTimeInMillis()) / 1000;
            double defaultRatio = 1.0;
            if (deltaTime > 1) {
                this.lastRssiUpdate = Calendar.getInstance();
                int callbackCount = this.callbackCount3;
                if (callbackCount >= 8) {
                    // Busy windows raise the margin the leading beacon must win by: 8 callbacks
                    // give 1.2112 and 50 give 1.27. Quiet windows use 1.0.
                    this.rssiRatio = callbackCount * 0.0014 + 1.2;
                } else {
                    this.rssiRatio = 1.0;
                    // Once the first outside beacon has been chosen, a quiet window trims the
                    // readings to the 4 at the head end, so stale readings stop outweighing new
                    // ones.
                    while (pendingItems.size() > 4 && !this.firstOutsideDetect) {
                        pendingItems.poll();
                    }
                }
                if (beaconName.contains(bleNamePrefix)) {
                    this.logger.writeLogFile(LogLevel.I.getVal(),
                            "outside----------outsideCallbackCount callBackCount----------" + this.callbackCount3
                            + this.sendAllowed);
                    this.logger.info("BluetoothService",
                            "outside----------outsideCallbackCount callBackCount----------" + this.callbackCount3
                            + this.sendAllowed);
                }
                // Starts a new counting window. Within a window, each call adds one to the count.
                this.callbackCount3 = 1;
            } else {
                ++this.callbackCount3;
            }
            // Keeps at most 30 readings, so the sums below cover only recent history.
            while (pendingItems.size() > 30) {
                pendingItems.poll();
            }
            if (beaconName.contains(bleNamePrefix)) {
                Iterator<SignalReading> iterator = pendingItems.iterator();
                int sameBeaconCount = 0;
                int lastBeaconCount = 0;
                while (iterator.hasNext()) {
                    SignalReading e = iterator.next();
                    if (e.getDeviceId().equals(beaconName)) {
                        ++sameBeaconCount;
                        continue;
                    }
                    if (e.getDeviceId().equals(this.lastLockerId)) {
                        ++lastBeaconCount;
                    }
                }
                // The weight is truncated to an int before scaling. With no earlier reading of
                // this beacon, or none of the last leader, the weight stays 1.0.
                double ratio = sameBeaconCount > 0 && lastBeaconCount > 0
                        ? 1.5 * (1 / sameBeaconCount * lastBeaconCount) : defaultRatio;
                // Adding 100 turns negative dBm into positive scores that grow with signal
                // strength, e.g. -70 becomes 30.
                pendingItems.offer(new SignalReading(beaconName, (rssi + 100) * (int) ratio));
            } else {
                pendingItems.offer(new SignalReading(beaconName, rssi + 100));
            }
            // The sums are rebuilt from the whole queue on every call and cleared at the end, so
            // nothing carries over between calls except the queue itself.
            for (SignalReading e : pendingItems) {
                if (!rssiSums.containsKey(e.getDeviceId())) {
                    rssiSums.put(e.getDeviceId(), e.getRssi());
                    continue;
                }
                rssiSums.put(e.getDeviceId(), rssiSums.get(e.getDeviceId()) + e.getRssi());
            }
            List<Map.Entry<String, Integer>> sortedEntries = new ArrayList<>(rssiSums.entrySet());
            // Sorts in descending order of summed score, so index 0 is the strongest beacon.
            Collections.sort(sortedEntries, new Comparator<Map.Entry<String, Integer>>() {

                @Override
                public int compare(Map.Entry<String, Integer> entry, Map.Entry<String, Integer> entry1) {
                    return entry1.getValue() - entry.getValue();
                }
            });
            if (sortedEntries.size() > 0) {
                // Only the top 32 beacons are kept. Unused slots stay null or 0, so with a single
                // beacon rssiSum[1] is 0.
                String[] namesBy = new String[32];
                int[] rssiSum = new int[32];
                for (int i = 0; i < sortedEntries.size() && 32 > i; i++) {
                    namesBy[i] = sortedEntries.get(i).getKey();
                    rssiSum[i] = rssiSums.get(sortedEntries.get(i).getKey());
                    // Remembered for the next call, where readings of this leader are counted when
                    // weighting outside readings.
                    this.lastLockerId = namesBy[0];
                }
                if (beaconName.contains(bleNamePrefix)) {
                    if (sortedEntries.size() == 1) {
                        this.logger.writeLogFile(LogLevel.I.getVal(), "outsideble: " + namesBy[0] + " : " + rssiSum[0] + " outsideNowBeacon: " + this.outsideNowBeacon);
                        this.logger.info("outsideble", namesBy[0] + " : " + rssiSum[0] + " outsideNowBeacon: " + this.outsideNowBeacon);
                    } else if (sortedEntries.size() == 2) {
                        this.logger.writeLogFile(LogLevel.I.getVal(), "outsideble: " + namesBy[0] + " : " + rssiSum[0] + " | " + namesBy[1] + " : " + rssiSum[1] + " outsideNowBeacon: " + this.outsideNowBeacon);
                        this.logger.info("outsideble", namesBy[0] + " : " + rssiSum[0] + " | " + namesBy[1] + " : " + rssiSum[1] + " outsideNowBeacon: " + this.outsideNowBeacon);
                    } else if (sortedEntries.size() > 2) {
                        this.logger.writeLogFile(LogLevel.I.getVal(), "outsideble: " + namesBy[0] + " : " + rssiSum[0] + " | " + namesBy[1] + " : " + rssiSum[1] + " | " + namesBy[2] + " : " + rssiSum[2] + " outsideNowBeacon: " + this.outsideNowBeacon);
                        this.logger.info("outsideble", namesBy[0] + " : " + rssiSum[0] + " | " + namesBy[1] + " : " + rssiSum[1] + " | " + namesBy[2] + " : " + rssiSum[2] + " outsideNowBeacon: " + this.outsideNowBeacon);
                    }
                }
                // The first detection needs the leader to beat the runner-up by rssiRatio and at
                // least two readings. It then starts the one-second confirm cycle through
                // enterTime.
                if (this.firstOutsideDetect && !namesBy[0].equals("") && rssiSum[0] > rssiSum[1] * this.rssiRatio && pendingItems.size() >= 2) {
                    this.outsideNowBeacon = "" + namesBy[0];
                    this.lastRssiUpdate = Calendar.getInstance();
                    this.enterTime = Calendar.getInstance();
                    this.firstOutsideDetect = false;
                } else if ((int) (Calendar.getInstance().getTimeInMillis() - this.enterTime.getTimeInMillis()) / 1000 >= 1) {
                    this.enterTime = Calendar.getInstance();
                    if (beacon_fixed && !this.outsideNowBeacon.equals("") && this.outsideNowBeacon.contains(bleNamePrefix)
                            && !parkingManager.getTrackingInsert2()) {
                        this.trackingInsert = true;
                        this.logger.writeLogFile(LogLevel.I.getVal(), "Outside TrackingInsert:" + this.outsideNowBeacon);
                        this.startTracking(false);
                        ToolUtils.handleSpaceEnter(mContext, true);
                    }
                    beacon_fixed = false;
                    this.exitCount = 0;
                } else if (sortedEntries.size() == 1 || rssiSum[0] > rssiSum[1] * this.rssiRatio && !beacon_fixed) {
                    this.outsideNowBeacon = namesBy[0];
                    beacon_fixed = true;
                }
            }
            rssiSums.clear();
        } catch (NullPointerException e) {
            this.logger.writeLogFile(LogLevel.E.getVal(), "outSideBLEMethod NullPointerException:" + e.getMessage());
        } catch (Exception e3) {
            this.logger.writeLogFile(LogLevel.E.getVal(), "outSideBLEMethod NullPointerException:" + e3.getMessage());
        }
    }

    private void startWalkSensor() {
        logger.writeLogFile("BluetoothService", LogLevel.I.getVal() + " start walk Service sensor");
        Intent startWalkSensorIntent = new Intent(WalkSensorAction.ACTION_WALK_SENSOR_REGISTER.getVal());
        mContext.sendBroadcast(startWalkSensorIntent);
    }

    private void stopWalkSensor() {
        logger.writeLogFile("BluetoothService", LogLevel.I.getVal() + " stop walk Service sensor");
        Intent stopWalkSensorIntent = new Intent(WalkSensorAction.ACTION_WALK_SENSOR_UNREGISTER.getVal());
        mContext.sendBroadcast(stopWalkSensorIntent);
    }


    /**
     * Search and navigation state are reset before the menu broadcast, so receivers never see
     * stale navigation. The parameter shadows the static context.
     */
    public void sendCloseNavigation(final Context mContext, boolean isShowFindCarDialog) {

        resetCarSearch();
        initNavigationData();


        // When the car is already in a parking space, the init task reference is dropped.
        if (parkingManager.getCarPositionState() == NSEnum.InLot_InParkingSpace.getVal()
                && initDataTask != null) {

            initDataTask = null;
        }


        logger.writeLogFile(LogLevel.I.getVal(), "sendBrocastCloseNavergation  isShowFindCarDialog:" + isShowFindCarDialog + " ,initDataAsyncTask" + initDataTask);

        Intent intentCloseNavigation = new Intent(AppAction.CHANGE_TO_MENU_TAG.getVal());
        intentCloseNavigation.putExtra("isShowFindCarDialog", isShowFindCarDialog);
        mContext.sendBroadcast(intentCloseNavigation);
    }


    public static boolean isBleScanning() {
        return BluetoothService.bleScanning;
    }

    public static void setBleScanning(boolean ble) {
        BluetoothService.bleScanning = ble;
    }

    public static ParkingMapLoader getBleConfig() {
        return BluetoothService.bleConfig;
    }

    public void setInTrackingInsert(boolean inTrackingInsert) {
        findCarEnabled = inTrackingInsert;
    }

    public void setConfigVersion(int ver) {
        configVersion = ver;
    }

    public void setStatusListener(ServiceListener listener) {
        findCarListener = listener;
    }

    /**
     * True while lastEnterTask exists and has not finished, so a task still pending counts as
     * running.
     */
    public boolean isTrackingInsertRunning() {
        String msg = "";
        if (lastEnterTask != null) {
            msg = " finish: " + lastEnterTask.getStatus().equals(AsyncTask.Status.FINISHED);
        } else {
            msg = " " + lastEnterTask;
        }
        msg += " mpd.getTrackingInsert(): " + parkingManager.getTrackingInsert2();
        logger.write(LogLevel.I.getVal() + " isCallAPITrackingInsert:" + msg);
        return lastEnterTask != null && !lastEnterTask.getStatus().equals(AsyncTask.Status.FINISHED);
    }

    public static interface ServiceListener {
        public void onBLEScanChange(Boolean isBleScan);

        public void onCarPositionChange(int state);

        public void onFindCarSuccess();

        public void onReserveChanged();
    }

    /**
     * 追沙初始化
     */
    private class InitDataTask extends AsyncTask<Object, Object, ApiResponse> {
        private ParkingSpot currentSensor;

        // automatically done on background thread.
        @Override
        protected ApiResponse doInBackground(Object... args) {
            ApiResponse ir = loadInitData(args);
            return ir;
        }

        // can use UI thread here.
        @Override
        protected void onPostExecute(ApiResponse vo) {
            onInitFinished(vo);
        }

        /**
         * Always returns null, even after an exception. onInitFinished therefore starts scanning
         * whatever loaded.
         */
        protected ApiResponse loadInitData(Object... args) {
            try {
                configVersion = AppConfig
                        .getCheckBleScanTrackingInsertTime();
                // Garage and reservation data are restored only while the car has not left the
                // space. After leaving, the reservation is dropped.
                if (!parkingManager.getLeaveSpace2()) {
                    if (!"".equals(parkingManager.getEnterGarageData2())) {
                        lotInfo = gson.fromJson(parkingManager.getEnterGarageData2(), GarageInfo.class);
                    }
                    syncReserveInfo();

                } else {
                    if (reserveInfo != null) {
                        reserveInfo = null;
                    }
                }
                // The gate map is rebuilt from stored JSON. When a gate_id repeats, the first
                // record wins.
                if (!parkingManager.getEnterGarageGateData2().equals("")) {
                    bayMap.clear();
                    parkingManager.getEnterGarageGateData2();
                    ArrayList<BayRecord> nRecords = gson
                            .fromJson(parkingManager.getEnterGarageGateData2(), new TypeToken<ArrayList<BayRecord>>() {
                            }.getType());
                    for (BayRecord n : nRecords) {
                        if (!bayMap.containsKey(n.getGate_id())) {
                            bayMap.put(n.getGate_id(), n);
                        }
                    }
                }
                logger.info("--Time service--", "--start load N data--:" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));

                //加入新的node與edge處理
                final ParkingLaneStore pd = new ParkingLaneStore(mContext);
                List<ParkingSpot> laneList = pd.getAll();
                // The first lane per trimmed sensor id is kept by name. Every lane is appended to
                // its floor's list, and per floor the first lane per seq_id is kept.
                for (ParkingSpot lane : laneList) {
                    if (beaconsByName.get(lane.getSensor_id().trim()) == null) {
                        beaconsByName.put(lane.getSensor_id().trim(), lane);
                    }
                    if (locationsByFloorAndNumber.containsKey(lane.getFloor())) {
                        beaconsById = locationsByFloorAndNumber.get(lane.getFloor());
                        allSentinels = locationsByFloor.get(lane.getFloor());
                    } else {
                        allSentinels = new ArrayList<ParkingSpot>();
                        beaconsById = new HashMap<>();
                        locationsByFloorAndNumber.put(lane.getFloor(), beaconsById);

                        locationsByFloor.put(lane.getFloor(), allSentinels);
                    }
                    allSentinels.add(lane);
                    if (!beaconsById.containsKey(lane.getSeq_id())) {
                        beaconsById.put(lane.getSeq_id(), lane);
                    }
                }
                // Edges, sensor data and the P/N queues are loaded only when no tracking insert is
                // stored. The OSS timer starts only if the reservation names a space.
                if (!parkingManager.getTrackingInsert2()) {
                    for (int i = 0; i < laneList.size(); i++) {
                        currentSensor = laneList.get(i);
                        for (int j = 0; j < currentSensor.getNext_N().length; j++) {
                            // The edge name uses the lane index, so all edges leaving one lane
                            // share a name.
                            addFloorRecord("Edge_" + i, currentSensor.getFloor(), currentSensor.getSeq_id(),
                                    currentSensor.getNext_N()[j], 1);
                        }
                    }
                    loadSensorData();
                    if (bleScanner == null) {
                        bleScanner = new PDataStore(mContext);
                    }
                    bleScanner.getAllGrouped(navJsonQueueB, deviceScanData);
                    if (bleConnector == null) {
                        bleConnector = new NDataDao(mContext);
                    }
                    nQueue = bleConnector.getQueue();
                    logger.info("BluetoothService", "_nQueue size:" + nQueue.size() + "_pQueue size:" + navJsonQueueB.size() + "_pHashMap size:" + deviceScanData.size());

                    if (reserveInfo != null) {
                        if (reserveInfo.getSpace_name() != null && !reserveInfo.getSpace_name().equals("")) {
                            if (!parkingManager.getTrackingInsert2()) {
                                logger.writeLogFile(LogLevel.I.getVal(), "InitDataAsyncTask !mpd.getTrackingInsert() runOSS");
                                startOssTimer();
                            }
                        }
                    }
                } else {
                    // With a tracking insert stored, the earlier space-tracking result is
                    // restored, and the OSS timer starts only for parking type P.
                    if (reserveInfo != null) {
                        String spaceTracking = parkingManager.getSpaceTracking2();
                        if (!spaceTracking.equals("")) {
                            floorInfo = gson.fromJson(spaceTracking, CarRecord.class);
                            if (floorInfo.getParking_type().equals(ModeCode.P.getVal())) {
                                logger.writeLogFile(LogLevel.I.getVal(), " InitDataAsyncTask spaceTracking runOSS");
                                startOssTimer();
                            }
                        }
                    }
                }
                // Mirrors the stored flag, so the in-memory state matches storage after every
                // init.
                if (null != parkingManager) {
                    trackingInsert = parkingManager.getTrackingInsert2();
                }

            } catch (Exception e) {
                logger.writeLogFile(LogLevel.E.getVal(), e.getMessage());
            }

            return null;
        }

        private void onInitFinished(ApiResponse vo) {
            startScanning();
            logger.writeLogFile(LogLevel.I.getVal(), "-----InitDataAsyncTask------ finish");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Reports leaving the space to the server using the stored member and record IDs.
     */
    public class SpaceTrackingTask extends AsyncTask<Object, Object, ApiResponse> {

        private String memberID = ""; //會員id
        private String recordID = ""; //停車記錄

        // automatically done on background thread.
        @Override
        protected ApiResponse doInBackground(Object... args) {
            ApiResponse ir = spaceTracking(args);
            return ir;
        }

        // can use UI thread here.
        @Override
        protected void onPostExecute(ApiResponse response) {
            onTrackingSynced(response);
        }

        //離開空間追沙
        protected ApiResponse spaceTracking(Object... args) {
            // The IDs are read under garageLeaveLock, the same lock that guards the finish flag.
            // If either ID is empty, the shared leave task is cancelled and cleared. A cancelled
            // AsyncTask gets onCancelled instead of onPostExecute.
            synchronized (garageLeaveLock) {
                memberID = parkingManager.getMemberID();
                recordID = parkingManager.getRecordID();
                if ("".equals(memberID) || "".equals(recordID)) {
                    logger.info("BluetoothService",
                            "SpaceTrackingAsyncTask cancel memberID:" + memberID + ", recordID:" + recordID);
                    logger.writeLogFile(LogLevel.I.getVal(), "SpaceTrackingAsyncTask cancel memberID:" + memberID + " ,recordID:" + recordID);
                    if (garageLeaveTask != null) {
                        garageLeaveTask.cancel(true);
                        garageLeaveTask = null;
                    }
                }
            }
            logger.writeLogFile(LogLevel.I.getVal(), "SpaceTrackingAsyncTask start");
            logger.info("BluetoothService", "SpaceTrackingAsyncTask start");
            // On an exception the response is marked FAIL with the message, which sends it to the
            // retry path.
            ApiResponse response = new ApiResponse();
            try {
                GarageClient client = new GarageClient(mContext);
                response = client.spaceTrackingLite(memberID, recordID);
            } catch (Exception e) {
                response.setMessage(e.getMessage());
                response.setStatus(ResultStatus.FAIL.getVal());
                logger.writeLogFile(LogLevel.E.getVal(), "SpaceTrackingAsyncTask：" + e.getMessage());
            }

            return response;
        }

        private void onTrackingSynced(ApiResponse response) {
            // Under the shared lock, tracking is marked finished only if the car is not outside
            // the lot by then.
            if (response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {    // response success
                synchronized (garageLeaveLock) {
                    if (parkingManager.getCarPositionState() != NSEnum.OutLot.getVal()) {
                        parkingManager.setTrackingInsertFinish(true);
                    }
                }
                logger.info("BluetoothService",
                        "SpaceTrackingAsyncTask finish getTrackingInsertFinish:" + parkingManager
                                .getTrackingInsertFinish2() + " ,vo:" + gson.toJson(response));
                logger.writeLogFile(LogLevel.I.getVal(), "SpaceTrackingAsyncTask finish getTrackingInsertFinish:" + parkingManager
                        .getTrackingInsertFinish2() + " ,vo:" + gson.toJson(response));
            } else { //错误的状态
                if (response.getStatus().equals(ResultStatus.FAIL.getVal()) && response
                        .getResponse() != null && response.getResponse()
                        .equals(ErrorCode._102026.getCode())) {    //追沙記錄不存在
                } else {    //延遲重試追沙
                    logger.info("BluetoothService", "SpaceTrackingAsyncTask Delayed Retry");
                    logger.writeLogFile(LogLevel.E.getVal(), "SpaceTrackingAsyncTask Delayed Retry");
                    // Any failure except a missing tracking record is retried through the handler
                    // after the configured delay.
                    mHandler.sendEmptyMessageDelayed(14,
                            AppConfig.getRetryPostTime().intValue());
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
