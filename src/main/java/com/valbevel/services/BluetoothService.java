package com.valbevel.services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.valbevel.background.ParkingThread;
import com.valbevel.broadcast.BroadcastAction;
import com.valbevel.broadcast.BroadcastReceiver;
import com.valbevel.module.fragment.parking.model.Edge;
import com.valbevel.module.fragment.parking.model.GraphData;
import com.valbevel.module.fragment.parking.model.NodePair;
import com.valbevel.module.fragment.parking.model.ShortestPathFinder;
import com.valbevel.module.fragment.parking.model.SignalReading;
import com.valbevel.network.WifiStatusChecker;
import com.valbevel.pcore.Valbevel;
import com.valbevel.tools.AppContext;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.SpeechManager;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.bean.BaySensor;
import com.valbevel.utils.bean.BayRecord;
import com.valbevel.utils.bean.BleDevice;
import com.valbevel.utils.bean.ParkingSpot;
import com.valbevel.utils.bean.ReserveInfo;
import com.valbevel.utils.database.NDataDao;
import com.valbevel.utils.database.PDataStore;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.DoorType;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.NSEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service that turns BLE scan callbacks into parking and navigation state. Most fields are static,
 * so they are shared by every instance in the process and outlive any one of them.
 */
public class BluetoothService extends Service implements BroadcastReceiver.OnReceiveListener {
    public static final Object lock = new Object();
    private static final Object bleScanLock = new Object();
    public static final Object locationLock = new Object();
    //泊车的ble名称前缀
    public static String bleNamePrefix = "OutsideBLE_";
    private static boolean bleScanRunning;
    private static HashMap<String, ArrayList<BaySensor>> devicesByFloor; //此 Data 用于 所有 BLE Device 用
    private static HashMap<String, ArrayList<ParkingSpot>> locationsByFloor; //此Data用于车位使用
    private static HashMap<String, ParkingSpot> beaconsByName; //Master BLE 资料
    private static HashMap<String, HashMap<Integer, ParkingSpot>> locationsByFloorAndNumber;
    /**
     * BLE 哨兵(All Data)
     */
    private static ArrayList<ParkingSpot> allSentinels;
    private static HashMap<Integer, ParkingSpot> beaconsById;
    //此设备BLE数据
    private static HashMap<String, BaySensor> deviceSpaces;
    //NameMap
    private static HashMap<String, BayRecord> bayMap;
    public static boolean isNavigating; //判断这个楼层是否路线导航中
    private static HashMap<Integer, Integer> carIndexMap;
    private static HashMap<String, Integer> floorCountMap;
    private static boolean dataReady;
    private static boolean garageLeaving;
    private static HashMap<String, JSONArray> deviceScanData;
    private static Queue<JSONArray> navJsonQueueB;
    private static InitDataTask initDataTask;
    private static ArrayList<BleDevice> allScanList;
    private static ArrayList<BleDevice> reservationQueue;
    private static Map<NodePair, Integer> carPositionMap;
    private static List<Edge> carList = new ArrayList<>();
    private static Context mContext;
    private static HashMap<String, List<Edge>> floorCarsMap = null;
    private static PreferencesDao parkingManager;
    private static Queue<JSONObject> nQueue;
    private static Queue<SignalReading> floorEvents;
    private static Queue<SignalReading> queuedItems;
    private static Queue<SignalReading> pendingItems;
    private static HashMap<String, Integer> floorRssiSums;
    private static HashMap<String, Integer> rssiSums;
    private static ArrayList<Float> floatParams;
    private static ArrayList<Byte> rawBytes;
    private static ArrayList<Float> pathPoints;

    private int clientBindCount = 0; //#bind service client
    private BroadcastReceiver broadcastReceiver;
    private NDataDao bleConnector;
    private PDataStore bleScanner;
    private FileLogger logger = new FileLogger();
    private LocalBinder binder = new LocalBinder();
    private String deviceName = "";
    private String lastDeviceName = "";
    private ParkingThread bleClient;
    private Gson gson = new Gson();
    private BleDevice currentDevice;
    private String currentFloor = "";
    private int configVersion = AppConfig.getCheckBleScanTrackingInsertTime();
    private NavigationListener navigationListener;
    private int bleCheckCountdown = AppConfig.getCheckBleScanAliveTime();
    private long lastScanMillis = 0L;
    private long lastTickMillis = 0L;
    private int logCounter = 0;
    private ReserveInfo reserveInfo;
    private boolean trackingInsert = false;
    private int rssiThreshold = -100;
    private boolean bleScanReady = false;
    private int enterCount = 0;
    public int scanCount = 1;
    public int filterCount = 1;
    private boolean floorChanged = false;
    private BleScanTask bleScanTask;
    private BleMethod2Task bleMethod2Task;
    private BleRestartTask carSearchTask;
    private void startScan2() {
        // Scan method 2 runs only outside tracking insert and while the car is not OutLot.
        if (!parkingManager.getTrackingInsert2() && parkingManager.getCarPositionState() != NSEnum.OutLot.getVal()) {
            // An AsyncTask instance can execute only once. A new task is built when none exists or
            // the last one is cancelled or finished; a running task is left alone.
            if (null == bleMethod2Task || bleMethod2Task.isCancelled() || bleMethod2Task.getStatus().equals(AsyncTask.Status.FINISHED)) {
                logger.writeLogFile(LogLevel.I.getVal(), "startScan() bleMethod2AsyncTask");
                bleMethod2Task = new BleMethod2Task();
                bleMethod2Task.executeOnExecutor(AppConfig.executor);
            }
        }
    }
    private void cancelCarTask() {
        if (null != bleScanTask) {
            bleScanTask.cancel(true);
            bleScanTask.onCancelled();
            bleScanTask = null;
        }
    }
    private void cancelBleTask() {
        if (null != bleMethod2Task) {
            bleMethod2Task.cancel(true);
            bleMethod2Task.onCancelled();
            bleMethod2Task = null;
        }
    }
    /**
     * 泊车路径更新接口回调
     *
     * @param onNavigationBLEListener 回调接口
     * @param isInitData              是否初始化地图数据
     */
    public void setNavigationListener(NavigationListener onNavigationBLEListener, final boolean isInitData) {
        this.navigationListener = onNavigationBLEListener;
        logger.writeLogFile(LogLevel.I.getVal(), "setOnNavergationBLEChangeListener:" + onNavigationBLEListener + " ,changeSVGFloor:" + currentFloor + " ,isInitSvg:" + isInitData);
        // The floor view is refreshed only when a listener is set, no initialisation is requested,
        // the floor has changed and tracking insert is off.
        if (null != navigationListener && !isInitData && floorChanged && !parkingManager.getTrackingInsert2()) {
            refreshFloorView(currentFloor);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Counts binds so the service can tear itself down when the count falls back to zero.
        clientBindCount++;
        logger.info("BluetoothService", "start BluetoothService IBinder~~~ clientBindCount:" + clientBindCount);
        logger.writeLogFile(LogLevel.I.getVal(), "start BluetoothService IBinder~~~clientBindCount:" + clientBindCount);
        return binder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        clientBindCount--;
        // At zero or below, the client thread loses its listeners before it is closed, and then
        // the service stops itself.
        if (clientBindCount <= 0) {
            if (null != bleClient) {
                bleClient.clearOccupancyListener();
                bleClient.clearRouteListener();
                bleClient.close();
                bleClient = null;
            }
            BluetoothService.this.stopSelf();
        }
        logger.info("BluetoothService", "onUnbind BluetoothService OK clientBindCount:" + clientBindCount + " ,Valbevel.isInstance():" + Valbevel.isInstance());
        logger.writeLogFile(LogLevel.I.getVal(), "onUnbind BluetoothService OK clientBindCount:" + clientBindCount + " ,Valbevel.isInstance():" + Valbevel.isInstance());
        return super.onUnbind(intent);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Caches and tasks are static, so state left by an earlier instance is cleared before this
        // one sets up.
        close();
        logger.debugEnabled = AppConfig.isDebugModel();
        logger.writeLogFile(LogLevel.I.getVal(), "onCreate()");
        logger.info("BluetoothService", "====onCreate");
        mContext = AppContext.getAppContext();
        parkingManager = new PreferencesDao(mContext);
        // Written under the same lock that close() holds while cancelling tasks and clearing
        // caches.
        synchronized (bleScanLock) {
            bleScanRunning = true;
        }
        broadcastReceiver = new BroadcastReceiver(AppContext.getAppContext(), BroadcastAction.AppAction.getEnumeration());
        broadcastReceiver.setListener(this);

        initState();
        logger.writeLogFile(LogLevel.I.getVal(), "onCreate finish");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("BluetoothService", "==onDestroy==");
        logger.writeLogFile(LogLevel.I.getVal(), "==onDestroy==");
        bleScanRunning = false;
        // The receiver is unregistered before close(), so broadcasts stop arriving before the
        // caches are emptied.
        broadcastReceiver.unregister();
        SpeechManager.getInstance().releaseTts();
        close();
    }
    public void close() {
        cancelSpaceEnterTimer();
        stopDataTimer();
        stopOssTimer();
        if (bleScanner != null) {
            bleScanner = null;
        }
        if (bleConnector != null) {
            bleConnector = null;
        }
        // Task cancellation and cache clearing run together under bleScanLock so they do not
        // interleave with onCreate setting bleScanRunning.
        synchronized (bleScanLock) {
            if (null != initDataTask) {
                initDataTask.cancel(true);
                initDataTask = null;
            }

            cancelCarTask();
            cancelBleTask();
            // The walk sensor is stopped only if navigation was running, and the flag is cleared
            // first.
            if (isNavigating) {
                isNavigating = false;
                stopWalkSensor();
            }
            clearCaches();
        }
    }
    private void clearCaches() {
        if (null != bayMap) {
            bayMap.clear();
        }
        if (null != deviceSpaces) {
            deviceSpaces.clear();
        }
        if (null != devicesByFloor) {
            devicesByFloor.clear();
        }
        if (null != beaconsByName) {
            beaconsByName.clear();
        }
        if (null != locationsByFloorAndNumber) {
            locationsByFloorAndNumber.clear();
        }
        if (null != locationsByFloor) {
            locationsByFloor.clear();
        }
        if (null != beaconsById) {
            beaconsById.clear();
        }
        if (null != allSentinels) {
            allSentinels.clear();
        }
        if (null != carPositionMap) {
            carPositionMap.clear();
        }
        if (null != nQueue) {
            nQueue.clear();
        }
        if (null != floorEvents) {
            floorEvents.clear();
        }
        if (null != deviceScanData) {
            deviceScanData.clear();
        }
        if (null != navJsonQueueB) {
            navJsonQueueB.clear();
        }
        if (null != carIndexMap) {
            carIndexMap.clear();
        }
        if (null != floorRssiSums) {
            floorRssiSums.clear();
        }
        if (null != queuedItems) {
            queuedItems.clear();
        }
        if (null != pendingItems) {
            pendingItems.clear();
        }
        if (null != rssiSums) {
            rssiSums.clear();
        }
        if (null != rssiSums) {
            rssiSums.clear();
        }
        if (null != floatParams) {
            floatParams.clear();
        }
        if (null != rawBytes) {
            rawBytes.clear();
        }
        if (null != pathPoints) {
            pathPoints.clear();
        }
        if (null != floorCarsMap) {
            floorCarsMap.clear();
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.writeLogFile(LogLevel.I.getVal(), "onStartCommand flags:" + flags + " ,startId:" + startId);
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // rebuilds state.
        return START_STICKY;
    }
    
    private void syncReserveInfo() {
        synchronized (lock) {
            // An empty stored string means no reservation: the id, locker ip and reserved device
            // are cleared and the locker-down flag is reset. Otherwise the stored JSON is parsed
            // and its fields copied into preferences.
            if (!"".equals(parkingManager.getEnterReserveData2())) {
                reserveInfo = gson.fromJson(parkingManager.getEnterReserveData2(), ReserveInfo.class);
                parkingManager.setReserveId(reserveInfo.getReserve_id());
                parkingManager.setLockerIp(reserveInfo.getLocker_ip());
                parkingManager.setReservedDevice(reserveInfo.getDevice_id());
            } else {
                parkingManager.setReserveId("");
                parkingManager.setLockerIp("");
                parkingManager.setReservedDevice("");
                parkingManager.setIsLockerDown(false);
                reserveInfo = null;
            }
            // The reserved device is pushed to the client thread only under the new parking rule,
            // and only while a client exists.
            if (AppConfig.isNewParkingRule()) {
                if (null != bleClient) {
                    bleClient.setReservedDevice(parkingManager.getReservedDevice2());   //更改保留车位设定值
                }
            }
        }
    }
    /**
     * 返回最接近此感测器与搜寻目的地的最近哨兵
     *
     * @param tag 当前固定感测器
     * @return 最近车位哨兵（导航目的地）
     */
    public ParkingSpot findNearestSentinel(BaySensor tag) {
        ParkingSpot nearest = null;
        GraphData weightedGraph = new GraphData(allSentinels, carList);
        ShortestPathFinder shortestPathCreator = new ShortestPathFinder(weightedGraph);
        // All paths are measured from the sentinel whose id equals enterCount.
        shortestPathCreator.computeFrom(beaconsById.get(enterCount));
        if (tag != null && tag.getRelated_N() != null && !tag.getRelated_N().equals("")) {
            String[] closestNs = tag.getRelated_N().split(",");
            if (closestNs != null && closestNs.length > 0) {
                if (locationsByFloorAndNumber.containsKey(tag.getFloor())) {
                    HashMap<Integer, ParkingSpot> floorLocations = locationsByFloorAndNumber.get(tag.getFloor());
                    ParkingSpot nearest1 = null, nearest2 = null;
                    LinkedList<ParkingSpot> path1, path2;
                    for (String _closestName1 : closestNs) {
                        String[] testN1 = _closestName1.split("_");
                        // Related_N holds comma-separated names whose third underscore-separated
                        // part is the spot number: "a_b_12,a_b_7" yields 12 and 7. Names with
                        // fewer than three parts, or numbers not on this floor, are skipped. Only
                        // the first two matches are kept.
                        if (testN1.length > 2 && floorLocations.containsKey(ToolUtils.parseInteger(testN1[2]).intValue())) {
                            if (nearest1 == null) {
                                nearest1 = floorLocations.get(ToolUtils.parseInteger(testN1[2]));
                            } else if (nearest2 == null) {
                                nearest2 = floorLocations.get(ToolUtils.parseInteger(testN1[2]));
                            }
                        }
                    }
                    path1 = nearest1 != null ? shortestPathCreator.getPath(nearest1) : null;
                    path2 = nearest2 != null ? shortestPathCreator.getPath(nearest2) : null;
                    if (path1 != null && path2 != null) {
                        // Paths are compared by node count, not by distance. On equal counts the
                        // first candidate wins.
                        nearest = path1.size() > path2.size() ? nearest2 : nearest1;
                    } else if (path1 != null && path2 == null) {
                        nearest = nearest1;
                    } else if (path1 == null && path2 != null) {
                        nearest = nearest2;
                    }
                }
            }
        }
        // Reserved sentinels are tried only when no related spot produced a path.
        if (reserveInfo != null) {
            if (nearest == null) {
                LinkedList<ParkingSpot> firstNearestSentinel =
                        beaconsByName.containsKey(reserveInfo.getSentinel_1()) ? shortestPathCreator.getPath(beaconsByName.get(reserveInfo.getSentinel_1())) : null;
                LinkedList<ParkingSpot> secondNearestSentinel =
                        beaconsByName.containsKey(reserveInfo.getSentinel_2()) ? shortestPathCreator.getPath(beaconsByName.get(reserveInfo.getSentinel_2())) : null;
                if (firstNearestSentinel != null && secondNearestSentinel != null) {
                    // On equal path lengths the first reserved sentinel is chosen.
                    nearest = firstNearestSentinel.size() <= secondNearestSentinel.size() ? beaconsByName.get(reserveInfo.getSentinel_1()) : beaconsByName.get(reserveInfo.getSentinel_2());
                } else if (firstNearestSentinel != null && secondNearestSentinel == null) {
                    nearest = beaconsByName.get(reserveInfo.getSentinel_1());
                } else if (firstNearestSentinel == null && secondNearestSentinel != null) {
                    nearest = beaconsByName.get(reserveInfo.getSentinel_2());
                }
            }
        } else {
            // Geometric fallback, used only without a reservation: the spot on the tag's floor
            // closest to the centre of the tag's four corners.
            if (nearest == null && locationsByFloor.containsKey(tag.getFloor())) {
                ArrayList<ParkingSpot> locations = locationsByFloor.get(tag.getFloor());
                float distance = 0;
                // The centre is the mean of the corners; x values 0, 10, 10 and 0 give 5.
                float x = 0.25f * (tag.getPoint_x1() + tag.getPoint_x2() + tag.getPoint_x3() + tag.getPoint_x4());
                float y = 0.25f * (tag.getPoint_y1() + tag.getPoint_y2() + tag.getPoint_y3() + tag.getPoint_y4());
                for (ParkingSpot location : locations) {
                    float distanceNearest = ToolUtils.distanceFloat(x, y, location.getX(), location.getY());
                    // A distance of 0 marks that no candidate has been taken yet.
                    if (distance == 0 || distance > distanceNearest) {
                        distance = distanceNearest;
                        nearest = location;
                    }
                }
            }
        }
        // Returns null when no rule found a spot.
        return nearest;
    }
    public static boolean isActive() {
        return bleScanRunning;
    }
    public static void setTrackingFlag(boolean flag) {
        dataReady = flag;
    }
    public static boolean isGarageLeaving() {
        return garageLeaving;
    }
    public static void setGarageLeaving(boolean flag) {
        garageLeaving = flag;
    }
    public void onBLEScan(BluetoothDevice bleDevice, int rssi) {
        try {
            // The first callback after a restart only sets the reference time, so the gap check
            // never measures against a time from before the restart.
            if (bleScanReady) {
                // 是否在BLE启动时第一次触发Callback
                bleScanReady = false;
                lastScanMillis = Calendar.getInstance().getTimeInMillis();
                logger.info("BluetoothService", " Re Scan First BLE callback Log");
                logger.writeLogFile(LogLevel.I.getVal(), "Re Scan First BLE callback Log");
            } else {
                lastTickMillis = Calendar.getInstance().getTimeInMillis();
                // A gap of over 2000 ms between callbacks while not tracking is treated as a
                // stalled scan and starts a restart task. Callbacks at 1000 and 3500 ms give 2500
                // and trigger it.
                if (!trackingInsert && lastTickMillis - lastScanMillis > 2000) {
                    logger.info("BluetoothService", "reStartScanBLE bleScanEnd - bleScanStart:" + (lastTickMillis - lastScanMillis));
                    logger.writeLogFile(LogLevel.I.getVal(), "reStartScanBLE bleScanEnd - bleScanStart:" + (lastTickMillis - lastScanMillis));
                    startRescanTask();
                }
                // The reference time moves forward whether or not a restart was started.
                lastScanMillis = lastTickMillis;
            }
            if (logCounter >= 10) {
                logger.info("BluetoothService", "BLE scan log interval Time: " + logCounter);
                logger.writeLogFile(LogLevel.I.getVal(), "BLE scan log interval Time: " + logCounter);
                logCounter = 0;
            }
            // Every callback resets the alive countdown to the configured value.
            bleCheckCountdown = AppConfig.getCheckBleScanAliveTime();
            // Nothing is queued while the car is OutLot or the device has no name.
            if (parkingManager.getCarPositionState() != NSEnum.OutLot.getVal() && bleDevice != null && bleDevice.getName() != null) {
                lastDeviceName = bleDevice.getName().trim();
                scanCount++;
                currentDevice = new BleDevice(bleDevice, rssi);
                if (parkingManager.getCarPositionState() != NSEnum.OutLot.getVal() && beaconsByName != null && beaconsByName.size() > 0 && beaconsByName.containsKey(lastDeviceName)) {
                    // Scans are ignored until the init data task has finished.
                    if (isBleTaskFinished()) {
                        // Both tests must hold. With rssiThreshold at -100, only readings below
                        // -100 are dropped and counted in filterCount; -90 is kept even though it
                        // is below -85.
                        if (rssi < -85 && rssi < rssiThreshold) {
                            filterCount++;
                        } else {
                            allScanList.add(currentDevice);
                        }
                        // While tracking insert is active, known beacons go only to allScanList,
                        // and only if they pass the signal filter.
                        if (!trackingInsert) {
                            reservationQueue.add(currentDevice);
                        }
                    }
                } else if (lastDeviceName.endsWith("_P")) {
                    logger.info("BluetoothService", "scan到P:" + lastDeviceName + " ,rssi:" + rssi + " ,carPositionState:" + parkingManager.getCarPositionState() + " ,isTrackingInsert:" + trackingInsert);
                    logger.writeLogFile(LogLevel.I.getVal(), "scan到P:" + lastDeviceName + " ,rssi:" + rssi + " ,carPositionState:" + parkingManager.getCarPositionState() + " ,isTrackingInsert:" + trackingInsert);
                    if ((parkingManager.getCarPositionState() != NSEnum.OutLot.getVal()) && !trackingInsert && isBleTaskFinished()) {
                        reservationQueue.add(currentDevice);
                    }
                } else if (lastDeviceName.contains(bleNamePrefix) && (parkingManager.getCarPositionState() != NSEnum.OutLot.getVal()) && isBleTaskFinished()) {
                    // Prefix devices skip the signal filter. They feed allScanList during tracking
                    // and reservationQueue otherwise.
                    if (trackingInsert) {
                        allScanList.add(currentDevice);
                    } else {
                        reservationQueue.add(currentDevice);
                    }
                }
            }
        } catch (Exception e) {
            logger.writeLogFile(LogLevel.E.getVal(), e.getMessage());
        }
    }
    private void startRescanTask() {
        synchronized (locationLock) {
            // The same single-use rule applies here; the lock keeps two callbacks from both
            // starting a restart task.
            if (null == carSearchTask || carSearchTask.isCancelled() || carSearchTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                carSearchTask = new BleRestartTask();
                carSearchTask.executeOnExecutor(AppConfig.executor);
            }
        }
    }
    private boolean isBleTaskFinished() {
        return null != initDataTask && initDataTask.getStatus().equals(AsyncTask.Status.FINISHED);
    }
    private void handleDevice(BluetoothDevice device, int rssi) {
        if (device != null) {
            String name = device.getName();
            deviceName = name;
            if (null != deviceName) {
                // Spaces are stripped everywhere in the name, not only at the ends.
                deviceName = deviceName.trim().replaceAll(" ", "");
                // Handling needs the car not to be OutLot and the init data task to be finished.
                if (parkingManager.getCarPositionState() != NSEnum.OutLot.getVal() && initDataTask != null && initDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    if (BluetoothService.isGarageLeaving()) {
                        WifiStatusChecker wifiStatusChecker = new WifiStatusChecker(mContext);
                        if (wifiStatusChecker.isWifiEnabled()) {
                            if (navigationListener != null) {
                                // fire navigationListener 一次
                                BluetoothService.setGarageLeaving(false);
                                // With Wi-Fi on, navigation starts only when not connected to the
                                // target network.
                                if (!wifiStatusChecker.isConnectedToTargetWifi()) {
                                    navigationListener.onNavigationStart();
                                }
                            }
                        } else {
                            if (navigationListener != null) {
                                BluetoothService.setGarageLeaving(false);
                                // With Wi-Fi off, navigation starts only when NetworkStateService
                                // reports Wi-Fi unavailable.
                                if (!NetworkStateService.isWifiAvailable()) {
                                    navigationListener.onNavigationStart();
                                }
                            }
                        }
                    }
                    if (!parkingManager.getTrackingInsert2()) {
                        this.configVersion = AppConfig.getCheckBleScanTrackingInsertTime();
                        // Outside tracking, only indoor parking feeds onDeviceScanned, under the
                        // shared lock.
                        if (parkingManager.getCarParkType2() == DoorType.IN_DOOR.getVal()) {
                            synchronized (lock) {
                                onDeviceScanned(deviceName, rssi);
                            }
                        }
                    } else {
                        // During tracking, scans are processed only after tracking insert has
                        // finished, the space has not been left and floor counts are loaded.
                        if (parkingManager.getTrackingInsertFinish2() && !parkingManager.getLeaveSpace2() && floorCountMap != null) {
                            processScan(deviceName, rssi);
                        }
                    }
                }
            }
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the service object itself, so only clients in the same process can use this
         * binder.
         */
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    public interface ServiceListener {
        void onBLEScanChange(Boolean scanState);
        void onFindCarSuccess();
        void onCarPositionChange(int carport);
        void onReserveChanged();
    }

    public interface NavigationListener {
        void onPathUpdate(float x, float y, String floor, float errorRangeWidth, float errorRangeHeight, byte[] pathPointsArray, ArrayList<Float> xFromStart, ArrayList<Float> yFromStart);
        void onRouteUpdate(com.valbevel.androidsvg.e.o x, com.valbevel.androidsvg.e.o y);
        void highlightRoute(com.valbevel.androidsvg.e.o x, com.valbevel.androidsvg.e.o y);

        void onSpaceUpdate(String spaceNum, Map<String, Integer> actual, String floor, float SVG_X, float SVG_Y, float Physical_X, float Physical_Y);
        void onDeviceFound();

        void onNodeReached(ParkingSpot spot);
        void onFloorChanged();

        void onNavigationStart();
        void onNavigationStop();
        void onAlreadyParked();
        void onTrackingStop();
    }

}
