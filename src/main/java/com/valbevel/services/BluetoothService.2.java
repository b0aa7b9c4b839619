package com.valbevel.services;

import android.app.Service;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Message;
import com.valbevel.background.ParkingThread;
import com.valbevel.broadcast.BroadcastAction;
import com.valbevel.broadcast.BroadcastReceiver;
import com.valbevel.module.R;
import com.valbevel.module.fragment.parking.model.Edge;
import com.valbevel.module.fragment.parking.model.SignalReading;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.SpeechManager;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.bean.BaySensor;
import com.valbevel.utils.bean.CarRecord;
import com.valbevel.utils.bean.GarageInfo;
import com.valbevel.utils.bean.ParkingRecord;
import com.valbevel.utils.bean.ParkingSpot;
import com.valbevel.utils.bean.ReserveInfo;
import com.valbevel.utils.database.PDataStore;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.DatePattern;
import com.valbevel.utils.enums.DoorType;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.SwitchState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 藍牙掃描上行服務
 */
public class BluetoothService extends Service implements BroadcastReceiver.OnReceiveListener {

    private static PreferencesDao parkingManager;
    private FileLogger logger = new FileLogger();
    private static HashMap<String, ParkingSpot> beaconsByName;
    private static HashMap<Integer, ParkingSpot> beaconsById;
    private static HashMap<String, HashMap<Integer, ParkingSpot>> locationsByFloorAndNumber;

    private NavigationListener navigationListener;
    private ParkingThread bleClient;
    private static HashMap<String, BaySensor> deviceSpaces;
    private PDataStore bleScanner;

    private static ParkingSpot currentBeacon;
    private static Queue<JSONObject> nQueue;
    private static Queue<JSONArray> navJsonQueueB;
    public static boolean isNavigating;
    private static final Object bleScanLock = new Object();
    private static final Object carSearchLock = new Object();
    private static final Object logLock = new Object();
    public static final Object garageLeaveLock = new Object();
    private static JSONArray currentScanArray;
    private static Context mContext;
    private GarageInfo lotInfo;
    private boolean isFirstReserveP = false;
    private String currentFloor = "";
    private CarRecord floorInfo = null;
    private Calendar lastCheckTime;

    private static List<Edge> carList = new ArrayList<>();
    private static HashMap<String, List<Edge>> floorCarsMap = null;
    private static ArrayList<Float> floatParams;
    private ReserveInfo reserveInfo;
    private String enterSpaceId = "";
    private static Timer scanTimer;

    private static BleSecondTask lastEnterTask;
    private static HashMap<String, JSONArray> deviceScanData;
    private static SpaceTrackingTask garageLeaveTask;
    private static Queue<SignalReading> floorEvents;

    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    public void startTracking(boolean isOutGate) {
        synchronized (garageLeaveLock) {
            // Uploads at most once: skipped if tracking was already inserted or the previous
            // BleSecondTask is still pending or running.
            if (!parkingManager.getTrackingInsert2()) {
                if (lastEnterTask == null || lastEnterTask.isCancelled() || lastEnterTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    logger.info("BluetoothService", "setParkingTrackingInsert :" + isOutGate);
                    this.stopOssTimer();
                    ToolUtils.getBitmap(mContext, BroadcastAction.AppAction.ACTION_RESERVE_WARNING.getVal());
                    this.cancelBleTask();
                    ParkingRecord parkData = parkingManager.getRecord();
                    String memberID = parkData.getMemberID();
                    String nData = "";
                    // Each queue is serialized under its own lock so the upload gets a consistent
                    // snapshot.
                    synchronized (BluetoothService.logLock) {
                        nData = buildScanJson();
                    }
                    String pData = "";
                    synchronized (BluetoothService.carSearchLock) {
                        pData = buildPDataJson();
                    }
                    String pedometerDatetime = parkData.getWalk_time();
                    String magnetometerDatetime = "";
                    String isTerminated = "-1";
                    String reservedId = parkData.getReserve_id();
                    String reservedDevice = parkData.getReserved_device();
                    String lockerIp = parkData.getLocker_ip();
                    String lockerOff = parkData.is_locker_down() ? "1" : "-1";
                    // If no stored enter time exists, the enter time is now, so enter and exit are
                    // nearly equal. Otherwise the record's enter time is converted to Unix
                    // seconds.
                    String enterDatetime = parkingManager.getEnterDateTime2().equals("") ? "" + ToolUtils.getTodaySeconds(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()) : "" + ToolUtils.dateTimeToUnixSeconds(parkData.getEnter_date_time(), DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat());
                    String exitDatetime = "" + ToolUtils.getTodaySeconds(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat());
                    String garageId = parkingManager.getGarageId2();
                    lastEnterTask = new BleSecondTask(memberID, nData, pData, pedometerDatetime, magnetometerDatetime, isTerminated, reservedId, reservedDevice,
                            lockerIp, lockerOff, enterDatetime, exitDatetime, isOutGate, garageId);
                    // The upload starts before navigation is stopped and the scanner is cleared.
                    // The snapshot above is already taken, so clearing does not affect it.
                    lastEnterTask.executeOnExecutor(AppConfig.executor);

                    this.sendCloseNavigation(mContext, false);
                    this.stopNavigation();
                    floorInfo = null;
                    if (navigationListener != null) {
                        navigationListener.onDeviceFound();
                    }

                    if (bleClient != null) {
                        bleClient.clear();
                        bleClient.close();
                    }
                }
            }
        }
    }

    private void startDetectionTask() {
        // Starts a new detection task only when none is pending or running.
        if (garageLeaveTask == null || garageLeaveTask.isCancelled() || garageLeaveTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            garageLeaveTask = new SpaceTrackingTask();
            garageLeaveTask.executeOnExecutor(AppConfig.executor);
        }
    }

    private void sendInsertMessage(String memberID, String nData, String pData, String pedometerDatetime, String magnetometerDatetime, String isTerminated, String reservedId,
                                   String reservedDevice, String lockerIp, String lockerOff, String enterDatetime, String exitDatetime, boolean isOutGate, String garageId) {
        // Posted with a delay of AppConfig.getRetryPostTime() instead of sent at once. what = 2
        // and these bundle keys must match the code that reads the message.
        Message msg = mHandler.obtainMessage();
        msg.what = 2;
        Bundle bundle = new Bundle();
        bundle.putString("memberID", memberID);
        bundle.putString("nData", nData);
        bundle.putString("pData", pData);
        bundle.putString("pedometer_datetime", pedometerDatetime);
        bundle.putString("magnetometer_datetime", magnetometerDatetime);
        bundle.putString("isTerminated", isTerminated);
        bundle.putString("reserved_id", reservedId);
        bundle.putString("reserved_device", reservedDevice);
        bundle.putString("locker_ip", lockerIp);
        bundle.putString("locker_off", lockerOff);
        bundle.putString("enter_datetime", enterDatetime);
        bundle.putString("exit_datetime", exitDatetime);
        bundle.putBoolean("isOutGate", isOutGate);
        bundle.putString("garage_id", garageId);
        msg.setData(bundle);
        mHandler.sendMessageDelayed(msg, AppConfig.getRetryPostTime());
    }

    private String buildScanJson() {
        JSONArray nJsonArray = new JSONArray();
        // Keeps queue order: oldest reading first.
        for (JSONObject nJson : this.nQueue) {
            nJsonArray.put(nJson);
        }

        return nJsonArray.toString();
    }

    /**
     * Each entry in navJsonQueueB is one device's run of readings. Per run this emits floor, area
     * and id from the first reading whose device is in deviceSpaces (omitted if none is), "E" as a
     * weighted count and "time" as the time of the run's last reading.
     */
    private String buildPDataJson() {
        JSONArray br = new JSONArray();
        try {
            for (JSONArray b : BluetoothService.navJsonQueueB) {
                double sum = 0;
                BaySensor space = null;
                for (int i = 0; i < b.length(); i++) {
                    if (space == null && deviceSpaces.containsKey(b.getJSONObject(i).getString("deviceId"))) {
                        space = deviceSpaces.get(b.getJSONObject(i).getString("deviceId"));
                    }
                    sum += b.getJSONObject(i).getInt("rssi");
                }
                // Mean and population standard deviation of rssi. Example: -70, -80, -90 gives
                // mean -80, variance 200 / 3 ≈ 66.7 and deviation ≈ 8.16.
                double average = sum / b.length();

                double sumDiff = 0;
                for (int i = 0; i < b.length(); i++) {
                    sumDiff += (b.getJSONObject(i).getInt("rssi") - average) * (b.getJSONObject(i).getInt("rssi") - average);
                }
                double sqrtAverage = (sumDiff / b.length());
                double stdDev = Math.sqrt(sqrtAverage);

                // Only readings inside mean ± one deviation count. Each adds its distance above
                // -105. With -70, -80, -90 only -80 falls in [-88.16, -71.84], so E = |-105 -
                // (-80)| = 25.
                double topStdDev = average + stdDev;
                double bottomStdDev = average - stdDev;
                int innerCount = 0;
                for (int i = 0; i < b.length(); i++) {
                    if (b.getJSONObject(i).getInt("rssi") >= bottomStdDev && b.getJSONObject(i).getInt("rssi") <= topStdDev) {
                        innerCount += Math.abs(-105 - b.getJSONObject(i).getInt("rssi"));
                    }
                }
                // currentJson is a field, so a new object is needed per run or earlier entries in
                // br would be overwritten.
                currentJson = new JSONObject();
                if (space != null) {
                    currentJson.put("floor", space.getFloor());
                    currentJson.put("area", space.getArea());
                    currentJson.put("id", space.getSpace_name());
                }
                currentJson.put("E", "" + innerCount);
                currentJson.put("time", b.getJSONObject(b.length() - 1).getString("time"));
                br.put(currentJson);
            }
        } catch (JSONException e) {
            logger.writeLogFile(LogLevel.E.getVal(), "get_PData：" + e.getMessage());
        } catch (Exception e) {
            logger.writeLogFile(LogLevel.E.getVal(), "get_PData：" + e.getMessage());
        }
        return br.toString();
    }

    private JSONObject currentJson;

    private void setIsScanP(boolean isInDoor) {
        logger.writeLogFile(LogLevel.I.getVal(), "setIsScanP true");
        // Already marked parked: the voice reminder plays indoors only when a reservation exists.
        // First time: the flag is set and the reminder plays for any indoor stop.
        if (parkingManager.getIsScanP2()) {
            if (navigationListener != null) {
                navigationListener.onAlreadyParked();
            }

            if (isInDoor && reserveInfo != null) {
                SpeechManager.getInstance().speakResource(R.string.valbevel_parked_remind);
            }
        } else {
            parkingManager.setIsScanP(true);
            if (navigationListener != null) {
                navigationListener.onNavigationStop();
            }
            //檢查提醒
            if (isInDoor) {
                SpeechManager.getInstance().speakResource(R.string.valbevel_parked_remind);
            }
        }

        // Runs on both paths, so no delayed enter filter survives a parked state.
        cancelSpaceEnterTimer();
    }

    private void markReservedParked() {
        // Acts only while a parking session is active. Otherwise nothing changes and nothing is
        // spoken.
        if (parkingManager.getIsParking2()) {
            parkingManager.setIsScanP(true);
            if (navigationListener != null) {
                navigationListener.onNavigationStop();
            }
            SpeechManager.getInstance().speakResource(R.string.valbevel_parked_remind);
        }
    }

    private void stopEnterFilter() {
        if (bleClient != null) {
            bleClient.clearYellowButton();
        }
        if (navigationListener != null) {
            navigationListener.onNavigationStop();
        }
        cancelSpaceEnterTimer();
    }

    private void cancelSpaceEnterTimer() {
        if (scanTimer != null) {
            scanTimer.cancel();
            // Clearing the field lets the next scan schedule a new filter, and makes repeat calls
            // do nothing.
            scanTimer = null;
            logger.info("BluetoothService", "spaceEnterFilterTimer close");
        }
    }

    private SpaceEnterFilterTask spaceEnterTask;
    private CarTask enterFilterTask;

    /**
     * 延遲後仍為同一車位才執行進場任務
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
            // Runs on the Timer thread after the filter delay. The enter task starts only if
            // enterSpaceId still names this space when the delay ends.
            if (spaceId.equals(enterSpaceId)) {
                enterFilterTask.executeOnExecutor(AppConfig.executor);
            }
        }
    }

    private void onScanResult(String deviceId, int rssi, int enterCount) {
        synchronized (BluetoothService.bleScanLock) {
            // Checked and set under bleScanLock so startWalkSensor runs once until isNavigating is
            // cleared.
            if (isNavigating == false) {
                isNavigating = true;
                startWalkSensor();
            }
        }

        JSONObject nJson = new JSONObject();
        try {
            nJson.put("deviceId", deviceId);
            nJson.put("rssi", rssi);
            nJson.put("time", "" + ToolUtils.getTodaySeconds(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));

            if (deviceScanData.containsKey(deviceId)) {
                currentScanArray = deviceScanData.get(deviceId);
                long currentTime = ToolUtils.getTodaySeconds(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat());
                long deviceTime = currentScanArray.getJSONObject(currentScanArray.length() - 1).getLong("time");
                // A gap of more than 5 seconds since this device's last reading discards its whole
                // run: from the queue, from the map and from bleScanner. The run restarts at the
                // tail of the queue with only this reading.
                if (currentTime - deviceTime > 5) {
                    logger.info("BluetoothService", "scanP 與最後一筆 超過5秒 deviceId:" + deviceId + " ,currentTime:" + currentTime + " ,deviceTime:" + deviceTime);
                    logger.writeLogFile(LogLevel.I.getVal(), "scanP 與最後一筆 超過5秒 deviceId:" + deviceId + " ,currentTime:" + currentTime + " ,deviceTime:" + deviceTime);
                    navJsonQueueB.remove(currentScanArray);
                    deviceScanData.remove(deviceId);
                    currentScanArray = new JSONArray();
                    currentScanArray.put(nJson);
                    navJsonQueueB.add(currentScanArray);
                    deviceScanData.put(deviceId, currentScanArray);
                    bleScanner.deleteByDeviceId(deviceId);
                } else {
                    currentScanArray.put(nJson);
                }
            } else {
                //此車位搜到第一個P
                if (reserveInfo != null && reserveInfo.getDevice_id().equals(deviceId)) {
                    isFirstReserveP = true;
                }

                logger.info("BluetoothService", "scan到該車位第一個P:" + deviceSpaces.get(deviceId).getSpace_name() + " ,rssi:" + rssi + " ,isFirstReserveP:" + isFirstReserveP);
                logger.writeLogFile(LogLevel.I.getVal(), "scan到該車位第一個P:" + deviceSpaces.get(deviceId).getSpace_name() + " ,rssi:" + rssi + " ,isFirstReserveP:" + isFirstReserveP);
                // Caps the queue. At size 31 the oldest run is dropped before the new one is
                // added, so at most 31 runs are kept, and the dropped device also leaves
                // deviceScanData and bleScanner.
                if (navJsonQueueB.size() > 30) {
                    JSONArray firstPScanData = navJsonQueueB.poll();
                    JSONObject firstScan = firstPScanData.getJSONObject(0);
                    String lastPDeviceId = firstScan.getString("deviceId");
                    logger.info("BluetoothService", "_pQueue >30 lastPDeviceId:" + lastPDeviceId);
                    logger.writeLogFile(LogLevel.I.getVal(), "_pQueue >30 lastPDeviceId:" + lastPDeviceId);
                    deviceScanData.remove(lastPDeviceId);
                    bleScanner.deleteByDeviceId(lastPDeviceId);
                }
                currentScanArray = new JSONArray();
                navJsonQueueB.add(currentScanArray);
                currentScanArray.put(nJson);
                deviceScanData.put(deviceId, currentScanArray);
            }

            // Old rule only, and only before tracking is inserted. The first reading starts a
            // single delayed filter, and later readings of other devices do not restart it.
            if (!AppConfig.isNewParkingRule() && !parkingManager.getTrackingInsert2()) {
                if (scanTimer == null) {
                    logger.info("BluetoothService", "3秒執行 spaceEnterFilterTimer:" + scanTimer + " ,_pDeviceId" + enterSpaceId + " ,deviceId:" + deviceId);
                    logger.writeLogFile(LogLevel.I.getVal(), "3秒執行 spaceEnterFilterTimer:" + scanTimer + " ,_pDeviceId" + enterSpaceId + " ,deviceId:" + deviceId);
                    scanTimer = new Timer();
                    spaceEnterTask = new SpaceEnterFilterTask(deviceId, enterCount);
                    scanTimer.schedule(spaceEnterTask, AppConfig.getSpaceEnterFilterTime());
                } else if (reserveInfo != null && reserveInfo.getDevice_id().equals(deviceId) && !deviceId.equals(enterSpaceId)) {
                    logger.info("BluetoothService", "3秒執行預約 spaceEnterFilterTimer != null ,_pDeviceId" + enterSpaceId + " ,deviceId:" + deviceId);
                    logger.writeLogFile(LogLevel.I.getVal(), "3秒執行預約 spaceEnterFilterTimer != null ,_pDeviceId" + enterSpaceId + " ,deviceId:" + deviceId);

                    if (enterFilterTask != null) {
                        enterFilterTask.cancel(true);//取消這次enter
                    }
                    if (spaceEnterTask != null) {
                        // Timer.cancel discards the scheduled task, so only the reference needs
                        // clearing here.
                        spaceEnterTask = null;
                    }
                    cancelSpaceEnterTimer();
                    scanTimer = new Timer();
                    spaceEnterTask = new SpaceEnterFilterTask(deviceId, enterCount);
                    scanTimer.schedule(spaceEnterTask, AppConfig.getSpaceEnterFilterTime());
                }
            }

            if (AppConfig.isNewParkingRule() && parkingManager.getCarParkType2() == DoorType.IN_DOOR.getVal() && bleClient != null) {
                bleClient.checkSpace(deviceId);
            }

            // Every reading is stored, including the one that just restarted a run.
            bleScanner.insert(deviceId, rssi, nJson.getString("time"));
        } catch (JSONException e) {
            logger.writeLogFile(LogLevel.E.getVal(), "scan_P：" + e.getMessage());
        }
    }

    /**
     * 依樓層將兩節點之間的邊加入該樓層清單
     */
    private void addEdge(String edgeId, String floor, int fromId, int toId, int weight) {
        // Side effect: the static beaconsById and carList are left pointing at this floor's node
        // map and edge list. A floor missing from locationsByFloorAndNumber reuses whatever
        // beaconsById held before.
        if (locationsByFloorAndNumber.containsKey(floor)) {
            beaconsById = locationsByFloorAndNumber.get(floor);
        }
        // Ids absent from beaconsById give null endpoints, because HashMap.get returns null.
        Edge edge = new Edge(edgeId, beaconsById.get(fromId), beaconsById.get(toId), weight);
        // The per-floor edge map is created lazily, on the first edge added.
        if (floorCarsMap == null) {
            floorCarsMap = new HashMap<>();
        }
        if (floorCarsMap.containsKey(floor)) {
            carList = floorCarsMap.get(floor);
        } else {
            carList = new ArrayList<>();
            floorCarsMap.put(floor, carList);
        }
        carList.add(edge);
    }

    public interface NavigationListener {
        void onDeviceFound();

        void onAlreadyParked();

        void onNavigationStart();

        void onNavigationStop();

        void highlightRoute(com.valbevel.androidsvg.e.o xPoint, com.valbevel.androidsvg.e.o yPoint);

        void onSpaceUpdate(String spaceName, Map<String, Integer> spaceData, String destinationName, float distanceRemaining, float totalDistance, float maskStartX, float maskStartY);

        void onRouteUpdate(com.valbevel.androidsvg.e.o startX, com.valbevel.androidsvg.e.o startY);

        void onPathUpdate(float angle, float confidence, String direction, float totalDistance, float remainingDistance, byte[] delta, ArrayList<Float> xList, ArrayList<Float> yList);

        void onTrackingStop();

        void onNodeReached(ParkingSpot node);

        void onFloorChanged();
    }

    private boolean firstRun = true;
    private boolean firstLeave = true;
    private int changeCount = 0;
    private ArrayList<Integer> historyNodes = new ArrayList<>();
    public int callbackCount2 = 1;
    public double scaleFactor = 1.25;
    private int prevNode = 0;
    private int enterCount = 0;
    private int lastSeqId = 0;
    private int lastSeqId2 = 0;
    private int pendingCount = 0;
    private boolean floorChanged = false;

    /**
     * 換樓層時重設定位狀態
     */
    private void changeFloor(String floor) {
        floorChanged = true;
        if (navigationListener != null) {
            navigationListener.onDeviceFound();
        }
        // After a floor has been set, only buffered readings from beacons on the new floor are
        // kept, in their original order. The counters restart from now.
        if (!firstRun && !currentFloor.equals("")) {
            Queue<SignalReading> nQueue = new LinkedList<>();
            for (SignalReading item : floorEvents) {
                if (beaconsByName.get(item.getDeviceId()).getFloor().equals(floor)) {
                    nQueue.offer(item);
                }
            }
            floorEvents.clear();
            for (SignalReading item : nQueue) {
                floorEvents.offer(item);
            }
            callbackCount2 = 1;
            lastCheckTime = Calendar.getInstance();
        }

        // The Wi-Fi disconnect broadcast is sent only on a real switch away from a known floor,
        // and only when the lot's app Wi-Fi switch is on.
        if (!currentFloor.equals("") && !currentFloor.equals(floor) && lotInfo != null && SwitchState.ON.getVal().equals(lotInfo.getIsAPPWiFiOn())) {
            ToolUtils.sendDisconnectWifiBroadcast();
        }
        currentFloor = floor;
        currentBeacon = null;
        // Positioning state goes back to its initial values; 1.25 matches the field's starting
        // scaleFactor. The next update therefore starts fresh on the new floor.
        firstRun = true;
        firstLeave = true;
        changeCount = 0;
        scaleFactor = 1.25;
        lastSeqId2 = 0;
        lastSeqId = 0;
        enterCount = 0;
        prevNode = 0;
        floatParams.clear();
        pendingCount = 0;
        historyNodes.clear();
        logger.info("BluetoothService", "==換樓層==:" + floor);
        logger.writeLogFile(LogLevel.I.getVal(), "BluetoothService ==換樓層==:" + floor);
        // Called last so the view reads the reset state.
        refreshFloorView(currentFloor);
    }

}
