/*
 * Turns BLE scan callbacks into the car's position in a parking lot, route guidance and parking
 * reports, running as a bound service. onBLEScan sorts each advertisement into allScanList or
 * reservationQueue. BleScanTask drains the first into handleDevice, which runs the node tracker
 * onDeviceScanned or the car search processScan. BleMethod2Task drains the second into the floor
 * vote, the P-sensor filter and the outside-beacon detector. The node graph, bay table and queues
 * are static collections filled by InitDataTask, and scanning starts only when it finishes.
 * updateRoute and pushDisplayState push shortest paths to the NavigationListener, while
 * startTracking, the timers and mHandler report parking through GarageClient and retry on failure.
 */
package com.valbevel.services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.os.Bundle;
import android.os.Message;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.bluetooth.BluetoothAdapter;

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
import com.valbevel.utils.model.BaySensor;
import com.valbevel.utils.model.BayRecord;
import com.valbevel.utils.model.BleDevice;
import com.valbevel.utils.model.ParkingSpot;
import com.valbevel.utils.model.ReserveInfo;
import com.valbevel.utils.database.NDataDao;
import com.valbevel.utils.database.PDataStore;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.DoorType;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.NSEnum;
import com.valbevel.module.R;
import com.valbevel.utils.model.CarRecord;
import com.valbevel.utils.model.GarageInfo;
import com.valbevel.utils.model.ParkingRecord;
import com.valbevel.utils.enums.DatePattern;
import com.valbevel.utils.enums.SwitchState;
import com.valbevel.utils.enums.ParkingSpaceStatus;
import com.valbevel.utils.enums.YesNo;
import com.valbevel.module.fragment.parking.NavigationController;
import com.valbevel.utils.enums.TurnDirection;
import com.valbevel.utils.enums.FloorLevel;
import com.valbevel.module.activity.parking.NavergationActivity;
import com.google.gson.reflect.TypeToken;
import com.valbevel.broadcast.BroadcastAction.AppAction;
import com.valbevel.broadcast.BroadcastAction.WalkSensorAction;
import com.valbevel.background.ParkingMapLoader;
import com.valbevel.module.http.GarageClient;
import com.valbevel.utils.database.ParkingLaneStore;
import com.valbevel.utils.database.ParkingSpaceDetailDao;
import com.valbevel.utils.enums.ErrorCode;
import com.valbevel.utils.enums.ModeCode;
import com.valbevel.utils.enums.ResultStatus;
import com.valbevel.utils.model.ApiResponse;
import com.valbevel.module.activity.popUp.PopUpActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONException;
import androidx.core.content.ContextCompat;

public class BluetoothService extends Service implements BroadcastReceiver.OnReceiveListener {
    /**
     * Guards reserveInfo and the route and floor state. The scan worker holds it around
     * onDeviceScanned and around floor switches, and the UI-facing calls selectLocation,
     * requestStart, initNavigationData and onReceive take it before touching the route, so a route
     * is never redrawn from half-updated fields.
     */
    public static final Object lock = new Object();
    /**
     * Guards bleScanRunning, isNavigating and the initDataTask reference. BleRestartTask holds it
     * through its 500 ms pause, so close(), clearParkingData and the first P scan in onScanResult
     * wait while a restart is in progress.
     */
    private static final Object bleScanLock = new Object();
    /**
     * Only startRescanTask takes this lock, so the tick timer and the scan callback cannot both
     * see no running BleRestartTask and each start one.
     */
    public static final Object locationLock = new Object();
    //泊车的ble名称前缀
    public static String bleNamePrefix = "OutsideBLE_";
    /**
     * True from onCreate until onDestroy. isActive() reports it, both drain loops keep running
     * only while it holds, and BleRestartTask skips the listener off/on toggle when it is false.
     */
    private static boolean bleScanRunning;
    /**
     * Replaced whole by loadSensorData rather than refilled, so a reader holding the old map is
     * not disturbed by a reload; refreshFloorView colours the bays of one floor from it.
     */
    private static HashMap<String, ArrayList<BaySensor>> devicesByFloor; //此 Data 用于 所有 BLE Device 用
    /**
     * Every lane node of a floor in load order, a node being added each time it is loaded.
     * allSentinels is aliased to one of these lists, and the path graphs of a floor are built from
     * that list together with carList.
     */
    private static HashMap<String, ArrayList<ParkingSpot>> locationsByFloor; //此Data用于车位使用
    /**
     * Lane node by trimmed sensor id, the first node loaded for a name being kept. onBLEScan
     * queues a lane reading for node tracking only when its name is a key here, and the tracker
     * and the floor vote resolve every reading's floor and seq id through this map.
     */
    private static HashMap<String, ParkingSpot> beaconsByName; //Master BLE 资料
    /**
     * Floor to seq id to node. addEdge, loadInitData and the floor switch in onSignalReceived
     * point beaconsById at one of these inner maps instead of copying it, so changes through
     * either name are the same change.
     */
    private static HashMap<String, HashMap<Integer, ParkingSpot>> locationsByFloorAndNumber;
    /**
     * BLE 哨兵(All Data)
     */
    private static ArrayList<ParkingSpot> allSentinels;
    /**
     * Nodes of the current floor by seq id, an alias of one inner map of locationsByFloorAndNumber
     * once data is loaded. After InitDataTask it points at the floor of the last lane processed
     * until the floor vote switches it.
     */
    private static HashMap<Integer, ParkingSpot> beaconsById;
    //此设备BLE数据
    private static HashMap<String, BaySensor> deviceSpaces;
    //NameMap
    private static HashMap<String, BayRecord> bayMap;
    /**
     * Set by the first P-sensor reading in onScanResult, which also starts the walk sensor.
     * close() and stopNavigation clear it and stop the sensor, so the register and unregister
     * broadcasts are sent in pairs.
     */
    public static boolean isNavigating; //判断这个楼层是否路线导航中
    /**
     * Per node seq id, the summed signal of the readings in floorEvents. onDeviceScanned rebuilds
     * it for each processed reading and clears it at the end of that reading, so between calls it
     * normally holds nothing.
     */
    private static HashMap<Integer, Integer> carIndexMap;
    /**
     * Per device name, the summed signal used by processScan and emptied in its finally block.
     * handleDevice runs the car search only when this map exists, which initState creates.
     */
    private static HashMap<String, Integer> floorCountMap;
    /**
     * Written through setTrackingFlag; onReceive clears it after the locker delay and onDestroy
     * clears it too. While it is true DataCheckTimerTask skips its handleLockerDown call, the
     * tracker does not call handleLockerDown on reaching a reserved sentinel, and updateRoute
     * handles arrival through the chosen-bay branch.
     */
    private static boolean dataReady;
    /**
     * One-shot flag read in handleDevice: the first processed scan after it is set may call
     * onNavigationStart, and it is cleared only when a navigation listener is attached to receive
     * that call.
     */
    private static boolean garageLeaving;
    /**
     * P-sensor id to the JSONArray of that sensor's recent readings. Each array is also an element
     * of navJsonQueueB, so onScanResult changes both together under carSearchLock to keep the map
     * and the queue pointing at the same groups.
     */
    private static HashMap<String, JSONArray> deviceScanData;
    /**
     * Readings grouped per P sensor, oldest group first. onScanResult evicts the head group once
     * more than 30 are queued, and buildPDataJson condenses every group into one entry for the
     * tracking report.
     */
    private static Queue<JSONArray> navJsonQueueB;
    /**
     * Loads the lot data. A finished task here is what isBleTaskFinished and handleDevice require
     * before scans are queued or processed; sendCloseNavigation and clearParkingData drop the
     * reference so the next navigation start or car search loads again.
     */
    private static InitDataTask initDataTask;
    /**
     * Lane and outside-beacon advertisements waiting for BleScanTask; every read and write happens
     * under scanLock.
     */
    private static ArrayList<BleDevice> allScanList;
    /**
     * Advertisements waiting for BleMethod2Task, read and written only under queueLock. onBLEScan
     * adds to it only while no tracking insert has started.
     */
    private static ArrayList<BleDevice> reservationQueue;
    /**
     * NodePair of from and to seq ids mapped to the index of that edge in carList. Rebuilt on each
     * floor switch; onDeviceScanned uses it to tell a two-way segment, one with edges both ways,
     * from a one-way one.
     */
    private static Map<NodePair, Integer> carPositionMap;
    /**
     * Directed edges of the current floor, aliased to a floorCarsMap entry. moveCarToSpace takes
     * one edge out while the car drives the reverse way and pendingPair puts it back later, so
     * path searches see the floor graph minus at most that one edge.
     */
    private static List<Edge> carList = new ArrayList<>();
    private static Context mContext;
    /**
     * Floor to edge list, filled by addEdge while InitDataTask loads; the floor switch in
     * onSignalReceived swaps carList to the new floor's list.
     */
    private static HashMap<String, List<Edge>> floorCarsMap = null;
    /**
     * Persistent parking flags and stored JSON shared with the rest of the app; the decisions here
     * read it on each call instead of caching its values.
     */
    private static PreferencesDao parkingManager;
    /**
     * Node-hit log entries for the tracking report, restored from bleConnector when the lot loads.
     * onDeviceScanned evicts the head entry and its stored row once more than 50 are queued.
     */
    private static Queue<JSONObject> nQueue;
    /**
     * Sliding window of readings, each stored as rssi + 100, shared by the node tracker and the
     * car search; both retune its size limit at every window close from the callback rate.
     */
    private static Queue<SignalReading> floorEvents;
    /**
     * Floor-vote window for onSignalReceived, trimmed to 14 readings after each new one.
     */
    private static Queue<SignalReading> queuedItems;
    /**
     * Outside-detector window for detectOutsideBeacon, trimmed to 30 before each new reading and
     * down to 4 after a window with fewer than 8 callbacks.
     */
    private static Queue<SignalReading> pendingItems;
    /**
     * Per-floor signal sums, rebuilt and cleared within each floor vote.
     */
    private static HashMap<String, Integer> floorRssiSums;
    /**
     * Per-device signal sums, rebuilt and cleared within each detectOutsideBeacon call.
     */
    private static HashMap<String, Integer> rssiSums;
    /**
     * Route coordinates as x, y pairs for onPathUpdate, with rawBytes holding one code per drawing
     * step; updateRoute and pushDisplayState clear and rebuild both together so they stay in step.
     */
    private static ArrayList<Float> floatParams;
    /**
     * One code per drawing step of floatParams: 0 opens the path, 1 adds one point, and 3 follows
     * the four extra floats of an A segment from a C_ token.
     */
    private static ArrayList<Byte> rawBytes;
    /**
     * Outline of the chosen bay as five x, y pairs ending where it started, sent with each path
     * push while the car is on the bay's floor.
     */
    private static ArrayList<Float> pathPoints;

    /**
     * Bound clients; the service stops itself when onUnbind brings this to zero or below.
     */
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
    /**
     * Countdown in DataCheckTimerTask ticks. handleDevice refills it on every processed scan
     * before tracking, so while the car is InLot tracking starts by itself once scans stop being
     * processed for that many ticks.
     */
    private int configVersion = AppConfig.getCheckBleScanTrackingInsertTime();
    private NavigationListener navigationListener;
    /**
     * Ticks left before a silent scanner is restarted. Every onBLEScan callback refills it, and
     * DataCheckTimerTask counts it down only while the Bluetooth adapter is enabled.
     */
    private int bleCheckCountdown = AppConfig.getCheckBleScanAliveTime();
    /**
     * Time of the previous scan callback; a gap of more than 2000 ms to the next one requests a
     * restart before tracking.
     */
    private long lastScanMillis = 0L;
    private long lastTickMillis = 0L;
    /**
     * Incremented once per timer tick; the next scan callback after it reaches 10 logs it and
     * resets it.
     */
    private int logCounter = 0;
    private ReserveInfo reserveInfo;
    /**
     * Local copy of the stored tracking-insert flag, taken at the end of loadInitData and set true
     * when tracking starts; onBLEScan reads this copy on every callback instead of the stored
     * value.
     */
    private boolean trackingInsert = false;
    /**
     * Adaptive cut written by BleScanTask. onBLEScan drops a lane reading from node tracking only
     * when it is below -85 and below this value as well.
     */
    private int rssiThreshold = -100;
    /**
     * Set after startScanning and after each restart, so the next callback only records its time
     * and is not measured as a gap.
     */
    private boolean bleScanReady = false;
    /**
     * Seq id of the node the tracker currently places the car at: 0 before the first fix and after
     * a floor change, and the start node of every shortest path computed here.
     */
    private int enterCount = 0;
    /**
     * scanCount counts named callbacks and filterCount the lane readings dropped by the RSSI cut;
     * both are logged and reset when a tracker window closes.
     */
    public int scanCount = 1;
    public int filterCount = 1;
    /**
     * Set by changeFloor and cleared only when refreshFloorView redraws with a listener, so a
     * listener attached later knows the floor map is stale.
     */
    private boolean floorChanged = false;
    /**
     * At most one BleScanTask, BleMethod2Task and BleRestartTask run at a time: each start method
     * first checks that the previous task is null, cancelled or finished.
     */
    private BleScanTask bleScanTask;
    private BleMethod2Task bleMethod2Task;
    private BleRestartTask carSearchTask;
    /**
     * Starts the BleMethod2Task drain only before tracking has begun and while the car is in the
     * lot; a running instance is left alone.
     */
    private void startScan2() {
        if (!parkingManager.getTrackingInsert() && parkingManager.getCarPositionState() != NSEnum.OutLot.getVal()) {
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
            // onCancelled is called directly so the loop's cancelled flag is set at once; cancel
            // alone delivers onCancelled only after doInBackground returns, and this loop does not
            // return until the flag is set.
            bleScanTask.onCancelled();
            bleScanTask = null;
        }
    }
    private void cancelBleTask() {
        // Stops the BleMethod2Task drain the same way cancelCarTask stops the scan drain, setting
        // its flag directly and dropping the reference.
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
        // A floor switch while no listener was attached left floorChanged set. Redraw now, unless
        // the caller is about to load the map itself or tracking has started.
        if (null != navigationListener && !isInitData && floorChanged && !parkingManager.getTrackingInsert()) {
            refreshFloorView(currentFloor);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder, so all clients talk to this one instance.
        clientBindCount++;
        logger.info("BluetoothService", "start BluetoothService IBinder~~~ clientBindCount:" + clientBindCount);
        logger.writeLogFile(LogLevel.I.getVal(), "start BluetoothService IBinder~~~clientBindCount:" + clientBindCount);
        return binder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        clientBindCount--;
        // When the last client leaves, the bleClient listeners are dropped and it is closed, then
        // the service stops itself; onDestroy then closes the rest.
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
        // The collections are static, so anything an earlier instance left is cleared before this
        // one builds its own.
        close();
        logger.debugEnabled = AppConfig.isDebugModel();
        logger.writeLogFile(LogLevel.I.getVal(), "onCreate()");
        logger.info("BluetoothService", "====onCreate");
        mContext = AppContext.getAppContext();
        parkingManager = new PreferencesDao(mContext);
        // Set before initState starts loading, so the drain loops started after the load see the
        // service as active.
        synchronized (bleScanLock) {
            bleScanRunning = true;
        }
        broadcastReceiver = new BroadcastReceiver(AppContext.getAppContext(), BroadcastAction.AppAction.getEnumeration());
        broadcastReceiver.setListener(this);

        // Creates the collections, starts the tick timer and starts the lot load; scanning begins
        // from the load's onPostExecute.
        initState();
        logger.writeLogFile(LogLevel.I.getVal(), "onCreate finish");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("BluetoothService", "==onDestroy==");
        logger.writeLogFile(LogLevel.I.getVal(), "==onDestroy==");
        // Clearing the flag first makes both drain loops exit at their next check.
        bleScanRunning = false;
        broadcastReceiver.unregister();
        SpeechManager.getInstance().releaseTts();
        close();
        // Pending tracking retries, space-tracking retries and menu returns are removed so none of
        // them fires after the service is gone.
        mHandler.removeCallbacksAndMessages(null);
        setTrackingFlag(false);
    }
    /**
     * Stops the three timers, drops the DAO references, cancels the load and drain tasks and
     * empties the shared collections. The collections stay allocated, so code running afterwards
     * finds them empty rather than null.
     */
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
        // Task cancellation and clearing run under bleScanLock, so a BleRestartTask pause or the
        // first P scan cannot interleave with the teardown.
        synchronized (bleScanLock) {
            if (null != initDataTask) {
                initDataTask.cancel(true);
                initDataTask = null;
            }

            cancelCarTask();
            cancelBleTask();
            if (isNavigating) {
                isNavigating = false;
                stopWalkSensor();
            }
            clearCaches();
        }
    }
    /**
     * Empties each shared collection in place. The null checks matter because close() runs in
     * onCreate, before initState has created any collection for the first instance.
     */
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
        if (null != floorCountMap) {
            floorCountMap.clear();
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
        // Asks Android to recreate the service after it is killed; the intent carries nothing the
        // service reads.
        return START_STICKY;
    }
    
    private void syncReserveInfo() {
        // Copies the stored reservation JSON into reserveInfo and mirrors its id, locker ip and
        // device into the stored fields. An empty stored value clears all three and the
        // locker-down flag. Held under lock because the tracker reads reserveInfo on every
        // reading.
        synchronized (lock) {
            if (!"".equals(parkingManager.getEnterReserveData())) {
                reserveInfo = gson.fromJson(parkingManager.getEnterReserveData(), ReserveInfo.class);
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
            // Under the new parking rule bleClient is told which device is now reserved, or an
            // empty value once the reservation is gone.
            if (AppConfig.isNewParkingRule()) {
                if (null != bleClient) {
                    bleClient.setReservedDevice(parkingManager.getReservedDevice());   //更改保留车位设定值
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
        // Shortest paths are measured over the current floor's nodes and edges, starting at the
        // node the car is on, so the answer depends on where the car is now.
        GraphData weightedGraph = new GraphData(allSentinels, carList);
        ShortestPathFinder shortestPathCreator = new ShortestPathFinder(weightedGraph);
        shortestPathCreator.computeFrom(beaconsById.get(enterCount));
        // First choice: the nodes in the bay's Related_N, comma-separated entries whose third '_'
        // part is a seq id. The first two that exist on the bay's floor become candidates and are
        // compared by path length.
        if (tag != null && tag.getRelated_N() != null && !tag.getRelated_N().equals("")) {
            String[] closestNs = tag.getRelated_N().split(",");
            if (closestNs != null && closestNs.length > 0) {
                if (locationsByFloorAndNumber.containsKey(tag.getFloor())) {
                    HashMap<Integer, ParkingSpot> floorLocations = locationsByFloorAndNumber.get(tag.getFloor());
                    ParkingSpot nearest1 = null, nearest2 = null;
                    LinkedList<ParkingSpot> path1, path2;
                    for (String _closestName1 : closestNs) {
                        String[] testN1 = _closestName1.split("_");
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
                    // The shorter path wins and a tie goes to the first candidate: with paths of 4
                    // and 3 nodes the second candidate is returned. A candidate without a path is
                    // skipped.
                    if (path1 != null && path2 != null) {
                        nearest = path1.size() > path2.size() ? nearest2 : nearest1;
                    } else if (path1 != null && path2 == null) {
                        nearest = nearest1;
                    } else if (path1 == null && path2 != null) {
                        nearest = nearest2;
                    }
                }
            }
        }
        // With a reservation and no Related_N candidate, its two sentinels are compared the same
        // way, a tie going to sentinel 1.
        if (reserveInfo != null) {
            if (nearest == null) {
                LinkedList<ParkingSpot> firstNearestSentinel =
                        beaconsByName.containsKey(reserveInfo.getSentinel_1()) ? shortestPathCreator.getPath(beaconsByName.get(reserveInfo.getSentinel_1())) : null;
                LinkedList<ParkingSpot> secondNearestSentinel =
                        beaconsByName.containsKey(reserveInfo.getSentinel_2()) ? shortestPathCreator.getPath(beaconsByName.get(reserveInfo.getSentinel_2())) : null;
                if (firstNearestSentinel != null && secondNearestSentinel != null) {
                    nearest = firstNearestSentinel.size() <= secondNearestSentinel.size() ? beaconsByName.get(reserveInfo.getSentinel_1()) : beaconsByName.get(reserveInfo.getSentinel_2());
                } else if (firstNearestSentinel != null && secondNearestSentinel == null) {
                    nearest = beaconsByName.get(reserveInfo.getSentinel_1());
                } else if (firstNearestSentinel == null && secondNearestSentinel != null) {
                    nearest = beaconsByName.get(reserveInfo.getSentinel_2());
                }
            }
        } else {
            // Without a reservation, the fallback is the floor node nearest in straight line to
            // the centre of the bay.
            if (nearest == null && locationsByFloor.containsKey(tag.getFloor())) {
                ArrayList<ParkingSpot> locations = locationsByFloor.get(tag.getFloor());
                float distance = 0;
                // Centre as the mean of the four corners: corner x values of 0, 10, 10 and 0 give
                // 5.
                float x = 0.25f * (tag.getPoint_x1() + tag.getPoint_x2() + tag.getPoint_x3() + tag.getPoint_x4());
                float y = 0.25f * (tag.getPoint_y1() + tag.getPoint_y2() + tag.getPoint_y3() + tag.getPoint_y4());
                for (ParkingSpot location : locations) {
                    float distanceNearest = ToolUtils.distanceFloat(x, y, location.getX(), location.getY());
                    if (distance == 0 || distance > distanceNearest) {
                        distance = distanceNearest;
                        nearest = location;
                    }
                }
            }
        }
        return nearest;
    }
    public static boolean isActive() {
        return bleScanRunning;
    }
    /**
     * Set to true elsewhere to hold back the locker prompt; onReceive sets it false after the
     * locker delay.
     */
    public static void setTrackingFlag(boolean flag) {
        dataReady = flag;
    }
    public static boolean isGarageLeaving() {
        return garageLeaving;
    }
    public static void setGarageLeaving(boolean flag) {
        garageLeaving = flag;
    }
    /**
     * Scan callback: measures gaps between callbacks, then routes a named advertisement to
     * allScanList for handleDevice or to reservationQueue for BleMethod2Task. Nothing is queued
     * while the car is OutLot or until the lot load has finished.
     */
    public void onBLEScan(BluetoothDevice bleDevice, int rssi) {
        try {
            // The first callback after a start or restart only sets the baseline time for gap
            // measurement.
            if (bleScanReady) {
                // 是否在BLE启动时第一次触发Callback
                bleScanReady = false;
                lastScanMillis = Calendar.getInstance().getTimeInMillis();
                logger.info("BluetoothService", " Re Scan First BLE callback Log");
                logger.writeLogFile(LogLevel.I.getVal(), "Re Scan First BLE callback Log");
            } else {
                lastTickMillis = Calendar.getInstance().getTimeInMillis();
                // Before tracking, a gap of more than 2 s since the previous callback counts as a
                // stalled scanner and a restart is requested; startRescanTask lets only one run at
                // a time.
                if (!trackingInsert && lastTickMillis - lastScanMillis > 2000) {
                    logger.info("BluetoothService", "reStartScanBLE bleScanEnd - bleScanStart:" + (lastTickMillis - lastScanMillis));
                    logger.writeLogFile(LogLevel.I.getVal(), "reStartScanBLE bleScanEnd - bleScanStart:" + (lastTickMillis - lastScanMillis));
                    startRescanTask();
                }
                lastScanMillis = lastTickMillis;
            }
            if (logCounter >= 10) {
                logger.info("BluetoothService", "BLE scan log interval Time: " + logCounter);
                logger.writeLogFile(LogLevel.I.getVal(), "BLE scan log interval Time: " + logCounter);
                logCounter = 0;
            }
            // Any callback proves the scanner alive, so the timer's silence countdown starts over.
            bleCheckCountdown = AppConfig.getCheckBleScanAliveTime();
            if (parkingManager.getCarPositionState() != NSEnum.OutLot.getVal() && bleDevice != null && bleDevice.getName() != null) {
                lastDeviceName = bleDevice.getName().trim();
                scanCount++;
                currentDevice = new BleDevice(bleDevice, rssi);
                // Lane beacon known from the lot data; the reading is kept only after the lot
                // load, and before tracking it also goes to reservationQueue for the floor vote
                // and the outside detector.
                if (parkingManager.getCarPositionState() != NSEnum.OutLot.getVal() && beaconsByName != null && beaconsByName.size() > 0 && beaconsByName.containsKey(lastDeviceName)) {
                    if (isBleTaskFinished()) {
                        // A reading is cut from node tracking only when below -85 and below the
                        // adaptive threshold: with the threshold at -88, -90 is dropped and -87 is
                        // kept, and -80 is always kept.
                        if (rssi < -85 && rssi < rssiThreshold) {
                            filterCount++;
                        } else {
                            synchronized (scanLock) {
                                allScanList.add(currentDevice);
                            }
                        }
                        if (!trackingInsert) {
                            synchronized (queueLock) {
                                reservationQueue.add(currentDevice);
                            }
                        }
                    }
                } else if (lastDeviceName.endsWith("_P")) {
                    // P-sensor advertisement, queued for the bay-entry filter only before tracking
                    // and after the lot load.
                    logger.info("BluetoothService", "scan到P:" + lastDeviceName + " ,rssi:" + rssi + " ,carPositionState:" + parkingManager.getCarPositionState() + " ,isTrackingInsert:" + trackingInsert);
                    logger.writeLogFile(LogLevel.I.getVal(), "scan到P:" + lastDeviceName + " ,rssi:" + rssi + " ,carPositionState:" + parkingManager.getCarPositionState() + " ,isTrackingInsert:" + trackingInsert);
                    if ((parkingManager.getCarPositionState() != NSEnum.OutLot.getVal()) && !trackingInsert && isBleTaskFinished()) {
                        synchronized (queueLock) {
                            reservationQueue.add(currentDevice);
                        }
                    }
                } else if (lastDeviceName.contains(bleNamePrefix) && (parkingManager.getCarPositionState() != NSEnum.OutLot.getVal()) && isBleTaskFinished()) {
                    // Outside beacon: after tracking starts it goes to the car search through
                    // handleDevice, before that to the outside detector through reservationQueue.
                    if (trackingInsert) {
                        synchronized (scanLock) {
                            allScanList.add(currentDevice);
                        }
                    } else {
                        synchronized (queueLock) {
                            reservationQueue.add(currentDevice);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.writeLogFile(LogLevel.E.getVal(), e.getMessage());
        }
    }
    /**
     * Starts a BleRestartTask unless the previous one is still running.
     */
    private void startRescanTask() {
        synchronized (locationLock) {
            if (null == carSearchTask || carSearchTask.isCancelled() || carSearchTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                carSearchTask = new BleRestartTask();
                carSearchTask.executeOnExecutor(AppConfig.executor);
            }
        }
    }
    /**
     * True once InitDataTask has completed; a dropped reference makes it false, which stops scans
     * from being queued or processed.
     */
    private boolean isBleTaskFinished() {
        return null != initDataTask && initDataTask.getStatus().equals(AsyncTask.Status.FINISHED);
    }
    /**
     * Runs on the BleScanTask thread for each queued scan. Spaces are removed from the name, and
     * nothing happens while the car is OutLot or the lot data is not loaded. Before tracking it
     * feeds the indoor node tracker; after tracking it feeds the car search once the server has
     * confirmed the tracking and the car has not left its bay.
     */
    private void handleDevice(BluetoothDevice device, int rssi) {
        if (device != null) {
            String name = device.getName();
            deviceName = name;
            if (null != deviceName) {
                deviceName = deviceName.trim().replaceAll(" ", "");
                if (parkingManager.getCarPositionState() != NSEnum.OutLot.getVal() && initDataTask != null && initDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    // One-shot check after leaving a bay: onNavigationStart is sent when the phone
                    // is not on the target Wi-Fi, or, with Wi-Fi off, when no Wi-Fi is available.
                    if (BluetoothService.isGarageLeaving()) {
                        WifiStatusChecker wifiStatusChecker = new WifiStatusChecker(mContext);
                        if (wifiStatusChecker.isWifiEnabled()) {
                            // The flag is cleared only with a listener present, so the check waits
                            // until one is attached.
                            if (navigationListener != null) {
                                // fire navigationListener 一次
                                BluetoothService.setGarageLeaving(false);
                                if (!wifiStatusChecker.isConnectedToTargetWifi()) {
                                    navigationListener.onNavigationStart();
                                }
                            }
                        } else {
                            if (navigationListener != null) {
                                BluetoothService.setGarageLeaving(false);
                                if (!NetworkStateService.isWifiAvailable()) {
                                    navigationListener.onNavigationStart();
                                }
                            }
                        }
                    }
                    // Every processed scan before tracking refills the countdown that would start
                    // tracking by itself, and only indoor lots run the node tracker.
                    if (!parkingManager.getTrackingInsert()) {
                        this.configVersion = AppConfig.getCheckBleScanTrackingInsertTime();
                        if (parkingManager.getCarParkType() == DoorType.IN_DOOR.getVal()) {
                            synchronized (lock) {
                                onDeviceScanned(deviceName, rssi);
                            }
                        }
                    } else {
                        // The car search needs the confirmation SpaceTrackingTask stores and a car
                        // still in its bay; the map check guards against running before initState.
                        if (parkingManager.getTrackingInsertFinish() && !parkingManager.getLeaveSpace() && floorCountMap != null) {
                            processScan(deviceName, rssi);
                        }
                    }
                }
            }
        }
    }


    /**
     * Last node reported to the listener by the tracker, or the beacon the car search settled on;
     * null until the first fix and after each floor change.
     */
    private static ParkingSpot currentBeacon;

    /**
     * Guards navJsonQueueB, deviceScanData and currentScanArray while buildPDataJson reads them
     * during startTracking.
     */
    private static final Object carSearchLock = new Object();

    /**
     * Guards nQueue while buildScanJson reads it during startTracking.
     */
    private static final Object logLock = new Object();

    /**
     * Serialises startTracking with the id read and success update of SpaceTrackingTask.
     */
    public static final Object garageLeaveLock = new Object();

    /**
     * The P-sensor reading group most recently appended to or created, also present in
     * navJsonQueueB.
     */
    private static JSONArray currentScanArray;

    /**
     * Lot record from the stored garage JSON; changeFloor reads its app Wi-Fi switch and
     * BleMethod2Task logs its bay total.
     */
    private GarageInfo lotInfo;

    /**
     * Set when a new reading group starts with the reserved bay's sensor; CarTask passes it to
     * setIsScanP and then clears it.
     */
    private boolean isFirstReserveP = false;

    /**
     * Parking record read from stored space tracking; a P parking type starts bay polling, and the
     * car search compares its floor with the floor it fixes.
     */
    private CarRecord floorInfo = null;

    /**
     * Time of the last node move or car-search check; the tracker's corridor rules and the car
     * search's 3 s cadence measure from it.
     */
    private Calendar lastCheckTime;

    /**
     * Bay sensor whose entry check is pending. CarTask's constructor writes it, so when several
     * checks were scheduled only the latest finds its own id here when it runs.
     */
    private String enterSpaceId = "";

    /**
     * Timer of the pending bay-entry check. Non-null means a check is pending, and while it is,
     * the tracker records the nodes it passes into nodeMapping.
     */
    private static Timer scanTimer;

    /**
     * Last tracking-insert request; startTracking will not start another while this one runs, and
     * mHandler replaces it with each retry.
     */
    private static BleSecondTask lastEnterTask;

    /**
     * Last space-tracking request, started after a successful insert and again by mHandler message
     * 14.
     */
    private static SpaceTrackingTask garageLeaveTask;

    /**
     * Reports that the car has parked: stops bay polling and the reservationQueue drain, snapshots
     * the node log and the P-sensor summary as JSON text, and sends them with the parking record
     * through BleSecondTask. Skipped while a previous request runs or once the stored tracking
     * flag is set, so the countdown and the outside detector can call it repeatedly.
     */
    public void startTracking(boolean isOutGate) {
        synchronized (garageLeaveLock) {
            if (!parkingManager.getTrackingInsert()) {
                if (lastEnterTask == null || lastEnterTask.isCancelled() || lastEnterTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    logger.info("BluetoothService", "setParkingTrackingInsert :" + isOutGate);
                    this.stopOssTimer();
                    ToolUtils.cancelAlarm(mContext, BroadcastAction.AppAction.ACTION_RESERVE_WARNING.getVal());
                    this.cancelBleTask();
                    ParkingRecord parkData = parkingManager.getRecord();
                    String memberID = parkData.getMemberID();
                    String nData = "";
                    // Snapshots are taken under the same locks the scan worker uses to change
                    // these queues, so each is a consistent copy.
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
                    // Enter time in unix seconds from the stored record, or now when none is
                    // stored; the exit time is always now.
                    String enterDatetime = parkingManager.getEnterDateTime().equals("") ? "" + ToolUtils.getTodaySeconds(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()) : "" + ToolUtils.dateTimeToUnixSeconds(parkData.getEnter_date_time(), DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat());
                    String exitDatetime = "" + ToolUtils.getTodaySeconds(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat());
                    String garageId = parkingManager.getGarageId();
                    lastEnterTask = new BleSecondTask(memberID, nData, pData, pedometerDatetime, magnetometerDatetime, isTerminated, reservedId, reservedDevice,
                            lockerIp, lockerOff, enterDatetime, exitDatetime, isOutGate, garageId);
                    lastEnterTask.executeOnExecutor(AppConfig.executor);

                    // Closes the navigation screen without the find-car dialog and stops the walk
                    // sensor; the listener then gets onDeviceFound.
                    this.sendCloseNavigation(mContext, false);
                    this.stopNavigation();
                    floorInfo = null;
                    if (navigationListener != null) {
                        navigationListener.onDeviceFound();
                    }

                    // bleClient is cleared and closed but the reference is kept.
                    if (bleClient != null) {
                        bleClient.clear();
                        bleClient.close();
                    }
                }
            }
        }
    }

    /**
     * Starts a SpaceTrackingTask unless the previous one is still running.
     */
    private void startDetectionTask() {
        if (garageLeaveTask == null || garageLeaveTask.isCancelled() || garageLeaveTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            garageLeaveTask = new SpaceTrackingTask();
            garageLeaveTask.executeOnExecutor(AppConfig.executor);
        }
    }

    /**
     * Queues a retry of the tracking insert as message 2 after the retry delay. mHandler reads the
     * keys back in the same order they are written here, so the retried BleSecondTask receives
     * every value in the constructor position the failed one had.
     */
    private void sendInsertMessage(String memberID, String nData, String pData, String pedometerDatetime, String magnetometerDatetime, String isTerminated, String reservedId,
                                   String reservedDevice, String lockerIp, String lockerOff, String enterDatetime, String exitDatetime, boolean isOutGate, String garageId) {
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

    /**
     * Caller holds logLock; returns the node log as the text of a JSON array, oldest entry first.
     */
    private String buildScanJson() {
        JSONArray nJsonArray = new JSONArray();
        for (JSONObject nJson : this.nQueue) {
            nJsonArray.put(nJson);
        }

        return nJsonArray.toString();
    }

    /**
     * Condenses each P-sensor reading group into one entry: floor, area and bay of the first
     * sensor in the group found in deviceSpaces, the time of the group's last reading, and E, the
     * sum of rssi + 105 over the readings within one standard deviation of the mean. Caller holds
     * carSearchLock.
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
                // Mean and population standard deviation of the group's rssi values.
                double average = sum / b.length();

                double sumDiff = 0;
                for (int i = 0; i < b.length(); i++) {
                    sumDiff += (b.getJSONObject(i).getInt("rssi") - average) * (b.getJSONObject(i).getInt("rssi") - average);
                }
                double sqrtAverage = (sumDiff / b.length());
                double stdDev = Math.sqrt(sqrtAverage);

                double topStdDev = average + stdDev;
                double bottomStdDev = average - stdDev;
                // Worked: rssi -60, -70 and -80 give mean -70 and deviation about 8.16, so only
                // -70 lies in the band and E is 35.
                int innerCount = 0;
                for (int i = 0; i < b.length(); i++) {
                    if (b.getJSONObject(i).getInt("rssi") >= bottomStdDev && b.getJSONObject(i).getInt("rssi") <= topStdDev) {
                        innerCount += Math.abs(-105 - b.getJSONObject(i).getInt("rssi"));
                    }
                }
                currentJson = new JSONObject();
                if (space != null) {
                    currentJson.put("floor", space.getFloor());
                    currentJson.put("area", space.getArea());
                    currentJson.put("id", space.getSpace_name());
                }
                currentJson.put("E", "" + innerCount);
                // The group's last reading supplies the entry's time.
                currentJson.put("time", b.getJSONObject(b.length() - 1).getString("time"));
                br.put(currentJson);
            }
        } catch (JSONException e) {
            logger.writeLogFile(LogLevel.E.getVal(), "get_PData：" + e.getMessage());
        } catch (Exception e) {
            logger.writeLogFile(LogLevel.E.getVal(), "get_PData：" + e.getMessage());
        }
        // A JSON failure ends the loop, but the entries built so far are still returned.
        return br.toString();
    }

    /**
     * Scratch entry rebuilt by buildPDataJson for each group.
     */
    private JSONObject currentJson;

    /**
     * Records that the car parked in a bay. The first call sets the stored flag and sends
     * onNavigationStop; a repeat sends onAlreadyParked. The argument decides whether the parked
     * reminder is spoken, and on a repeat it is spoken only when a reservation also exists. The
     * pending entry timer is cancelled either way.
     */
    private void setIsScanP(boolean isInDoor) {
        logger.writeLogFile(LogLevel.I.getVal(), "setIsScanP true");
        if (parkingManager.getIsScanP()) {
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

        cancelSpaceEnterTimer();
    }

    /**
     * When the stored parking flag is set, marks the bay scan as done, stops navigation on the
     * listener and speaks the parked reminder.
     */
    private void markReservedParked() {
        if (parkingManager.getIsParking()) {
            parkingManager.setIsScanP(true);
            if (navigationListener != null) {
                navigationListener.onNavigationStop();
            }
            SpeechManager.getInstance().speakResource(R.string.valbevel_parked_remind);
        }
    }

    /**
     * Ends a bay-entry check that found the car driving on: bleClient's button is cleared,
     * navigation stops on the listener and the timer is cancelled.
     */
    private void stopEnterFilter() {
        if (bleClient != null) {
            bleClient.clearYellowButton();
        }
        if (navigationListener != null) {
            navigationListener.onNavigationStop();
        }
        cancelSpaceEnterTimer();
    }

    /**
     * Cancelling the Timer discards a SpaceEnterFilterTask that has not run yet; a CarTask already
     * started is not stopped here.
     */
    private void cancelSpaceEnterTimer() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
            logger.info("BluetoothService", "spaceEnterFilterTimer close");
        }
    }

    /**
     * Pending entry check; replaced when a reading of the reserved bay's sensor overrides a check
     * for another bay.
     */
    private SpaceEnterFilterTask spaceEnterTask;

    /**
     * CarTask the pending check will run; onScanResult cancels it when a reserved-bay reading
     * replaces the check.
     */
    private CarTask enterFilterTask;

    /**
     * 延遲後仍為同一車位才執行進場任務
     */
    private class SpaceEnterFilterTask extends TimerTask {
        private String spaceId;
        private int enterCount;

        /**
         * Builds the CarTask at once, which resets nodeMapping and claims enterSpaceId for this
         * bay, so nodes passed from now on are counted against it.
         */
        public SpaceEnterFilterTask(String spaceId, int enterCount) {
            logger.info("BluetoothService", "SpaceEnterTimerFilterTask new");
            this.spaceId = spaceId;
            this.enterCount = enterCount;
            enterFilterTask = new CarTask(spaceId, enterCount);
        }

        @Override
        public void run() {
            logger.info("BluetoothService", "SpaceEnterTimerFilterTask run");
            // Runs on the Timer thread; if a later check claimed enterSpaceId for another bay,
            // this one does nothing.
            if (spaceId.equals(enterSpaceId)) {
                enterFilterTask.executeOnExecutor(AppConfig.executor);
            }
        }
    }

    /**
     * Handles one reading of a known P sensor: appends it to that sensor's reading group, stores
     * it through bleScanner and, under the old rule before tracking, schedules the delayed
     * bay-entry check. Under the new rule indoors bleClient checks the bay instead.
     */
    private void onScanResult(String deviceId, int rssi, int enterCount) {
        synchronized (BluetoothService.bleScanLock) {
            // The first P reading starts the walk sensor for the rest of the navigation.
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

            // An existing group gets the reading unless its last one is more than 5 s old; then
            // the group restarts with this reading and its stored rows are deleted. A reading at
            // second 107 after one at second 100 restarts it, one at second 104 is appended.
            if (deviceScanData.containsKey(deviceId)) {
                currentScanArray = deviceScanData.get(deviceId);
                long currentTime = ToolUtils.getTodaySeconds(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat());
                long deviceTime = currentScanArray.getJSONObject(currentScanArray.length() - 1).getLong("time");
                if (currentTime - deviceTime > 5) {
                    logger.info("BluetoothService", "scanP 與最後一筆 超過5秒 deviceId:" + deviceId + " ,currentTime:" + currentTime + " ,deviceTime:" + deviceTime);
                    logger.writeLogFile(LogLevel.I.getVal(), "scanP 與最後一筆 超過5秒 deviceId:" + deviceId + " ,currentTime:" + currentTime + " ,deviceTime:" + deviceTime);
                    synchronized (carSearchLock) {
                        navJsonQueueB.remove(currentScanArray);
                        deviceScanData.remove(deviceId);
                        currentScanArray = new JSONArray();
                        currentScanArray.put(nJson);
                        navJsonQueueB.add(currentScanArray);
                    }
                    deviceScanData.put(deviceId, currentScanArray);
                    bleScanner.deleteByDeviceId(deviceId);
                } else {
                    synchronized (carSearchLock) {
                        currentScanArray.put(nJson);
                    }
                }
            } else {
                //此車位搜到第一個P
                if (reserveInfo != null && reserveInfo.getDevice_id().equals(deviceId)) {
                    isFirstReserveP = true;
                }

                logger.info("BluetoothService", "scan到該車位第一個P:" + deviceSpaces.get(deviceId).getSpace_name() + " ,rssi:" + rssi + " ,isFirstReserveP:" + isFirstReserveP);
                logger.writeLogFile(LogLevel.I.getVal(), "scan到該車位第一個P:" + deviceSpaces.get(deviceId).getSpace_name() + " ,rssi:" + rssi + " ,isFirstReserveP:" + isFirstReserveP);
                // A new group arriving with more than 30 queued evicts the oldest group and its
                // stored rows first.
                if (navJsonQueueB.size() > 30) {
                    JSONArray firstPScanData;
                    synchronized (carSearchLock) {
                        firstPScanData = navJsonQueueB.poll();
                    }
                    JSONObject firstScan = firstPScanData.getJSONObject(0);
                    String lastPDeviceId = firstScan.getString("deviceId");
                    logger.info("BluetoothService", "_pQueue >30 lastPDeviceId:" + lastPDeviceId);
                    logger.writeLogFile(LogLevel.I.getVal(), "_pQueue >30 lastPDeviceId:" + lastPDeviceId);
                    deviceScanData.remove(lastPDeviceId);
                    bleScanner.deleteByDeviceId(lastPDeviceId);
                }
                synchronized (carSearchLock) {
                    currentScanArray = new JSONArray();
                    navJsonQueueB.add(currentScanArray);
                    currentScanArray.put(nJson);
                }
                deviceScanData.put(deviceId, currentScanArray);
            }

            // With no check pending, one is scheduled for this bay after the entry filter delay. A
            // pending check is replaced only by a reading of the reserved bay's sensor while
            // another bay is pending, so the reserved bay takes priority over a bay passed first.
            if (!AppConfig.isNewParkingRule() && !parkingManager.getTrackingInsert()) {
                if (scanTimer == null) {
                    logger.info("BluetoothService", "3秒執行 spaceEnterFilterTimer:" + scanTimer + " ,_pDeviceId" + enterSpaceId + " ,deviceId:" + deviceId);
                    logger.writeLogFile(LogLevel.I.getVal(), "3秒執行 spaceEnterFilterTimer:" + scanTimer + " ,_pDeviceId" + enterSpaceId + " ,deviceId:" + deviceId);
                    scanTimer = new Timer();
                    spaceEnterTask = new SpaceEnterFilterTask(deviceId, enterCount);
                    scanTimer.schedule(spaceEnterTask, AppConfig.getSpaceEnterFilterTime());
                } else if (reserveInfo != null && reserveInfo.getDevice_id().equals(deviceId) && !deviceId.equals(enterSpaceId)) {
                    logger.info("BluetoothService", "3秒執行預約 spaceEnterFilterTimer != null ,_pDeviceId" + enterSpaceId + " ,deviceId:" + deviceId);
                    logger.writeLogFile(LogLevel.I.getVal(), "3秒執行預約 spaceEnterFilterTimer != null ,_pDeviceId" + enterSpaceId + " ,deviceId:" + deviceId);

                    // The replaced check's CarTask is cancelled and its timer discarded before the
                    // new one is scheduled.
                    if (enterFilterTask != null) {
                        enterFilterTask.cancel(true);//取消這次enter
                    }
                    if (spaceEnterTask != null) {
                        spaceEnterTask = null;
                    }
                    cancelSpaceEnterTimer();
                    scanTimer = new Timer();
                    spaceEnterTask = new SpaceEnterFilterTask(deviceId, enterCount);
                    scanTimer.schedule(spaceEnterTask, AppConfig.getSpaceEnterFilterTime());
                }
            }

            if (AppConfig.isNewParkingRule() && parkingManager.getCarParkType() == DoorType.IN_DOOR.getVal() && bleClient != null) {
                bleClient.checkSpace(deviceId);
            }

            // The reading is stored after the queues are updated, so a later load can rebuild the
            // groups through getAllGrouped.
            bleScanner.insert(deviceId, rssi, nJson.getString("time"));
        } catch (JSONException e) {
            logger.writeLogFile(LogLevel.E.getVal(), "scan_P：" + e.getMessage());
        }
    }

    /**
     * 依樓層將兩節點之間的邊加入該樓層清單
     */
    private void addEdge(String edgeId, String floor, int fromId, int toId, int weight) {
        // Switches beaconsById to the edge's floor so the seq ids resolve there; it stays pointed
        // at that floor afterwards.
        if (locationsByFloorAndNumber.containsKey(floor)) {
            beaconsById = locationsByFloorAndNumber.get(floor);
        }
        // A seq id absent from the floor gives an edge with a null end.
        Edge edge = new Edge(edgeId, beaconsById.get(fromId), beaconsById.get(toId), weight);
        if (floorCarsMap == null) {
            floorCarsMap = new HashMap<>();
        }
        // carList is switched to the floor's edge list, created on first use and registered in
        // floorCarsMap.
        if (floorCarsMap.containsKey(floor)) {
            carList = floorCarsMap.get(floor);
        } else {
            carList = new ArrayList<>();
            floorCarsMap.put(floor, carList);
        }
        carList.add(edge);
    }

    /**
     * True until the tracker fixes a first node on the floor; changeFloor and startCarSearch set
     * it again.
     */
    private boolean firstRun = true;

    /**
     * True while windows are quiet, fewer than 20 callbacks in the tracker or 18 in the car
     * search; quiet windows process every reading and use looser thresholds.
     */
    private boolean firstLeave = true;

    /**
     * Seq id of the route target node, 0 when none; updateRoute resets it whenever the car reaches
     * a new node that is not the target, and pushDisplayState sends its position.
     */
    private int changeCount = 0;

    /**
     * Up to four nodes recently left, newest first, kept only on one-way lots while the locker is
     * up.
     */
    private ArrayList<Integer> historyNodes = new ArrayList<>();

    /**
     * Callbacks counted in the current tracker or car-search window; it starts at 1 and is reset
     * when the window closes.
     */
    public int callbackCount2 = 1;

    /**
     * Factor by which a leader must beat the runner-up, retuned at each window close from the
     * callback count.
     */
    public double scaleFactor = 1.25;

    /**
     * Node before the current one; the tracker's move rules exclude jumping back to it.
     */
    private int prevNode = 0;

    /**
     * Node the route was last updated for; a move is enterCount differing from it.
     */
    private int lastSeqId = 0;

    /**
     * Seq id of the last reading that passed the repeat filter; in busy windows a repeat of it is
     * skipped.
     */
    private int lastSeqId2 = 0;

    private int pendingCount = 0;

    /**
     * 換樓層時重設定位狀態
     */
    private void changeFloor(String floor) {
        // floorChanged lets a listener attached later redraw the new floor.
        floorChanged = true;
        if (navigationListener != null) {
            navigationListener.onDeviceFound();
        }
        // After a first fix on the old floor, only readings from the new floor stay in the window,
        // and the window count and move timer restart.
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

        // Moving between two known floors in a lot whose app Wi-Fi switch is on broadcasts a Wi-Fi
        // disconnect.
        if (!currentFloor.equals("") && !currentFloor.equals(floor) && lotInfo != null && SwitchState.ON.getVal().equals(lotInfo.getIsAPPWiFiOn())) {
            ToolUtils.sendDisconnectWifiBroadcast();
        }
        currentFloor = floor;
        currentBeacon = null;
        // Tracker state starts over: the next 15 readings fix a first node again, and no branch
        // scores, history or target survive.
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
        refreshFloorView(currentFloor);
    }

    /**
     * Edge held out of carList by moveCarToSpace, with pendingIndex its former position or -1 when
     * none; it is put back before another is taken out and before the floor changes.
     */
    private Edge pendingPair = null;

    private int pendingIndex = -1;

    /**
     * Start of the current half-second window of the floor vote's rate limit.
     */
    private long lastEnterMillis = System.currentTimeMillis();

    /**
     * Top stack frame of the last error logged; every catch block shares it, so a failure
     * repeating at the same place is logged with its stack once.
     */
    private String lastErrorTrace = "";

    /**
     * Readings per device in the current half-second window of the floor vote.
     */
    private HashMap<String, Integer> floorHitCounts = new HashMap<>();

    /**
     * Redraws a floor: bay colours are reloaded from the bay table and sent with the floor's SVG
     * name to the listener.
     */
    private void refreshFloorView(String floorName) {
        if ( AppConfig.isNewParkingRule() && parkingManager.getCarParkType() == DoorType.IN_DOOR.getVal() ) {
            // indoors under the new parking rule the tracker follows the floor
            if ( bleClient != null )
                bleClient.setFloor(floorName);
        }

        if (navigationListener != null) {
            // Cleared only here and only with a listener, so a redraw missed without one happens
            // on attach.
            floorChanged = false ;

            // update space status
            Map<String, Integer> stateColor = new HashMap();

            // The bay table is reloaded first so the colours reflect the latest stored statuses.
            loadSensorData();
            if (devicesByFloor != null && devicesByFloor.containsKey(floorName)) {
                ArrayList<BaySensor> floorNodes = devicesByFloor.get(floorName);
                for (int i=0; i < floorNodes.size(); i++) {
                    BaySensor sensor = floorNodes.get(i);
                    // The reserved bay gets no colour entry.
                    if ( reserveInfo == null ||
                         !reserveInfo.getDevice_id().equals(floorNodes.get(i).getSensorID())) {
                        String bayName = sensor.getSpace_name();
                        // A bay that is OPEN with the NO reservation type shows the open colour;
                        // every other bay shows the in-use colour.
                        if (sensor.getBayStatus() == ParkingSpaceStatus.OPEN.getVal()
                             && sensor.getReservationType().equals(YesNo.NO.getFormat3())) {
                            // empty
                            stateColor.put(bayName, ContextCompat.getColor(mContext, ParkingSpaceStatus.OPEN.getColor()));
                        } else {
                            stateColor.put(bayName, ContextCompat.getColor(mContext, ParkingSpaceStatus.USEING.getColor()));
                        }
                    }
                }
            }

            logger.info("--Time service--", "--setImageAsset--:" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));
            // The file name joins garage id and floor, as garageId_floor.svg; the position
            // arguments are sent as zeros.
            String floorSvg = parkingManager.getGarageId() + "_" + floorName + ".svg" ;
            navigationListener.onSpaceUpdate(floorSvg, stateColor, floorName, 0,0, 0,0);
        }
    }

    /**
     * Floor vote for indoor lots: keeps a window of recent lane readings, sums the signal per
     * floor, and moves the tracker, edge list and node maps to a floor that strictly leads the
     * vote.
     */
    private void onSignalReceived(String deviceId, int value) {
        try {
            int entryCount = 0;
            double feedTime = ToolUtils.secondsSince(lastEnterMillis);
            // Inside each half-second window a device counts at most three times, so one loud
            // beacon cannot flood the window.
            if (feedTime < 0.5) {
                // get entry counts; a device seen more than three times within half a second is ignored
                if (floorHitCounts.containsKey(deviceId)) {
                    entryCount = floorHitCounts.get(deviceId);
                }
                if (++entryCount > 3) {
                    return;
                }
                floorHitCounts.put(deviceId, entryCount);
            } else {
                if (floorHitCounts.size() > 0) {
                    floorHitCounts.clear();
                }

                lastEnterMillis = System.currentTimeMillis();
                floorHitCounts.put(deviceId, 1);
            }
            // Signal stored as rssi + 100, so -70 counts 30.
            queuedItems.offer(new SignalReading(deviceId, value + 100));
            // The window keeps 14 readings at most; the vote needs more than 5.
            while (queuedItems.size() >= 15) {
                queuedItems.poll();
            }
            // fire floor change event
            if (queuedItems.size() > 5) {
                // calculate floor with highest rssi

                for (SignalReading item : queuedItems) {
                    // Each reading adds to its node's floor; a device missing from beaconsByName
                    // throws here and ends the call in the catch.
                    if (!floorRssiSums.containsKey(beaconsByName.get(item.getDeviceId()).getFloor())) {
                        floorRssiSums.put(beaconsByName.get(item.getDeviceId()).getFloor(), 0);
                    }
                    floorRssiSums.put(beaconsByName.get(item.getDeviceId()).getFloor(),
                            floorRssiSums.get
                                    (
                                            beaconsByName.get
                                                    (item.getDeviceId())
                                                    .getFloor()
                                    )
                                    + item.getRssi()
                    );
                }

                // Floors sorted by summed signal, strongest first.
                List<Map.Entry<String, Integer>> list = new ArrayList<>(floorRssiSums.entrySet());
                Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
                    public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                        return (o2.getValue() - o1.getValue());
                    }
                });

                // Up to 24 floors are ranked; unused slots stay 0, so with one floor in the window
                // any positive sum leads.
                String[] floorNames = new String[24];
                int[] floorRssi = new int[24];
                String sLog = "";
                for (int i = 0; i < list.size() && 24 > i; i++) {
                    floorNames[i] = list.get(i).getKey();
                    floorRssi[i] = floorRssiSums.get(list.get(i).getKey());
                    sLog += "["+floorNames[i]+"]:" + floorRssi[i]+" ";
                }

                // Worked: sums of 120 for one floor and 90 for another switch to the first if the
                // tracker is elsewhere; equal sums change nothing.
                if (floorRssi[0] > floorRssi[1]){
                    if (!currentFloor.equals(floorNames[0])) {
                        String changeFloorTime = ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()) ;
                        logger.info("--Time service--", "--start change floor--:" + changeFloorTime);
                        synchronized (lock) {
                            changeFloor(floorNames[0]);
                            logger.writeLogFile( LogLevel.I.getVal(), sLog );
                            // Puts the held pair back into the outgoing list at its old index
                            // before the list is replaced. An index past the end is dropped,
                            // and the hold is cleared either way.
                            if (pendingIndex >= 0 && pendingPair != null) {
                                if (carList.size() >= pendingIndex) {
                                    carList.add(pendingIndex, pendingPair);
                                }
                            }
                            pendingIndex = -1;
                            pendingPair = null;
                            // modify car list
                            if (floorCarsMap.containsKey(currentFloor)) {
                                carList = floorCarsMap.get(currentFloor);
                            }
                            // carPositionMap is rebuilt from the new edge list so its indexes
                            // match that list.
                            carPositionMap.clear();
                            for (int i = 0; i < carList.size(); i++) {
                                carPositionMap.put(new NodePair(carList.get(i).getFrom().getSeq_id(),
                                        carList.get(i).getTo().getSeq_id()), i);

                            }

                            // The node maps follow the new floor so node lookups and graphs use
                            // it.
                            if (locationsByFloorAndNumber.containsKey(currentFloor)) {
                                beaconsById = locationsByFloorAndNumber.get(currentFloor);
                            }

                            if (locationsByFloor.containsKey(currentFloor)) {
                                allSentinels = locationsByFloor.get(currentFloor);
                            }
                        }
                    }
                }

                // Sums are cleared for the next reading.
                floorRssiSums.clear();
            }
        } catch (NullPointerException npe) {
            // Only the first failure at a given top frame is logged with its stack.
            if (!lastErrorTrace.equals(npe.getStackTrace()[0].toString())) {
                String sTrace = "" ;
                for (int i=0; i < npe.getStackTrace().length; i++) {
                    if(i == 0) lastErrorTrace = npe.getStackTrace()[i].toString();

                    sTrace += npe.getStackTrace()[i].toString()+"\r\n";
                }
                logger.info("BluetoothService", npe.getMessage() + "\r\n" + sTrace );
                logger.writeLogFile( LogLevel.E.getVal(), npe.getMessage() + "\r\n" + sTrace );
            }
        } catch (Exception e) {
            if (!lastErrorTrace.equals(e.getStackTrace()[0].toString())) {
                String sTrace = "" ;
                for (int i=0; i < e.getStackTrace().length; i++) {
                    if(i == 0) lastErrorTrace = e.getStackTrace()[i].toString();
                    sTrace += e.getStackTrace()[i].toString()+"\r\n";
                }
                logger.info("BluetoothService", e.getMessage() + "\r\n" + sTrace );
                logger.writeLogFile( LogLevel.E.getVal(), e.getMessage() + "\r\n" + sTrace );
            }
        }
    }

    /**
     * Nodes the tracker passes while a bay-entry check is pending; CarTask seeds it and counts it
     * to tell parking in the bay from driving past it.
     */
    private static ArrayMap<Integer, Integer> nodeMapping;

    /**
     * Set when the display needs a push; pushDisplayState consumes it.
     */
    private boolean floorReached = false;

    /**
     * Turn direction toward the reserved bay, handed to handleLockerDown when the car reaches a
     * reserved sentinel.
     */
    private String direction = "";

    /**
     * Callback count of the previous tracker window.
     */
    public int callbackCount = 1;

    private ParkingSpot nextNode;

    /**
     * Summed recent signal per candidate at a branch node, recomputed from messageQueues.
     */
    private HashMap<Integer, Integer> indexMap;

    /**
     * At a branch node, the last two readings of each candidate: the node itself and each next
     * node; clearCaches2 empties it after each move.
     */
    private Hashtable<Integer, Queue> messageQueues;

    private JSONObject lastLogEntry;

    boolean sameRange = false;

    /**
     * Last time a reserved sentinel ranked in the top three; handleLockerDown with true waits
     * until 5 s after that.
     */
    private long lastLockerTime = System.currentTimeMillis();

    /**
     * Start of the half-second window of the tracker's per-beacon limit.
     */
    private long lastLeaveMillis = System.currentTimeMillis();

    private int retryCount;

    private int elapsedChecks = 0;

    int sameRangeHits = 0;

    private int lockCount = 0;

    /**
     * Set when the current node has dropped out of the window, which sends the tracker to its
     * relocation rules and is passed to bleClient.
     */
    private boolean hasGarage = false;

    /**
     * Seq ids of the window's nodes sorted by summed signal, at most 24, with hourlyCountsB
     * holding the matching sums.
     */
    int[] hourlyCountsA = new int[24];

    int[] hourlyCountsB = new int[24];

    private int sameRangeCount = 0;

    /**
     * Start of the current tracker window, closed after 2 s, or car-search window, closed after
     * more than 1 s.
     */
    private Calendar calendar = Calendar.getInstance();

    private int lastNodeValue = 0;

    /**
     * Summed signal of the current node in this reading's ranking.
     */
    private int nowNodeValue = 0;

    /**
     * Last time headingHistory was replaced; it is replaced every 7 s.
     */
    private Calendar lastPruneTime = Calendar.getInstance();

    /**
     * Top three nodes at the last move made without relocating.
     */
    private ArrayList<Integer> recentTopIds = new ArrayList<>();

    private ArrayList<Integer> distanceHistory = new ArrayList<>();

    private ArrayList<Integer> headingHistory = new ArrayList<>();

    /**
     * Readings per beacon in the current half-second window of the tracker.
     */
    private HashMap<String, Integer> lotCountMap = new HashMap<>();

    /**
     * Distinct devices or nodes in the last ranking; the car search keeps its window at five
     * readings per device.
     */
    private int callbackElements = 0;

    /**
     * Branch leader last logged and its score; a new log line is written when the leader changes
     * or its score rises.
     */
    private int dominantNode = 0;

    private int dominantScore = 0;

    public double baseOffset = 0;

    /**
     * Smoothed callbacks per window: a higher count is taken at once, a lower one blends in at 20
     * %.
     */
    private int pendingRetries = 0;

    /**
     * Node tracker: each lane reading joins a sliding window, the window's nodes are ranked by
     * summed signal, and rules along the lane graph decide whether the car has moved to another
     * node. A move updates the node log, the listener, the held edge and the route; each processed
     * reading then offers a display push and may call handleLockerDown for the reservation.
     */
    private void onDeviceScanned(String id, int rssi) {
        try {
           // Window close every 2 s: the thresholds and window size for the next window are tuned
           // from how many readings this one processed.
           if (((int)(Calendar.getInstance().getTimeInMillis() -calendar.getTimeInMillis()))/1000 >= 2)
            {
                calendar = Calendar.getInstance();
                elapsedChecks = 0;

                // Busy stream: the branch leader must beat the runner-up by 1.3 plus 0.005 per
                // callback, capped at 1.5; 30 callbacks give 1.45 and 40 reach the cap.
                if(!firstLeave)
                {
                    scaleFactor = 1.3f+(float)(0.005f*callbackCount2);
                    if(scaleFactor>1.5)
                    {
                        scaleFactor = 1.5;
                    }
                }
                else
                {
                    // Nearly silent window of 3 callbacks or fewer: the branch leader only needs
                    // to be ahead, and after the first fix a window longer than a smoothed count
                    // above 8 is cut to that count.
                    if(callbackCount2<=3)
                    {
                        scaleFactor = 1.0;

                        while(pendingRetries >8
                                &&(floorEvents.size())> pendingRetries
                                &&  !firstRun) {
                            floorEvents.poll();
                        }
                    }
                    else
                    {
                        // Quiet window: 1.4 minus 0.01 for each callback short of 20, so 10
                        // callbacks give 1.3; the window is cut toward the smoothed count but not
                        // below 14.
                        scaleFactor = 1.4-((20-callbackCount2)*0.01);
                        while(floorEvents.size()>pendingRetries
                                && floorEvents.size()>= 15
                                && !firstRun)
                        {
                            floorEvents.poll();
                        }
                    }
                }
                // A window that processed nothing leaves the counters and quiet flag alone.
                if(callbackCount2!=1)
                {
                    if(callbackCount2<20)
                    {
                        firstLeave = true;
                    }
                    else
                    {
                        firstLeave = false;
                    }
                    // Example: smoothed 20 and a window of 10 give (int)16 + (int)2 = 18; a window
                    // of 25 replaces it with 25.
                    if(callbackCount2>pendingRetries)
                    {
                        // take max
                        pendingRetries = callbackCount2;
                    }
                    else
                    {
                        // smooth
                        pendingRetries = (int)(pendingRetries*0.8)+ (int)(callbackCount2 *0.2) ;
                    }

                    logger.info("BluetoothService","----------thresCount----------"+pendingRetries+" ,filterCount:"+filterCount+" ,callbackElements:"+callbackElements);
                    logger.info("BluetoothService","----------callBackCount----------"+ callbackCount2 +" "+firstLeave+" , ----allBleScanList.size():"+allScanList.size()+" ,allBleScanList2.size():"+reservationQueue.size()+" , scanCount:"+ scanCount);
                    logger.writeLogFile(LogLevel.I.getVal(),"----callBackCount:"+ callbackCount2 +" "+firstLeave+" ,allBleScanList.size():"+allScanList.size()+" ,allBleScanList2.size():"+reservationQueue.size()+" , scanCount:"+ scanCount+" ,thresCount:"+pendingRetries+" ,filterCount:"+filterCount
                            +" ,callbackElements:"+callbackElements +" ,navFilterRssi:"+ rssiThreshold+" ,Time:"+(Calendar.getInstance().getTimeInMillis() -calendar.getTimeInMillis())
                    );

                    // The count is kept for the next window and all counters restart.
                    callbackCount = callbackCount2;
                    callbackCount2 = 1;
                    filterCount = 0;
                    scanCount = 0;
                }
            }

            // count each beacon at most five times within half a second
            if (ToolUtils.secondsSince(lastLeaveMillis) < 0.5 && firstLeave && !firstRun) {
                // Applies only in quiet windows after the first fix; a sixth reading of one beacon
                // inside the half second returns early.
                int idCount = (lotCountMap.containsKey(id) ? lotCountMap.get(id) : 0) + 1;
                if (idCount > 5) {
                    return;
                }
                lotCountMap.put(id, idCount);
            } else {
                if (lotCountMap.size() > 0) {
                    lotCountMap.clear();
                }
                lastLeaveMillis = System.currentTimeMillis();
                lotCountMap.put(id, 1);
            }

            // In busy windows a repeat of the beacon just processed is skipped; quiet windows and
            // the first fix take every reading.
            if (beaconsByName.get(id).getSeq_id() != lastSeqId2 || firstLeave || firstRun )
            {
                String nodeLog = "";

                callbackCount2 += 1;
                // Window cap: 30, or, once the smoothed count exceeds 30, ToolUtils.median of 30,
                // 50 and that count.
                while((pendingRetries > 30 && floorEvents.size()>ToolUtils.median(30,50,pendingRetries) )
                        || (pendingRetries <=30 && floorEvents.size()>30))
                {
                    floorEvents.poll();
                }

                floorEvents.offer(new SignalReading(id, rssi + 100));

                // Without a floor from the floor vote, readings only fill the window.
                if(currentFloor.equals("")) return;

                // Sum the signal per node seq id over the whole window.
                for (SignalReading key : floorEvents) {
                    if (!carIndexMap.containsKey(beaconsByName.get(key.getDeviceId()).getSeq_id())) carIndexMap.put(beaconsByName.get(key.getDeviceId()).getSeq_id(), 0);
                    int value = carIndexMap.get(beaconsByName.get(key.getDeviceId()).getSeq_id()) + key.getRssi();
                    carIndexMap.put(beaconsByName.get(key.getDeviceId()).getSeq_id(), value);
                }

                // Nodes sorted by summed signal, strongest first.
                List<Map.Entry<Integer, Integer>> list = new ArrayList<Map.Entry<Integer, Integer>>(carIndexMap.entrySet());
                Collections.sort(list, new Comparator<Object>() {
                    @SuppressWarnings("unchecked")
                    public int compare(Object o1, Object o2) {
                        return compareEntries((Map.Entry<Integer, Integer>) (o1), (Map.Entry<Integer, Integer>) (o2));
                    }

                    public int compareEntries(Map.Entry<Integer, Integer> e1, Map.Entry<Integer, Integer> e2) {
                        return (e2.getValue() - e1.getValue());
                    }
                });

                hourlyCountsA = new int[24];
                hourlyCountsB = new int[24];
                String indoorIndex = "";

                callbackElements = list.size();

                for (int i = 0; i < list.size(); i++) {
                    if(hourlyCountsA.length <= i)
                    {
                        break;
                    }

                    hourlyCountsA[i] =  list.get(i).getKey();
                    hourlyCountsB[i] =  carIndexMap.get(list.get(i).getKey());

                    // Keeps the current node's own sum for the comparisons against it below.
                    if(enterCount == hourlyCountsA[i])
                    {
                        nowNodeValue = hourlyCountsB[i];
                    }
                    indoorIndex+= "["+hourlyCountsA[i] +"]:"+hourlyCountsB[i]+ " ";
                }

                retryCount = callbackCount;
                if (retryCount > 20) {
                    retryCount = 20;
                }

                hasGarage = false;

                if (!firstRun && (sameRangeCount >= list.size() || sameRangeCount >= distanceHistory.size()) && sameRangeHits >= 2) {
                    sameRange = true;
                } else if (!firstRun && !carIndexMap.containsKey(enterCount)) {
                    // The current node has no reading in the window, so the tracker relocates;
                    // hasGarage also keeps recentTopIds from being replaced and is passed to
                    // bleClient.
                    hasGarage = true;
                    logger.info("BluetoothService","-----refresh------");
                    if (prevNode != hourlyCountsA[0]) {

                        // A clear leader on a calm stream, more than 1.2 times the second (60
                        // against 45), is taken directly.
                        if ( list.size() > 1 && pendingRetries<8 && hourlyCountsB[0] > (hourlyCountsB[1]*1.2)) {

                            prevNode =enterCount;
                            enterCount = hourlyCountsA[0];
                            logger.info("BluetoothService","------------------------searchAllEdge(1)..."+enterCount);
                            logger.writeLogFile(LogLevel.I.getVal(),"---searchAllEdge(1)--:" +enterCount);
                            clearCaches2();
                        } else {
                            // Otherwise the edge joining the two leading nodes decides: an edge
                            // ending at the current node changes nothing; an edge ending at the
                            // leader keeps the car if the leader is listed in the current node's
                            // Pre_N; in any other case the car jumps to the leader.
                            boolean ok = false;

                            for (int i = 0; i < carList.size(); i++) {
                                if (carList.get(i).getFrom().getSeq_id() == hourlyCountsA[0] && carList.get(i).getTo().getSeq_id() == hourlyCountsA[1] ||
                                        carList.get(i).getFrom().getSeq_id() == hourlyCountsA[1] && carList.get(i).getTo().getSeq_id() == hourlyCountsA[0]) {
                                    if (carList.get(i).getTo().getSeq_id() != enterCount) {
                                        String[] PreN = beaconsById.get(enterCount).getPre_N();
                                        for (String tN : PreN) {

                                            if (tN.equals("" + carList.get(i).getTo().getSeq_id()) &&
                                                    carList.get(i).getTo().getSeq_id() == hourlyCountsA[0]
                                            ) {
                                                ok = true;
                                                break;
                                            }
                                        }

                                        if (ok) {
                                            logger.info("BluetoothService","---searchAllEdge(F)");
                                        } else {
                                            prevNode =enterCount;
                                            enterCount = hourlyCountsA[0];
                                            logger.writeLogFile(LogLevel.I.getVal(),"---searchAllEdge(2)--:" +enterCount);
                                            logger.info("BluetoothService","------------------------searchAllEdge(2)..."+enterCount);
                                        }
                                        clearCaches2();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                else {
                    // First fix: after 15 readings the strongest node becomes current and the
                    // branch-node state is created.
                    if (firstRun && floorEvents.size() >=15) {
                        enterCount = hourlyCountsA[0];
                        prevNode = enterCount;
                        lockCount --;
                        logger.info("BluetoothService","--firstScan-- "+enterCount);
                        logger.writeLogFile(LogLevel.I.getVal(),"--firstScan--:" +enterCount);
                        messageQueues = new Hashtable<>();
                        indexMap = new HashMap<>();
                        firstRun = false;
                    } else if (!firstRun){
                        // Corridor node with one next node: only a forward move to that next node
                        // is allowed.
                        if (beaconsById.containsKey(enterCount) && beaconsById.get(enterCount).getNext_N().length == 1) {
                            // Whole seconds since the last move decide which corridor rule
                            // applies.
                            int overTime = (int) (Calendar.getInstance().getTimeInMillis() - lastCheckTime.getTimeInMillis()) / 1000;
                            if (overTime <= 5) {
                                boolean lockPreNode = false;
                                if (beaconsById.get(enterCount).getNext_N().length == 1 &&
                                        beaconsById.get(beaconsById.get(enterCount).getNext_N()[0]).getNext_N().length == 1 &&
                                        beaconsById.get(beaconsById.get(enterCount).getNext_N()[0]).getNext_N()[0] == enterCount) {
                                    lockPreNode = true;
                                }
                                // Within 5 s: move if the next node leads, or if the node after it
                                // leads by more than 1.2 times the current node's sum while the
                                // next node is still in the window; moving onto prevNode is
                                // excluded.
                                if (beaconsById.get(enterCount).getNext_N()[0] != prevNode &&
                                        (beaconsById.get(enterCount).getNext_N()[0] == hourlyCountsA[0] ||
                                                (beaconsById.get(beaconsById.get(enterCount).getNext_N()[0]).getNext_N().length == 1 &&
                                                        beaconsById.get(beaconsById.get(enterCount).getNext_N()[0]).getNext_N()[0] == hourlyCountsA[0] && hourlyCountsB[0] > nowNodeValue * 1.2
                                                        && carIndexMap.containsKey(beaconsById.get(enterCount).getNext_N()[0])))
                                ) {
                                    prevNode = enterCount;
                                    enterCount = beaconsById.get(enterCount).getNext_N()[0];
                                    lockCount --;

                                    logger.info("BluetoothService","------------S1------------" + enterCount+" || "+baseOffset);
                                    logger.writeLogFile(LogLevel.I.getVal(), "--S1--" + enterCount + "||"+baseOffset+" ,--lockPreNode--:" + lockPreNode);

                                }
                            } else {
                                // After 5 s: move if the next node leads by more than 1.5 times
                                // the runner-up, or, with the next node in the window, if the node
                                // after it leads by more than 1.4 times the current node's sum.
                                if (beaconsById.get(enterCount).getNext_N()[0] ==hourlyCountsA[0] && hourlyCountsB[1]*1.5<hourlyCountsB[0]||
                                        (beaconsById.get(beaconsById.get(enterCount).getNext_N()[0]).getNext_N().length == 1 &&
                                                beaconsById.get(beaconsById.get(enterCount).getNext_N()[0]).getNext_N()[0] == hourlyCountsA[0] &&
                                                hourlyCountsB[0] > nowNodeValue * 1.4)
                                        &&
                                        carIndexMap.containsKey(beaconsById.get(enterCount).getNext_N()[0])) {
                                    prevNode = enterCount;
                                    enterCount = beaconsById.get(enterCount).getNext_N()[0];
                                    lockCount --;
                                    logger.info("BluetoothService", "------------S2------------" + enterCount);
                                    logger.writeLogFile(LogLevel.I.getVal(), "--S2--" + enterCount);

                                }
                            }
                        }
                        else {
                                // Branch node: each candidate keeps its last two readings and the
                                // candidates compete.
                                LinkedList<Integer> tmpQueue = new LinkedList<>();

                                // Arriving at a node creates empty queues for it and each next
                                // node; readings are collected from the following call on.
                                if (!messageQueues.containsKey(enterCount)) {
                                    messageQueues.put(enterCount, tmpQueue);

                                    int lenNext = 0;
                                    if (beaconsById.containsKey(enterCount)) lenNext = beaconsById.get(enterCount).getNext_N().length;

                                    for (int i = 0; i < lenNext; i++) {
                                        LinkedList<Integer> tmpQueue2 = new LinkedList<>();
                                        messageQueues.put(beaconsById.get(enterCount).getNext_N()[i], tmpQueue2);
                                    }
                                } else {
                                    // A reading for a candidate keeps the last two values, each as
                                    // rssi + 100.
                                    if (messageQueues.containsKey(beaconsByName.get(id).getSeq_id())) {
                                        if (messageQueues.get(beaconsByName.get(id).getSeq_id()).size() >= 2) {
                                            messageQueues.get(beaconsByName.get(id).getSeq_id()).poll();
                                        }
                                        messageQueues.get(beaconsByName.get(id).getSeq_id()).add(rssi + 100);
                                    }
                                }

                                int elements = 0;

                                for (Integer key : messageQueues.keySet()) {
                                    if (messageQueues.get(key).size() >= 2) {
                                        elements = elements + 1;
                                    }
                                }

                                // Candidates are compared once at least two have two readings
                                // each; indexMap sums each queue, so 30 and 32 give 62.
                                if (elements >= 2) {
                                    for (Integer key : messageQueues.keySet()) {
                                        int indexValue = 0;
                                        for (int i = 0; i < messageQueues.get(key).size(); i++) {
                                            int value = (int) messageQueues.get(key).poll();

                                            indexValue = indexValue + value;
                                            messageQueues.get(key).add(value);
                                        }
                                        indexMap.put(key, indexValue);
                                    }

                                    List<Map.Entry<Integer, Integer>> list2 = new ArrayList<Map.Entry<Integer, Integer>>(indexMap.entrySet());
                                    Collections.sort(list2, new Comparator<Object>() {
                                        @SuppressWarnings("unchecked")
                                        public int compare(Object o1, Object o2) {
                                            return compareEntries((Map.Entry<Integer, Integer>) (o1), (Map.Entry<Integer, Integer>) (o2));
                                        }

                                        public int compareEntries(Map.Entry<Integer, Integer> e1, Map.Entry<Integer, Integer> e2) {
                                            return (e2.getValue() - e1.getValue());
                                        }
                                    });

                                    // Logs the branch ranking when the leader changes or gains.
                                    if (dominantNode == 0 ||
                                            list2.get(0).getKey() != dominantNode ||
                                            (list2.get(0).getKey() == dominantNode && indexMap.get(list2.get(0).getKey()) > dominantScore)
                                    ) {

                                        dominantNode = list2.get(0).getKey();
                                        dominantScore = indexMap.get(list2.get(0).getKey());
                                        String iLog = "--D--";
                                        for (int i = 0; i < list2.size(); i++) {
                                            iLog = iLog + list2.get(i).getKey() + " : " + indexMap.get(list2.get(i).getKey()) + " || ";
                                        }

                                        iLog += "  sameRange : " + sameRange + " nowNodeValue: " + nowNodeValue + " Nownode: " + enterCount + " , ";

                                        for (int i = 0; i < list.size(); i++) {
                                            nodeLog += hourlyCountsA[i] + " : " + hourlyCountsB[i] + "  |  ";
                                        }

                                        logger.writeLogFile(LogLevel.I.getVal(), iLog + nodeLog);

                                    }

                                    // A move needs a leader other than the current node, a current
                                    // node with two or more next nodes, and a lead by scaleFactor:
                                    // 62 against 45 passes at 1.3, since 45 × 1.3 is 58.5.
                                    if (list2.get(0).getKey() != enterCount &&beaconsById.containsKey(enterCount)&& beaconsById.get(enterCount).getNext_N().length >=2&&
                                            indexMap.get(list2.get(0).getKey()) > indexMap.get(list2.get(1).getKey()) * (scaleFactor)) {
                                        // D1: the branch leader is taken if it also leads the
                                        // window, or in a quiet window if it is second there and
                                        // the window's top is below 1.1 times it.
                                        if (list2.get(0).getKey() != prevNode &&
                                                (list2.get(0).getKey() == hourlyCountsA[0] ||
                                                        (firstLeave && list2.get(0).getKey() == hourlyCountsA[1] && hourlyCountsB[0] < hourlyCountsB[1] * 1.1))) {

                                            prevNode = enterCount;
                                            enterCount = list2.get(0).getKey();
                                            logger.info("BluetoothService","-----------D1-------------" + enterCount);
                                            logger.info("LOG2","-----------D1-------------" + enterCount);
                                            if (list2.size() == 1) {
                                                logger.writeLogFile(LogLevel.I.getVal(), "--D1--" + enterCount + " ," + list2.get(0).getKey() + " : " + indexMap.get(list2.get(0).getKey()));
                                            } else if (list2.size() >= 2) {
                                                logger.writeLogFile(LogLevel.I.getVal(), "--D1--" + enterCount + " ," + list2.get(0).getKey() + " : " + indexMap.get(list2.get(0).getKey()) + " || " + list2.get(1).getKey() + " : " + indexMap.get(list2.get(1).getKey()));
                                            }
                                            lockCount --;
                                            clearCaches2();
                                        } else if (list2.get(0).getKey() != prevNode &&
                                                (pendingRetries<8)
                                        ) {

                                            // D2: on a calm stream, smoothed count under 8, the
                                            // window's strongest node is taken instead.
                                            prevNode = enterCount;
                                            enterCount = hourlyCountsA[0];
                                            logger.info("BluetoothService","-----------D2-------------" + enterCount);
                                            if (list2.size() == 1) {
                                                logger.writeLogFile(LogLevel.I.getVal(), "--D2--" + enterCount + " ," + list2.get(0).getKey() + " : " + indexMap.get(list2.get(0).getKey()));
                                            } else if (list2.size() >= 2) {
                                                logger.writeLogFile(LogLevel.I.getVal(), "--D2--" + enterCount + " ," + list2.get(0).getKey() + " : " + indexMap.get(list2.get(0).getKey()) + " || " + list2.get(1).getKey() + " : " + indexMap.get(list2.get(1).getKey()));
                                            }
                                            lockCount -- ;
                                            clearCaches2();
                                        }
                                    }
                                }
                            }
                        }
                }

                    // One-way lots with the locker up: a leader three or more steps ahead by path,
                    // two or three steps back, and not among the three last nodes raises lockCount
                    // to 2 when it was 1 or when none of the top three was in recentTopIds.
                    if (parkingManager.getTwoWayDriving() == YesNo.NO.getFormat2() && !parkingManager.getIsLockerDown()) {
                        if (hourlyCountsA[0] != lastSeqId && getPathLength(lastSeqId, hourlyCountsA[0])>=3 && getPathLength(hourlyCountsA[0], lastSeqId)<=3 &&
                                getPathLength(hourlyCountsA[0], lastSeqId) >1 && historyNodes.size() >= 3 &&
                                historyNodes.get(0) != hourlyCountsA[0] && historyNodes.get(1) != hourlyCountsA[0] && historyNodes.get(2) != hourlyCountsA[0]) {
                            int nodeElement = 0;
                            for (int i = 0; i < list.size() && i < 3; i++) {
                                for (int j = 0; j < recentTopIds.size(); j++) {
                                    if (recentTopIds.get(j) == hourlyCountsA[i]) {
                                        nodeElement++;
                                        break;
                                    }
                                }
                            }

                            if (lockCount == 1) {
                                lockCount = 2;
                            }
                            if (nodeElement == 0) {
                                lockCount = 2;
                                String hns="";

                                for (int v:historyNodes){
                                hns+=v+" | ";
                                }

                           }
                        }
                    }
                    // Every 7 s headingHistory is replaced by the current ranking.
                    int overTime = (int) (Calendar.getInstance().getTimeInMillis() - lastPruneTime.getTimeInMillis()) / 1000;
                    if (overTime >= 7) {
                        if (headingHistory.isEmpty()) {
                            for (int i = 0; i < list.size(); i++) {
                                headingHistory.add(hourlyCountsA[i]);
                            }
                        } else {

                            for (int i = 0; i < list.size(); i++) {
                                boolean isTrain = false;
                                for (int j = 0; j < headingHistory.size(); j++) {
                                    if (headingHistory.get(j) == hourlyCountsA[i]) {
                                        isTrain = true;
                                        break;
                                    }
                                }

                            }

                            headingHistory.clear();
                            for (int i = 0; i < list.size(); i++) {
                                headingHistory.add(hourlyCountsA[i]);
                            }
                        }
                        lastPruneTime = Calendar.getInstance();
                    }

                    // A move to a new node: log it, notify, update the held edge and the route.
                    if (enterCount > 0 && enterCount!=lastSeqId) {

                        ParkingSpot m_bleSpot = beaconsById.get(enterCount);

                        // recentTopIds keeps the top three of the last move made without
                        // relocating.
                        if(!hasGarage){
                            recentTopIds.clear();

                            for (int i = 0; i < list.size() && i<3; i++) {
                                recentTopIds.add(hourlyCountsA[i]);
                            }
                        }

                        if (m_bleSpot != null) {
                            if (nodeLog.equals("")) {
                                for (int i = 0; i < list.size(); i++) {

                                    nodeLog += hourlyCountsA[i] + " : " + hourlyCountsB[i] + "  |  ";

                                }

                                nodeLog += "  sameRange : " + sameRange + " nowNodeValue: " + nowNodeValue + " Nownode: " + enterCount;
                                logger.info("BluetoothService",nodeLog);
                            }

                                logger.info("val",lastNodeValue+" || "+hourlyCountsB[0]);
                                lastNodeValue = nowNodeValue;

                                logger.writeLogFile(LogLevel.I.getVal(), "導航跳點 Floor:" + m_bleSpot.getFloor() + " ,seqId:" + m_bleSpot.getSeq_id() + " ,allBleScanList1.size():" + allScanList.size() + " ,allBleScanList2.size():" + reservationQueue.size() + " ,callbackCount:" + callbackCount2 + " , "+nodeLog);
                                logger.info("BluetoothService","導航跳點 Floor:" + m_bleSpot.getFloor() + " ,nowNode:" + enterCount + " ,allBleScanList1.size():" + allScanList.size() + " ,allBleScanList2.size():" + reservationQueue.size() + " ,callbackCount:" + callbackCount2 );

                            if (AppConfig.isNewParkingRule() && parkingManager.getCarParkType() == DoorType.IN_DOOR.getVal()) {
                                if (bleClient != null) {
                                    bleClient.onNodeReached(enterCount);
                                }
                            }

                            // Only a change of beacon writes a log entry and notifies; the log
                            // keeps at most 51 entries, and E is 105 + this reading's rssi, so -70
                            // logs 35.
                            if (currentBeacon == null || !m_bleSpot.getSensor_id().equals(currentBeacon.getSensor_id())) {

                                // enforce cap for JSON log queue
                                if (nQueue.size() > 50) {
                                    String removeStoreID = nQueue.poll().getString("id");
                                    bleConnector.deleteByDeviceId(removeStoreID);
                                }
                                lastLogEntry = new JSONObject();
                                lastLogEntry.put("floor", m_bleSpot.getFloor());
                                lastLogEntry.put("area", m_bleSpot.getArea());
                                lastLogEntry.put("id", "" + m_bleSpot.getSeq_id());
                                lastLogEntry.put("E", "" + (105 + rssi));
                                lastLogEntry.put("time", "" + ToolUtils.getTodaySeconds(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));

                                synchronized (logLock) {
                                    nQueue.offer(lastLogEntry);
                                }

                                bleConnector.insert(m_bleSpot.getFloor(), m_bleSpot.getArea(), "" + m_bleSpot.getSeq_id(), (105 + rssi), lastLogEntry.getString("time"));

                                if (navigationListener != null) {
                                    navigationListener.onNodeReached(m_bleSpot);
                                }

                                // The first node after a floor change also triggers
                                // onFloorChanged.
                                if (navigationListener != null && currentBeacon == null) {

                                    logger.writeLogFile(LogLevel.I.getVal(), "導航跳點 setRunFAS");
                                    navigationListener.onFloorChanged();
                                }

                                currentBeacon = m_bleSpot;

                                // While a bay-entry check is pending, each node passed is recorded
                                // for CarTask.
                                if (scanTimer != null && nodeMapping != null)
                                    nodeMapping.put(m_bleSpot.getSeq_id(), currentBeacon.getSeq_id());

                                // nextNode is the node itself at a branch, or its single next node
                                // in a corridor.
                                if (currentBeacon.getFloor().equals(currentFloor)) {
                                    if (currentBeacon.getNext_N().length > 1) {
                                        nextNode = currentBeacon;
                                    } else if (currentBeacon.getNext_N().length > 0) {
                                        nextNode = beaconsById.get(currentBeacon.getNext_N()[0]);

                                    }
                                    floorReached = true;
                                }
                            }
                        }

                        // update car route on move
                        if (carPositionMap.containsKey(new NodePair(enterCount, lastSeqId)) &&
                                carPositionMap.containsKey(new NodePair(lastSeqId, enterCount)) ) {
                            // On a two-way segment the edge from the new node back to the one just
                            // left is held out of carList, so the next path does not lead back
                            // along it; on a one-way segment a held edge is put back.
                            moveCarToSpace(enterCount, lastSeqId);
                        } else  {
                            int listLength = carList.size();
                            if (pendingIndex >= 0 && pendingPair != null && listLength >= pendingIndex) {
                                carList.add(pendingIndex, this.pendingPair);
                            }

                            pendingIndex = -1;
                            pendingPair = null;
                        }

                        // rebuild route
                        if (!currentFloor.equals("")) {
                            // The route is redrawn after every move once a floor is known.
                            updateRoute();
                        }

                        // historyNodes records the node just left, newest first, without
                        // duplicates and at most four.
                        if (parkingManager.getTwoWayDriving() == YesNo.NO.getFormat2() && !parkingManager.getIsLockerDown()) {
                            if (!historyNodes.contains(lastSeqId)) {
                                historyNodes.add(0, lastSeqId);
                            }

                            if (historyNodes.size() > 4) {
                                historyNodes.remove(4);
                            }
                        }

                    // The move time and last node are updated only on a move; the corridor 5 s
                    // rule measures from here.
                    lastCheckTime = Calendar.getInstance();

                    lastSeqId = enterCount;
                }

                // Every processed reading offers a display push; it happens only when something
                // set floorReached.
                pushDisplayState();

                if (reserveInfo != null && !parkingManager.getIsLockerDown()) {
                    // Reaching a sentinel of the reserved bay on its floor, with a target set and
                    // the locker neither open nor held back, calls handleLockerDown with false and
                    // the turn direction.
                    if (!(parkingManager.getLockerOpen() || dataReady) && changeCount != 0 && reserveInfo.getFloor().equals(currentFloor) &&
                            ((beaconsByName.containsKey(reserveInfo.getSentinel_1()) && beaconsByName.get(reserveInfo.getSentinel_1()).getSeq_id() == enterCount) ||
                                    (beaconsByName.containsKey(reserveInfo.getSentinel_2()) && beaconsByName.get(reserveInfo.getSentinel_2()).getSeq_id() == enterCount))) {

                        logger.writeLogFile(LogLevel.I.getVal(), "nav pop lockerDown");
                        ToolUtils.handleLockerDown(mContext, false, direction);
                        lastLockerTime = System.currentTimeMillis();
                    }
                    else if (parkingManager.getLockerOpen() && beaconsByName.containsKey(reserveInfo.getSentinel_1()) && beaconsByName.get(reserveInfo.getSentinel_1()).getSeq_id() != enterCount && beaconsByName.containsKey(reserveInfo.getSentinel_2()) && beaconsByName.get(reserveInfo.getSentinel_2()).getSeq_id() != enterCount) {

                            // With the locker open and the car on neither sentinel, the locker is
                            // kept while a sentinel ranks in the window's top three; after more
                            // than 5 s without that, handleLockerDown is called with true.
                            boolean keepLocker = false;
                            int sentinel1 = beaconsByName.get(reserveInfo.getSentinel_1()).getSeq_id();
                            int sentinel2 = beaconsByName.get(reserveInfo.getSentinel_2()).getSeq_id();

                            for (int i = 0; i < list.size(); i++) {
                                if (i < 3) {
                                    if (sentinel1 == hourlyCountsA[i] || sentinel2 == hourlyCountsA[i]) {
                                        keepLocker = true;
                                        lastLockerTime = System.currentTimeMillis();
                                        break;
                                    }
                                }
                            }

                            if (!keepLocker && (ToolUtils.secondsSince(lastLockerTime) > 5)) {
                                logger.writeLogFile(LogLevel.I.getVal(), "nav  !keepLocker) lockerDown " + indoorIndex);
                                ToolUtils.handleLockerDown(mContext, true, "");
                            }
                    }
                }

                // lastSeqId2 feeds the busy-window repeat filter at the top.
                if(lastSeqId2 != beaconsByName.get(id).getSeq_id())
                {
                    lastSeqId2 = beaconsByName.get(id).getSeq_id();
                }

                // Under the new rule indoors, bleClient learns whether the tracker is relocating.
                if (AppConfig.isNewParkingRule() && parkingManager.getCarParkType() == DoorType.IN_DOOR.getVal()) {

                    if (bleClient != null) {
                        bleClient.setReverse(false);
                        bleClient.setBrushing(hasGarage);
                    }

                }

                // Per-reading sums are cleared for the next reading.
                carIndexMap.clear();
            }
        } catch(NullPointerException nullException){
            if(!lastErrorTrace.equals(nullException.getStackTrace()[0].toString())){
                String errorString = "";
                for(int i = 0; i < nullException.getStackTrace().length; i++){
                    if(i == 0) lastErrorTrace = nullException.getStackTrace()[i].toString();
                    errorString += nullException.getStackTrace()[i].toString()+"\r\n";
                }
                logger.info("BluetoothService",nullException.getMessage()+"\r\n"+errorString);
                logger.writeLogFile(LogLevel.E.getVal(), nullException.getMessage()+"\r\n"+errorString);
            }
        } catch (Exception ex) {
            if(!lastErrorTrace.equals(ex.getStackTrace()[0].toString())){
                String errorString = "";
                for(int i = 0; i < ex.getStackTrace().length; i++){
                    if(i == 0) lastErrorTrace = ex.getStackTrace()[i].toString();
                    errorString += ex.getStackTrace()[i].toString()+"\r\n";
                }
                logger.info("BluetoothService",ex.getMessage()+"\r\n"+errorString);
                logger.writeLogFile(LogLevel.E.getVal(), ex.getMessage()+"\r\n"+errorString);
            }
            // Unlike the null-pointer branch, every Exception also writes its message, repeated or
            // not.
            logger.writeLogFile(LogLevel.E.getVal(), ex.getMessage());
        }
    }

    /**
     * Bay chosen through selectLocation; its outline and sensor id go with the route.
     */
    private BaySensor currentArea;

    /**
     * Up or down while the target is on another floor, empty on the target's floor.
     */
    private String direction2 = "";

    /**
     * Text sent with the route to onPathUpdate: the chosen bay's sensor id or empty.
     */
    private String displayText = "";

    /**
     * Pushes the car position, target position and route to the listener, once per floorReached
     * and only when the map controller is ready and a listener exists.
     */
    private void pushDisplayState() {
        synchronized (lock) {
            if (floorReached && NavigationController.isReady() && navigationListener != null) {
                floorReached = false;
                float x = 0;
                float y = 0;
                if (currentBeacon != null) {
                    x = currentBeacon.getX();
                    y = currentBeacon.getY();
                }
                // The target position comes from changeCount; with no target it stays 0, 0, as
                // does the car position with no current beacon.
                float dx = 0;
                float dy = 0;
                if (beaconsById.containsKey(changeCount)) {
                    ParkingSpot changed = beaconsById.get(changeCount);
                    dx = changed.getX();
                    dy = changed.getY();
                }

                // With the locker down the route is wiped and a single 0 code with empty lists is
                // sent.
                if (parkingManager.getIsLockerDown()) {
                    floatParams.clear();
                    rawBytes.clear();
                    displayText = "";
                    byte[] param = {0};
                    navigationListener.onPathUpdate(x, y, "", 0, 0, param, new ArrayList<>(), new ArrayList<>());
                } else {
                    if (pathPoints.size() > 0) {
                        pathPoints.clear();
                    }
                    // The bay outline is added only on the bay's floor, as corners 1, 2, 4, 3 and
                    // back to 1.
                    if (!direction2.equals(TurnDirection.UPSTAIRS.getVal()) && !direction2.equals(TurnDirection.DOWNSTAIRS.getVal()) && destinationNode != null && currentArea != null) {
                        pathPoints.add(currentArea.getPoint_x1());
                        pathPoints.add(currentArea.getPoint_y1());
                        pathPoints.add(currentArea.getPoint_x2());
                        pathPoints.add(currentArea.getPoint_y2());
                        pathPoints.add(currentArea.getPoint_x4());
                        pathPoints.add(currentArea.getPoint_y4());
                        pathPoints.add(currentArea.getPoint_x3());
                        pathPoints.add(currentArea.getPoint_y3());
                        pathPoints.add(currentArea.getPoint_x1());
                        pathPoints.add(currentArea.getPoint_y1());
                    }
                    // rawBytes is copied into a byte array for the call.
                    byte[] param = new byte[rawBytes.size()];
                    for (int i = 0; i < rawBytes.size(); i ++) {
                        param[i] = rawBytes.get(i);
                    }
                    navigationListener.onPathUpdate(x, y, displayText, dx, dy, param, floatParams, pathPoints);
                }
            }
        }
    }

    /**
     * Resets the branch-node competition so the next node starts with empty queues and scores.
     */
    private void clearCaches2() {
        if (indexMap != null) {
            indexMap.clear();
        }
        if (messageQueues != null) {
            messageQueues.clear();
        }
    }

    /**
     * Takes the edge from the first node to the second out of carList and keeps a copy with weight
     * 1 in pendingPair with its index, putting back any edge held before.
     */
    private void moveCarToSpace(int from, int to) {
        int index = carPositionMap.get(new NodePair(from, to));
        int size = carList.size();
        try {
            // The held edge goes back before the new one is held, so at most one edge is out of
            // the list at a time.
            if (pendingIndex >= 0 && pendingPair != null && size >= pendingIndex) {
                carList.add(pendingIndex, pendingPair);
                size = carList.size();
                pendingPair = new Edge(carList.get(index).getId(), carList.get(index).getFrom(), carList.get(index).getTo(), 1);
                pendingIndex = index;
            } else if (index >= 0 && size > index) {
                pendingPair = new Edge(carList.get(index).getId(), carList.get(index).getFrom(), carList.get(index).getTo(), 1);
                pendingIndex = index;
            }
            // If the node after "to" leads only back to "to", the edge is left in place and not
            // held. A missing beacon throws here and is handled by the catch below.
            if (beaconsById.get(beaconsById.get(to).getNext_N()[0]).getNext_N().length == 1 && beaconsById.get(beaconsById.get(to).getNext_N()[0]).getNext_N()[0] == to) {
                pendingIndex = -1;
                pendingPair = null;
            } else if (index >= 0 && size > index) {
                // 해당 좌표 삭제
                carList.remove(index);
            }
        } catch (Exception e) {
            if (!lastErrorTrace.equals(e.getStackTrace()[0].toString())) {
                String errorTrace = "";
                for (int i = 0 ; i < e.getStackTrace().length ; i++) {
                    if (i == 0) {
                        lastErrorTrace = e.getStackTrace()[i].toString();
                    }
                    errorTrace += e.getStackTrace()[i].toString() + "\r\n";
                }
                logger.info("BluetoothService", e.getMessage() + "\r\n" + errorTrace);
                logger.writeLogFile(LogLevel.E.getVal(), e.getMessage() + "\r\n" + errorTrace);
            }
            logger.writeLogFile(LogLevel.E.getVal(), e.getMessage());
        }
    }

    /**
     * Set by a new selection or requestStart so updateRoute draws even without a move.
     */
    private boolean hasSelection = false;

    /**
     * Set by a cleared selection or a released reservation; updateRoute drops the chosen target on
     * its next run.
     */
    private boolean clearRequested = false;

    /**
     * Bay name spoken digit group by digit group on arrival.
     */
    private String arrivedText = "";
    /**
     * destinationNode is the chosen sentinel, currentNode the target used at arrival,
     * lockedLocation the node before it when that node leads to it.
     */
    private ParkingSpot destinationNode, currentNode, lockedLocation;

    /**
     * Chooses a target node and draws the route from the car's node. The target is the reserved
     * bay's nearest sentinel or the chosen sentinel on the same floor, or on another floor the
     * nearest node whose T tokens lead up or down. On arrival it works out the side of the bay and
     * speaks; otherwise it builds the path geometry and speaks the next turn from the current
     * beacon's T tokens.
     */
    public void updateRoute() {
        synchronized (lock) {
            try {
                // A cleared selection drops the chosen target and forces a push.
                if (clearRequested) {
                    clearRequested = false;
                    destinationNode = null;
                    currentArea = null;
                    floorReached = true;
                    floatParams.clear();
                    rawBytes.clear();
                    displayText = "";
                }
                // No route while the locker is down or after tracking has started.
                if (parkingManager.getIsLockerDown() || parkingManager.getTrackingInsert()) {
                    return;
                }
                if (reserveInfo == null && destinationNode == null)
                    return;
                // A move to a node other than the target drops the target so it is chosen again
                // from the new position.
                if (enterCount != 0 && lastSeqId != enterCount && enterCount != changeCount)
                    changeCount = 0;
                if (changeCount == 0) {
                    if (reserveInfo != null) {
                        // Same floor as the reservation: the target is the sentinel nearest the
                        // reserved bay.
                        if (reserveInfo.getFloor().equals(currentFloor)) {//同層
                            direction2 = "";
                            if (deviceSpaces.containsKey(reserveInfo.getDevice_id())) {
                                currentNode = findNearestSentinel(deviceSpaces.get(reserveInfo.getDevice_id()));
                            }
                            if (currentNode != null) {
                                changeCount = currentNode.getSeq_id();
                                displayText = "";
                            }
                        } else {//不同的層
                            // On another floor currentNode defaults to sentinel 1 for the arrival
                            // checks.
                            if(currentNode == null){
                                if (beaconsByName.containsKey(reserveInfo.getSentinel_1())){
                                    currentNode = beaconsByName.get(reserveInfo.getSentinel_1());
                                }
                            }
                            displayText = "";
                            // Direction from floor names: two FLOOR names compare their first
                            // character, higher being up; from a basement to a FLOOR name is up;
                            // between basements the second character is compared, a smaller number
                            // being up, so 1 against a current 2 goes up.
                            if (reserveInfo.getFloor().contains(FloorLevel.FLOOR.getVal()) && currentFloor.contains(FloorLevel.FLOOR.getVal())) {
                                int getFloor = ToolUtils.parseInteger(reserveInfo.getFloor().substring(0, 1));
                                int currFloor = ToolUtils.parseInteger(currentFloor.substring(0, 1));
                                if (getFloor > currFloor) {//上樓
                                    direction2 = TurnDirection.UPSTAIRS.getVal();
                                } else {//下樓
                                    direction2 = TurnDirection.DOWNSTAIRS.getVal();
                                }
                            } else if (reserveInfo.getFloor().contains(FloorLevel.FLOOR.getVal()) && currentFloor.contains(FloorLevel.BASEMENT.getVal())) {//上樓
                                direction2 = TurnDirection.UPSTAIRS.getVal();
                            } else if (reserveInfo.getFloor().contains(FloorLevel.BASEMENT.getVal()) && currentFloor.contains(FloorLevel.FLOOR.getVal())) {//下樓
                                direction2 = TurnDirection.DOWNSTAIRS.getVal();
                            } else if (reserveInfo.getFloor().contains(FloorLevel.BASEMENT.getVal()) && currentFloor.contains(FloorLevel.BASEMENT.getVal())) {
                                int getFloor = ToolUtils.parseInteger(reserveInfo.getFloor().substring(1, 2));
                                int currFloor = ToolUtils.parseInteger(currentFloor.substring(1, 2));
                                if (getFloor < currFloor) {//地下較上層上樓
                                    direction2 = TurnDirection.UPSTAIRS.getVal();
                                } else {
                                    direction2 = TurnDirection.DOWNSTAIRS.getVal();
                                }
                            }
                            // The target becomes the nearest node with a T token of the form
                            // 0_x_direction matching direction2, tokens 0 and C_ skipped; nearer
                            // means fewer path nodes from the car.
                            if (!direction2.equals("") && locationsByFloorAndNumber.containsKey(currentFloor)) {
                                int lastCount = 0;
                                String[] t;
                                for (Map.Entry<Integer, ParkingSpot> entry : locationsByFloorAndNumber.get(currentFloor).entrySet()) {
                                    ParkingSpot spot = entry.getValue();
                                    t = spot.getT();
                                    if (t != null && t.length > 0) {
                                        GraphData graph = new GraphData(allSentinels, carList);
                                        ShortestPathFinder finder = new ShortestPathFinder(graph);
                                        finder.computeFrom(beaconsById.get(enterCount));
                                        for (String p : t) {
                                            if (!p.equals("0") && ! p.contains("C_")) {
                                                String[] num = p.split("_");
                                                if (num != null && num.length > 2 && num[0].equals("0") && direction2.equals(num[2])) {
                                                    LinkedList<ParkingSpot> path = finder.getPath(spot);
                                                    if (path != null && path.size() >= 0) {
                                                        if (lastCount == 0 || path.size() < lastCount) {
                                                            lastCount = path.size();
                                                            changeCount = spot.getSeq_id();//目的格
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (destinationNode != null) {
                        // Chosen destination on this floor: it is the target and the bay's sensor
                        // id is shown.
                        String floor = destinationNode.getFloor();
                        if (floor.equals(currentFloor)) {//同層
                            direction2 = "";
                            currentNode = destinationNode;
                            changeCount = currentNode.getSeq_id();

                            floorReached = true;
                            // The chosen bay's id goes with the route, so the map keeps its
                            // recommendation until the bay is reached or the choice is dropped.
                            displayText = currentArea != null ? currentArea.getSensorID() : "";
                        } else {//不同的層
                            floorReached = true;
                            displayText = currentArea != null ? currentArea.getSensorID() : "";
                            if (floor.contains(FloorLevel.FLOOR.getVal()) && currentFloor.contains(FloorLevel.FLOOR.getVal())) {
                                int getFloor = ToolUtils.parseInteger(floor.substring(0, 1));
                                int currFloor = ToolUtils.parseInteger(currentFloor.substring(0, 1));
                                if (getFloor > currFloor) {//上樓
                                    direction2 = TurnDirection.UPSTAIRS.getVal();
                                } else {//下樓
                                    direction2 = TurnDirection.DOWNSTAIRS.getVal();
                                }
                            } else if (floor.contains(FloorLevel.FLOOR.getVal()) && currentFloor.contains(FloorLevel.BASEMENT.getVal())) {//上樓
                                direction2 = TurnDirection.UPSTAIRS.getVal();
                            } else if (floor.contains(FloorLevel.BASEMENT.getVal()) && currentFloor.contains(FloorLevel.FLOOR.getVal())) {//下樓
                                direction2 = TurnDirection.DOWNSTAIRS.getVal();
                            } else if (floor.contains(FloorLevel.BASEMENT.getVal()) && currentFloor.contains(FloorLevel.BASEMENT.getVal())) {
                                int getFloor = ToolUtils.parseInteger(floor.substring(1, 2));
                                int currFloor = ToolUtils.parseInteger(currentFloor.substring(1, 2));
                                if (getFloor < currFloor) {//地下較上層上樓
                                    direction2 = TurnDirection.UPSTAIRS.getVal();
                                } else {
                                    direction2 = TurnDirection.DOWNSTAIRS.getVal();
                                }
                            }
                            if (!direction2.equals("") && locationsByFloorAndNumber.containsKey(currentFloor)) {
                                int lastCount = 0;
                                String[] t;
                                for (Map.Entry<Integer, ParkingSpot> entry : locationsByFloorAndNumber.get(currentFloor).entrySet()) {
                                    ParkingSpot spot = entry.getValue();
                                    t = spot.getT();
                                    if (t != null && t.length > 0) {
                                        GraphData graph = new GraphData(allSentinels, carList);
                                        ShortestPathFinder finder = new ShortestPathFinder(graph);
                                        finder.computeFrom(beaconsById.get(enterCount));
                                        for (String p : t) {
                                            if (!p.equals("0") && ! p.contains("C_")) {
                                                String[] num = p.split("_");
                                                if (num != null && num.length > 2 && num[0].equals("0") && direction2.equals(num[2])) {
                                                    LinkedList<ParkingSpot> path = finder.getPath(spot);
                                                    if (path != null && path.size() >= 0) {
                                                        if (lastCount == 0 || path.size() < lastCount) {
                                                            lastCount = path.size();
                                                            changeCount = spot.getSeq_id();//目的格
                                                            logger.writeLogFile(LogLevel.I.getVal(), "一般最短點  destNode ;" + changeCount);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A path is drawn after a move with a target set, or when a selection forced it.
                if ((changeCount != 0 && enterCount != 0 && lastSeqId != enterCount) || hasSelection) {
                    hasSelection = false;
                    GraphData graph = new GraphData(allSentinels, carList);
                    ShortestPathFinder finder = new ShortestPathFinder(graph);
                    finder.computeFrom(beaconsById.get(enterCount));

                    // A target missing from the current floor's nodes draws nothing.
                    if (!beaconsById.containsKey(changeCount)) return;
                    String path = "";
                    floatParams.clear();
                    rawBytes.clear();
                    floorReached = true;

                    // The car is at the target node.
                    if (changeCount == enterCount) {
                        // Between floors a segment from the node to the exit point of its first
                        // usable T token is drawn; parts 4 and 5 of that token are the end point.
                        if (direction2.equals(TurnDirection.UPSTAIRS.getVal()) || direction2.equals(TurnDirection.DOWNSTAIRS.getVal())) {
                            ParkingSpot temp = null;
                            if (currentFloor.equals(currentNode.getFloor())) {
                                temp = currentNode;
                            } else {
                                temp = beaconsById.get(changeCount);
                            }
                            String[] t = temp.getT();
                            if (t != null && t.length > 0) {
                                for (String p : t) {
                                    if (!p.equals("0") && ! p.contains("C_")) {
                                        String[] num = p.split("_");
                                        if (num != null && num.length > 4) {
                                            floatParams.add(temp.getX());
                                            floatParams.add(temp.getY());
                                            floatParams.add(Float.valueOf(num[3]));
                                            floatParams.add(Float.valueOf(num[4]));
                                            rawBytes.add((byte) 0);
                                            rawBytes.add((byte) 1);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Target on this floor and the car not relocating: arrival handling.
                        if (currentNode != null && currentNode.getFloor().equals(currentFloor) && !hasGarage) {
                            // Chosen-bay arrival: side of the bay from the previous node,
                            // announcement, and the target is dropped. A reservation with the
                            // locker down or held back also takes this branch.
                            if (reserveInfo == null || dataReady || parkingManager.getIsLockerDown()) {
                                if (destinationNode != null) {
                                    if (beaconsById.containsKey(lastSeqId)) {
                                        lockedLocation = beaconsById.get(lastSeqId);
                                    }
                                    if (lockedLocation != null) {
                                        boolean isEqual = false;
                                        for (int p : lockedLocation.getNext_N()) {
                                            if (destinationNode.getSeq_id() == p) {
                                                isEqual = true;
                                                break;
                                            }
                                        }
                                        if (!isEqual) {
                                            lockedLocation = null;
                                        }
                                    }
                                    // lockedLocation counts only when it leads directly to the
                                    // destination; otherwise no side is given.
                                    updateDirectionForBeacon(lockedLocation);
                                    SpeechManager.getInstance().speakResource(R.string.valbevel_arrived);

                                    // The bay name is spoken after the arrival message.
                                    if (!arrivedText.equals("")) {
                                        String text = ToolUtils.formatDigitsWithSpaces(arrivedText);
                                        SpeechManager.getInstance().speakText(text);
                                    }
                                    destinationNode = null;
                                    currentArea = null;
                                    changeCount = 0;
                                    floorReached = true;
                                    displayText = "";
                                }
                            } else {
                                // Reserved-bay arrival: the previous node counts when it leads to
                                // the target sentinel; otherwise the other sentinel gives the
                                // side.
                                if (beaconsById.containsKey(lastSeqId)) {
                                    lockedLocation = beaconsById.get(lastSeqId);
                                }
                                if (lockedLocation != null) {
                                    boolean isEqual = false;
                                    for (int p : lockedLocation.getNext_N()) {
                                        if (currentNode.getSeq_id() == p) {
                                            isEqual = true;
                                            break;
                                        }
                                    }
                                    if (!isEqual) {
                                        lockedLocation = null;
                                    }
                                }
                                // With no usable previous node, or both sentinels the same, the
                                // side comes from updateDirectionForBeacon; otherwise from the two
                                // sentinels.
                                if (lockedLocation == null || reserveInfo.getSentinel_1().equals(reserveInfo.getSentinel_2())) {

                                    updateDirectionForBeacon(lockedLocation);
                                } else {
                                    updateDirectionFromSpace();
                                }
                            }
                        } else {
                            // Target on another floor: speak up or down and clear the text.
                            if (direction2.equals(TurnDirection.UPSTAIRS.getVal())) {
                                SpeechManager.getInstance().speakResource(R.string.valbevel_up);
                            } else if (direction2.equals(TurnDirection.DOWNSTAIRS.getVal())) {
                                SpeechManager.getInstance().speakResource(R.string.valbevel_down);
                            }
                            floorReached = true;
                            displayText = "";
                        }
                        path += enterCount;
                    } else {
                        // no path is drawn when a sentinel of the reserved space on this floor is the entry node
                        if (reserveInfo == null || !reserveInfo.getFloor().equals(currentFloor)
                                || (!beaconsByName.containsKey(reserveInfo.getSentinel_1()) || beaconsByName.get(reserveInfo.getSentinel_1()).getSeq_id() != enterCount)
                                && (!beaconsByName.containsKey(reserveInfo.getSentinel_2()) || beaconsByName.get(reserveInfo.getSentinel_2()).getSeq_id() != enterCount)) {
                            // Walks the shortest path from the car, building the polyline in
                            // floatParams and rawBytes.
                            LinkedList<ParkingSpot> pathList = finder.getPath(beaconsById.get(changeCount));
                            if (pathList != null) {
                                float x = -1, y = -1;
                                for (int i = 0; i < pathList.size(); i++) {
                                    ParkingSpot node = pathList.get(i);
                                    // The first node opens the polyline with code 0; later nodes
                                    // add a point with code 1 when it differs from the last one.
                                    if (pathList.size() > 0 && x < 0 || y < 0) {
                                        x = node.getX();
                                        y = node.getY();
                                        floatParams.add(x);
                                        floatParams.add(y);
                                        if (rawBytes.size() == 0) {
                                            rawBytes.add((byte) 0);
                                        } else {
                                            rawBytes.add((byte) 1);
                                        }
                                    } else {
                                        x = node.getX();
                                        y = node.getY();
                                        if (floatParams.size() >= 2) {
                                            if (x != floatParams.get(floatParams.size() - 2) || y != floatParams.get(floatParams.size() - 1)) {
                                                floatParams.add(x);
                                                floatParams.add(y);
                                                rawBytes.add((byte) 1);
                                            }
                                        }
                                    }
                                    // At the target: between floors the token's exit point is
                                    // appended after the node.
                                    if (node.getSeq_id() == changeCount) {
                                        path += node.getSeq_id();
                                        if (direction2.equals(TurnDirection.UPSTAIRS.getVal()) || direction2.equals(TurnDirection.DOWNSTAIRS.getVal())) {
                                            String[] t = node.getT();
                                            if (t != null && t.length > 0) {
                                                for (String p : t) {
                                                    if (!p.equals("0")) {
                                                        String[] num = p.split("_");
                                                        if (num != null && ! p.contains("C_") && num.length > 4) {
                                                            if (x != node.getX() || y != node.getY()) {
                                                                floatParams.add(node.getX());
                                                                floatParams.add(node.getY());
                                                                if (rawBytes.size() == 0) {
                                                                    rawBytes.add((byte) 0);
                                                                } else {
                                                                    rawBytes.add((byte) 1);
                                                                }
                                                            }
                                                            floatParams.add(Float.valueOf(num[3]));
                                                            floatParams.add(Float.valueOf(num[4]));
                                                            rawBytes.add((byte) 1);
                                                            break;
                                                        } else {
                                                            if (num == null || !p.contains("C_")) {
                                                                if (floatParams.size() > 1) {
                                                                    if (floatParams.get(floatParams.size() - 2) != node.getX()) {
                                                                        floatParams.add(node.getX());
                                                                        floatParams.add(node.getY());
                                                                        rawBytes.add((byte) 1);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (floatParams.size() > 0) {
                                            if (x != node.getX() || y != node.getY()) {
                                                floatParams.add(node.getX());
                                                floatParams.add(node.getY());
                                                rawBytes.add((byte) 1);
                                            }
                                        }
                                    } else {
                                        // Intermediate node: C_ tokens add geometry when the node
                                        // that many steps ahead has the given seq id.
                                        path += node.getSeq_id() + "->";
                                        String[] t = node.getT();
                                        if (t != null && t.length > 0) {
                                            for (String p : t) {
                                                if (!p.equals("0") && ! p.contains("C_")) {
                                                    String[] num = p.split("_");
                                                    int nowNum = ToolUtils.parseInteger(num[0]);
                                                    if (num != null && num.length > 2 && pathList.size() > i + nowNum && pathList.get(i + nowNum).getSeq_id() == ToolUtils.parseInteger(num[1])) {
                                                        if (num[2].equals(TurnDirection.LEFT.getVal())) {
                                                            pathList.get(i + nowNum).getSeq_id();
                                                            TurnDirection.LEFT.getVal();
                                                        } else if (num[2].equals(TurnDirection.RIGHT.getVal())) {
                                                            pathList.get(i + nowNum).getSeq_id();
                                                            TurnDirection.RIGHT.getVal();
                                                        }
                                                    }
                                                } else if (! p.equals("0") && p.contains("C_")) {
                                                    // C_<offset>_<seq id>, followed by segment tokens
                                                    String[] num = p.split("_");
                                                    // Example: C_1_12_L_0_0_40_80 applies when the next
                                                    // path node is 12 and adds (40, 80); an L segment
                                                    // takes its end from its third and fourth values, an
                                                    // A segment adds its start when new and four more
                                                    // values with code 3.
                                                    int nowNum = ToolUtils.parseInteger(num[1]);
                                                    if (num != null && num.length > 2 && pathList.size() > i + nowNum && pathList.get(i + nowNum).getSeq_id() == ToolUtils.parseInteger(num[2])) {
                                                        for (int n = 3; n < num.length; n++) {
                                                            if (num[n].equals("L") && num.length > 4 + n) {
                                                                floatParams.add(Float.valueOf(num[n + 3]));
                                                                floatParams.add(Float.valueOf(num[n + 4]));
                                                                rawBytes.add((byte) 1);
                                                                n += 4;
                                                                continue;
                                                            }
                                                            if (num[n].equals("A") && num.length > 6 + n) {
                                                                float firstX = Float.valueOf(num[n + 1]);
                                                                float firstY = Float.valueOf(num[n + 2]);
                                                                if (floatParams.size() >= 2) {
                                                                    if (firstX != floatParams.get(floatParams.size() - 2) || firstY != floatParams.get(floatParams.size() - 1)) {
                                                                        floatParams.add(firstX);
                                                                        floatParams.add(firstY);
                                                                        rawBytes.add((byte) 1);
                                                                    }
                                                                }

                                                                floatParams.add(Float.valueOf(num[n + 3]));
                                                                floatParams.add(Float.valueOf(num[n + 4]));
                                                                floatParams.add(Float.valueOf(num[n + 5]));
                                                                floatParams.add(Float.valueOf(num[n + 6]));
                                                                rawBytes.add((byte) 3);
                                                                n += 6;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Voice: the current beacon's T tokens offset_seq_direction speak
                                // when the path node at that offset has that seq id; up or down is
                                // preferred while a floor change is pending.
                                boolean isSpeaker = false;
                                String[] t = currentBeacon.getT();
                                if (t != null && t.length > 0) {
                                    if (!direction2.equals("")) {
                                        for (String p : t) {
                                            if (p.contains(direction2) && !p.equals("0") && ! p.contains("C_")) {
                                                String[] num = p.split("_");
                                                int nowNum = ToolUtils.parseInteger(num[0]);
                                                if (num != null && num.length > 2 && nowNum >= 0
                                                        && pathList.size() > nowNum && (pathList.get(nowNum).getSeq_id() == ToolUtils.parseInteger(num[1]))) {
                                                    if (num[2].equals(TurnDirection.UPSTAIRS.getVal()) && direction2.equals(TurnDirection.UPSTAIRS.getVal())) {
                                                        SpeechManager.getInstance().speakResource(R.string.valbevel_up);
                                                        isSpeaker = true;
                                                    } else if (num[2].equals(TurnDirection.DOWNSTAIRS.getVal()) && direction2.equals(TurnDirection.DOWNSTAIRS.getVal())) {
                                                        SpeechManager.getInstance().speakResource(R.string.valbevel_down);
                                                        isSpeaker = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Otherwise each matching token speaks left, right, straight,
                                    // straight-right, or up or down when it agrees with
                                    // direction2.
                                    if (!isSpeaker) {
                                        for (String p : t) {
                                            if (!p.equals("0") && !p.contains("C_")) {
                                                String[] num = p.split("_");
                                                int nowNum = ToolUtils.parseInteger(num[0]);
                                                if (num != null && num.length > 2
                                                        && pathList.size() > nowNum
                                                        && pathList.get(nowNum).getSeq_id() == ToolUtils.parseInteger(num[1])) {
                                                    if (num[2].equals(TurnDirection.LEFT.getVal())) {
                                                        SpeechManager.getInstance().speakResource(R.string.valbevel_left);
                                                    } else if (num[2].equals(TurnDirection.RIGHT.getVal())) {
                                                        SpeechManager.getInstance().speakResource(R.string.valbevel_right);
                                                    } else if (num[2].equals(TurnDirection.STRAIGHT.getVal())) {
                                                        SpeechManager.getInstance().speakResource(R.string.valbevel_straight);
                                                    } else if (num[2].equals(TurnDirection.STRAIGHT_RIGHT.getVal())) {
                                                        SpeechManager.getInstance().speakResource(R.string.valbevel_straight_right);
                                                    } else if (num[2].equals(TurnDirection.UPSTAIRS.getVal()) && direction2.equals(TurnDirection.UPSTAIRS.getVal())) {
                                                        SpeechManager.getInstance().speakResource(R.string.valbevel_up);
                                                    } else if (num[2].equals(TurnDirection.DOWNSTAIRS.getVal()) && direction2.equals(TurnDirection.DOWNSTAIRS.getVal())) {
                                                        SpeechManager.getInstance().speakResource(R.string.valbevel_down);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    logger.info("BluetoothService", "----path:----:" + path);

                }
            }catch(Exception e){
                if(!lastErrorTrace.equals(e.getStackTrace()[0].toString())){
                    String message="";
                    for(int i=0;i<e.getStackTrace().length;i++){
                        if(i==0){
                            lastErrorTrace = e.getStackTrace()[i].toString();
                        }
                        message += e.getStackTrace()[i].toString() + "\r\n";
                    }
                    logger.info("BluetoothService", e.getMessage() + "\r\n" + message);
                    logger.writeLogFile(LogLevel.E.getVal(), e.getMessage() + "\r\n" + message);
                }
            }
        }
    }

    int[] counters = new int[24];

    private String lastScanBeacon = "";

    private ServiceListener findCarListener;

    private String nowBeacon = "";

    private String pendingFloorName = "";

    private String maxSignalBeacon = "";

    private boolean findCarEnabled = false;

    private boolean beaconFixed = false;

    public static final Object LOCK = new Object();

    /**
     * Car search after tracking: ranks lane and outside beacons by summed signal over a sliding
     * window, fixes a first beacon and floor, and every 3 s moves the walker to the settled beacon
     * or closes navigation when the search leaves the floor.
     */
    private void processScan(String add, int rssi) {
        try {
            // Window close after more than 1 s: the lead factor and the quiet flag follow the
            // callback count.
            int diffSecond = (int) (Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis()) / 1000;
            if (diffSecond > 1) {
                calendar = Calendar.getInstance();
                // 18 callbacks or more: factor 1.4 + 0.0014 per callback, 20 giving 1.428; fewer:
                // 1.2 and the window is cut to 15.
                if (callbackCount2 >= 18) {
                    scaleFactor = callbackCount2 * 0.0014 + 1.4;
                } else {
                    scaleFactor = 1.2;
                    while (floorEvents.size() > 15 && !firstRun) {
                        floorEvents.poll();
                    }
                }
                logger.info("BluetoothService", "----------callBackCount----------" + callbackCount2 + firstLeave + " , ----allBleScanList.size():" + allScanList.size());
                firstLeave = callbackCount2 < 18;
                callbackCount2 = 1;
            } else {
                callbackCount2++;
            }
            // After the first fix the window holds at most five readings per device seen in the
            // last ranking.
            while (!firstRun && floorEvents.size() > callbackElements * 5) {
                floorEvents.poll();
            }
            // A repeat of the previous beacon is skipped unless it is outside, the search has not
            // fixed, or the window is quiet.
            if (!lastScanBeacon.equals(add) || add.contains(bleNamePrefix) || firstRun || firstLeave) {
                // Outside beacons weigh five readings each.
                if (add.contains(bleNamePrefix)) {
                    int rssi3 = rssi + 100;
                    floorEvents.offer(new SignalReading(add, rssi3));
                    floorEvents.offer(new SignalReading(add, rssi3));
                    floorEvents.offer(new SignalReading(add, rssi3));
                    floorEvents.offer(new SignalReading(add, rssi3));
                    floorEvents.offer(new SignalReading(add, rssi3));
                } else {
                    floorEvents.offer(new SignalReading(add, rssi + 100));
                }
            }

            // sum the queued signal strengths per device
            for (SignalReading entry : floorEvents) {
                // Sum the signal per device over the window.
                if (!floorCountMap.containsKey(entry.getDeviceId()))
                    floorCountMap.put(entry.getDeviceId(), 0);
                floorCountMap.put(entry.getDeviceId(), floorCountMap.get(entry.getDeviceId()) + entry.getRssi());
            }

            // strongest device first
            List<Map.Entry<String, Integer>> result = new ArrayList<Map.Entry<String, Integer>>(floorCountMap.entrySet());
            Collections.sort(result, new Comparator<Map.Entry<String, Integer>>() {
                public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                    return (o2.getValue() - o1.getValue());
                }
            });


            if (result.size() > 0) {
                callbackElements = result.size();
                String[] device_id = new String[100];
                int[] rssi_ = new int[100];
                for (int i = 0; i < result.size() && 100 > i; i++) {
                    device_id[i] = result.get(i).getKey();
                    rssi_[i] = floorCountMap.get(result.get(i).getKey());
                }

                // Logs the top three when the leader changes.
                if (!maxSignalBeacon.equals(device_id[0]) || firstRun) {
                    if (result.size() == 1) {
                        logger.info("BluetoothService", (beaconsByName.containsKey(device_id[0]) ? "" + beaconsByName.get(device_id[0]).getSeq_id() : device_id[0]) + " : " +
                                rssi_[0] + " nowBeacon: " + nowBeacon + " ," + "maxSignalBeacon:" + maxSignalBeacon + " ," + "callbackElements:" + callbackElements + " ,deviceRssiQueue.size:" + floorEvents.size());
                        logger.writeLogFile(LogLevel.I.getVal(), (beaconsByName.containsKey(device_id[0]) ? "" + beaconsByName.get(device_id[0]).getSeq_id() : device_id[0]) + " : " +
                                rssi_[0] + " nowBeacon: " + nowBeacon + " ," + "maxSignalBeacon:" + maxSignalBeacon + " ," + "callbackElements:" + callbackElements + " ,deviceRssiQueue.size:" + floorEvents.size());


                    } else if (result.size() == 2) {
                        logger.info("BluetoothService", (beaconsByName.containsKey(device_id[0]) ? "" + beaconsByName.get(device_id[0]).getSeq_id() : device_id[0]) + " : " +
                                rssi_[0] + " | " + (beaconsByName.containsKey(device_id[1]) ? "" + beaconsByName.get(device_id[1]).getSeq_id() : device_id[1]) + " : " +
                                rssi_[1] + " nowBeacon: " + nowBeacon + " ," + "maxSignalBeacon:" + maxSignalBeacon + " ," + "callbackElements:" + callbackElements + " ,deviceRssiQueue.size:" + floorEvents.size());
                        logger.writeLogFile(LogLevel.I.getVal(), (beaconsByName.containsKey(device_id[0]) ? "" + beaconsByName.get(device_id[0]).getSeq_id() : device_id[0]) + " : " +
                                rssi_[0] + " | " + (beaconsByName.containsKey(device_id[1]) ? "" + beaconsByName.get(device_id[1]).getSeq_id() : device_id[1]) + " : " +
                                rssi_[1] + " nowBeacon: " + nowBeacon + " ," + "maxSignalBeacon:" + maxSignalBeacon + " ," + "callbackElements:" + callbackElements + " ,deviceRssiQueue.size:" + floorEvents.size());

                    } else if (result.size() > 2) {
                        logger.info("BluetoothService", (beaconsByName.containsKey(device_id[0]) ? "" + beaconsByName.get(device_id[0]).getSeq_id() : device_id[0]) + " : " +
                                rssi_[0] + " | " + (beaconsByName.containsKey(device_id[1]) ? "" + beaconsByName.get(device_id[1]).getSeq_id() : device_id[1]) + " : " +
                                rssi_[1] + " | " + (beaconsByName.containsKey(device_id[2]) ? "" + beaconsByName.get(device_id[2]).getSeq_id() : device_id[2]) + " : " +
                                rssi_[2] + " nowBeacon: " + nowBeacon + " ," + "maxSignalBeacon:" + maxSignalBeacon + " ," + "callbackElements:" + callbackElements + " ,deviceRssiQueue.size:" + floorEvents.size());
                        logger.writeLogFile(LogLevel.I.getVal(), (beaconsByName.containsKey(device_id[0]) ? "" + beaconsByName.get(device_id[0]).getSeq_id() : device_id[0]) + " : " +
                                rssi_[0] + " | " + (beaconsByName.containsKey(device_id[1]) ? "" + beaconsByName.get(device_id[1]).getSeq_id() : device_id[1]) + " : " +
                                rssi_[1] + " | " + (beaconsByName.containsKey(device_id[2]) ? "" + beaconsByName.get(device_id[2]).getSeq_id() : device_id[2]) + " : " +
                                rssi_[2] + " nowBeacon: " + nowBeacon + " ," + "maxSignalBeacon:" + maxSignalBeacon + " ," + "callbackElements:" + callbackElements + " ,deviceRssiQueue.size:" + floorEvents.size());

                    }
                    maxSignalBeacon = device_id[0];
                }
                // First fix: 15 readings and a leader above factor × runner-up; with one device
                // the runner-up slot is 0.
                if (firstRun && floorEvents.size() >= 15 && rssi_[0] > rssi_[1] * scaleFactor) {
                    logger.info("BluetoothService", "------------------------Start()");
                    nowBeacon = device_id[0];
                    logger.write("BluetoothService" + LogLevel.I.getVal() + " " + "plHashMap.size : " + beaconsByName.size() + " nowBeacon:" + nowBeacon);
                    logger.info("BluetoothService", "plHashMap.size : " + beaconsByName.size() + " nowBeacon:" + nowBeacon);
                    if (beaconsByName.containsKey(nowBeacon)) {
                        beaconFixed = true;
                        calendar = Calendar.getInstance();
                        lastCheckTime = Calendar.getInstance();
                        currentBeacon = beaconsByName.get(nowBeacon);
                        logger.info("BluetoothService", "currentPLObj : " + gson.toJson(currentBeacon));
                        logger.write("BluetoothService" + LogLevel.I.getVal() + " " + "currentPLObj : " + gson.toJson(currentBeacon));
                        synchronized (LOCK) {
                            currentFloor = currentBeacon.getFloor();
                            // A floor different from the stored parking record closes navigation
                            // with the find-car dialog.
                            if (floorInfo != null && !currentFloor.equals(floorInfo.getFloor())) {
                                sendCloseNavigation(mContext, true);
                            } else {
                                logger.info("BluetoothService", "first 尋車跳點:" + currentBeacon.getSeq_id() + " ," + currentBeacon.getFloor() + " ,callbackCount:" + callbackCount2 + " ,allBleScanList1.size():" + allScanList.size());
                                logger.writeLogFile(LogLevel.I.getVal(), " first 尋車跳點:" + currentBeacon.getSeq_id() + " ," + currentBeacon.getFloor() + " ,callbackCount:" + callbackCount2 + " ,allBleScanList1.size():" + allScanList.size());
                            }
                            logger.write("BluetoothService" + LogLevel.I.getVal() + " " + "currentFloor : " + currentFloor + " spaceTracking:" + floorInfo + " ,isEnableChangeFindCar :" + findCarEnabled);
                        }
                    } else if (nowBeacon.contains(bleNamePrefix)) {
                        // An outside beacon gives the floor as its name after the prefix.
                        logger.info("BluetoothService", "first 尋車跳點:" + nowBeacon + " ,callbackCount:" + callbackCount2 + " ,allBleScanList1.size():" + allScanList.size());
                        logger.writeLogFile(LogLevel.I.getVal(), " first 尋車跳點:" + nowBeacon + " ,callbackCount:" + callbackCount2 + " ,allBleScanList1.size():" + allScanList.size());
                        String tmpFloor;
                        synchronized (LOCK) {
                            tmpFloor = currentFloor = nowBeacon.replace(bleNamePrefix, "");
                        }
                        if (!tmpFloor.equals("") && floorInfo != null) {
                            if (!currentFloor.equals(floorInfo.getFloor()))
                                sendCloseNavigation(mContext, true);
                        }
                    }
                    // Without a parking record the first fix stays open, so later readings keep
                    // retrying it.
                    if (floorInfo != null)
                        firstRun = false;
                } else if (!firstRun) {
                    // A pending setNavigating(true) is answered once: onFindCarSuccess and the
                    // navigation screen.
                    synchronized (LOCK) {
                        if (findCarEnabled) {
                            findCarEnabled = false;
                            logger.info("FindMyCar", "-----mOnBLEListener:" + findCarListener);
                            ServiceListener listener = findCarListener;
                            if (listener != null) {
                                listener.onFindCarSuccess();
                            }
                            ToolUtils.startActivityNewTask(mContext, NavergationActivity.class, null);
                            logger.info("FindMyCar", "-----addActivity NavergationActivity");
                        }
                    }
                    // Every 3 s a settled beacon is acted on and then released for the next
                    // choice.
                    if ((int) (Calendar.getInstance().getTimeInMillis() - lastCheckTime.getTimeInMillis()) / 1000 >= 3) {
                        lastCheckTime = Calendar.getInstance();
                        if (beaconFixed) {
                            if (!nowBeacon.equals("")) {
                                if (!nowBeacon.equals("") && beaconsByName.containsKey(nowBeacon)) {//一般跳點
                                    // A lane beacon on the current floor moves the walker; on
                                    // another floor navigation closes with the dialog.
                                    if (beaconsByName.get(nowBeacon).getFloor().equals(currentFloor)) {
                                        currentBeacon = beaconsByName.get(nowBeacon);
                                        logger.writeLogFile(LogLevel.I.getVal(), "尋車跳點:" + currentBeacon.getSeq_id() + " ," + currentBeacon.getFloor() + " ,callbackCount:" + callbackCount2 + " ,allBleScanList1.size():" + allScanList.size());
                                        initCarSearchData();
                                    } else {
                                        if (!currentFloor.equals("")) {
                                            sendCloseNavigation(mContext, true);
                                        }
                                    }
                                } else if (!nowBeacon.equals("") && nowBeacon.contains(bleNamePrefix)) {
                                    String tmpFloor = nowBeacon.replace(bleNamePrefix, "");
                                    if (!currentFloor.equals("")) {
                                        // Outside beacon: coming from a lane beacon closes without
                                        // the dialog, from another floor with it.
                                        if (beaconsByName.containsKey(pendingFloorName)) {//一般跳點轉outside
                                            sendCloseNavigation(mContext, false);
                                        } else if (!tmpFloor.equals(currentFloor)) {//離開樓層要跟隨關地圖的
                                            sendCloseNavigation(mContext, true);
                                        }
                                    }
                                    logger.writeLogFile(LogLevel.I.getVal(), "尋車跳點: outside" + nowBeacon);
                                }
                            }
                            beaconFixed = false;
                        }
                    } else {
                        // Between checks, a leader beating the runner-up by the factor becomes
                        // nowBeacon unless a lane beacon is settled; an outside leader replaces it
                        // even then.
                        if (rssi_[0] > rssi_[1] * scaleFactor) {
                            if (!beaconFixed || device_id[0].contains(bleNamePrefix)) {
                                if (!nowBeacon.equals(device_id[0])) {
                                    // The previous beacon is kept in pendingFloorName for the
                                    // outside checks.
                                    pendingFloorName = nowBeacon;
                                    logger.writeLogFile(LogLevel.I.getVal(), "尋車 preBeacon:" + pendingFloorName + " ,nowBeacon:" + device_id[0]);
                                }
                                nowBeacon = device_id[0];
                                logger.info("BluetoothService", "尋車跳點: " + nowBeacon);
                                beaconFixed = true;
                            }
                        }
                        // When another leader clears the margin while a settled lane beacon holds,
                        // that lane beacon is dropped.
                        if (rssi_[0] > rssi_[1] * scaleFactor && !nowBeacon.equals(device_id[0])) {
                            if (!nowBeacon.contains(bleNamePrefix)) {
                                nowBeacon = "";
                            }
                        }
                    }
                    // An outside beacon is checked on every reading, not only every 3 s.
                    if (!nowBeacon.equals("") && nowBeacon.contains(bleNamePrefix)) {
                        logger.info("BluetoothService", "down");
                        String tmpFloor = nowBeacon.replace(bleNamePrefix, "");
                        if (!currentFloor.equals("")) {
                            if (beaconsByName.containsKey(pendingFloorName)) {//一般跳點轉outside
                                sendCloseNavigation(mContext, false);
                            } else if (!tmpFloor.equals(currentFloor)) {//離開樓層要跟隨關地圖的
                                sendCloseNavigation(mContext, true);
                            }
                        }
                    }
                    logger.info("BluetoothService", device_id[0] + " : " + rssi_[0] + " || " + device_id[1] + " : " + rssi_[1] + " nownode: " + nowBeacon + " scale: " + scaleFactor);
                }
            }
            // lastScanBeacon feeds the repeat filter.
            lastScanBeacon = add;
            floorCountMap.clear();
        } catch (Exception e) {
            // log each distinct failure only once
            if (!lastErrorTrace.equals(e.getStackTrace()[0].toString())) {
                String errorString = "";
                for (int i = 0; i < e.getStackTrace().length; i++) {
                    if (i == 0) {
                        lastErrorTrace = e.getStackTrace()[i].toString();
                    }
                    errorString += e.getStackTrace()[i].toString() + "\r\n";
                }
                logger.info("BluetoothService", e.getMessage() + "\r\n" + errorString);
                logger.writeLogFile(LogLevel.E.getVal(), e.getMessage() + "\r\n" + errorString);
            }
        } finally {
            // Cleared here too so an exception cannot leave sums for the next call.
            if (floorCountMap != null && floorCountMap.size() > 0) {
                floorCountMap.clear();
            }
        }
    }

    /**
     * Side of the reserved bay from the sign of a 2D cross product of the vectors from the bay
     * centre to currentNode and to the other sentinel, with both y differences negated; positive
     * is left, negative right, zero gives no side.
     */
    private void updateDirectionFromSpace() {
        float area_x = 0.0f, area_y = 0.0f;
        if (this.reserveInfo != null) {
            if (deviceSpaces.containsKey(this.reserveInfo.getDevice_id())) {
                BaySensor tmpDevice = deviceSpaces.get(this.reserveInfo.getDevice_id());
                // Bay centre as the mean of its four corners; it must be positive on both axes for
                // a side to be given.
                area_x = (tmpDevice.getPoint_x1() + tmpDevice.getPoint_x2() + tmpDevice.getPoint_x3() + tmpDevice.getPoint_x4()) / 4;
                area_y = (tmpDevice.getPoint_y1() + tmpDevice.getPoint_y2() + tmpDevice.getPoint_y3() + tmpDevice.getPoint_y4()) / 4;
            }
            this.arrivedText = this.reserveInfo.getSpace_name();
        } else {
            this.arrivedText = "";
        }
        ParkingSpot otherSentinel;
        // The other sentinel is whichever of the two currentNode is not.
        if (this.currentNode.getSensor_id().equals(this.reserveInfo.getSentinel_1())) {//2
            otherSentinel = beaconsByName.get(this.reserveInfo.getSentinel_2());
        } else { //1
            otherSentinel = beaconsByName.get(this.reserveInfo.getSentinel_1());
        }
        if (this.lockedLocation != null && otherSentinel != null && area_x > 0 && area_y > 0) {
            // Worked: centre (10, 10), currentNode (10, 0), other (20, 10): first term 0, second
            // (0 − 10) × −1 × (20 − 10) = 100, product −100, so right.
            float CageOfCattle1 = (currentNode.getX() - area_x) * ((otherSentinel.getY() - area_y) * -1);
            float CageOfCattle2 = (currentNode.getY() - area_y) * -1 * (otherSentinel.getX() - area_x);
            float crossProduct = CageOfCattle1 - CageOfCattle2;
            if (crossProduct > 0) { //left
                this.direction = TurnDirection.LEFT.getVal();
            } else if (crossProduct < 0) { //right
                this.direction = TurnDirection.RIGHT.getVal();
            } else {
                this.direction = "";
            }
        } else {
            this.direction = "";
        }
    }

    /**
     * Same cross product with the given node in place of currentNode and currentNode in place of
     * the other sentinel; the centre comes from the reserved bay or, without a reservation, from
     * the chosen bay. A null node gives no side.
     */
    private void updateDirectionForBeacon(ParkingSpot updateNode) {
        float area_x = 0.0f, area_y = 0.0f;
        if (this.reserveInfo != null) {
            if (deviceSpaces.containsKey(this.reserveInfo.getDevice_id())) {
                BaySensor tmpDevice = deviceSpaces.get(this.reserveInfo.getDevice_id());
                area_x = (tmpDevice.getPoint_x1() + tmpDevice.getPoint_x2() + tmpDevice.getPoint_x3() + tmpDevice.getPoint_x4()) / 4;
                area_y = (tmpDevice.getPoint_y1() + tmpDevice.getPoint_y2() + tmpDevice.getPoint_y3() + tmpDevice.getPoint_y4()) / 4;
            }
            this.arrivedText = this.reserveInfo.getSpace_name();
        } else {
            // For a chosen bay the spoken name is the bay's own.
            if (this.destinationNode != null && this.currentArea != null) {
                this.arrivedText = this.currentArea.getSpace_name();
                area_x = (this.currentArea.getPoint_x1() + this.currentArea.getPoint_x2() + this.currentArea.getPoint_x3() + this.currentArea.getPoint_x4()) / 4;
                area_y = (this.currentArea.getPoint_y1() + this.currentArea.getPoint_y2() + this.currentArea.getPoint_y3() + this.currentArea.getPoint_y4()) / 4;
            } else {
                this.arrivedText = "";
            }
        }
        if (updateNode != null && area_x > 0 && area_y > 0) {
            float CageOfCattle1 = (updateNode.getX() - area_x) * ((currentNode.getY() - area_y) * -1);
            float CageOfCattle2 = (updateNode.getY() - area_y) * -1 * (currentNode.getX() - area_x);
            float crossProduct = CageOfCattle1 - CageOfCattle2;
            if (crossProduct > 0) { //left
                this.direction = TurnDirection.LEFT.getVal();
            } else if (crossProduct < 0) { //right
                this.direction = TurnDirection.RIGHT.getVal();
            } else {
                this.direction = "";
            }
        } else {
            this.direction = "";
        }
    }

    /**
     * Number of edges on the shortest path between two seq ids on the current floor's graph, or -1
     * when either node is missing or getPath returns null. Each call builds a fresh graph.
     */
    public int getPathLength(int fromRecId, int toRecId) {
        GraphData graphData = new GraphData(allSentinels, carList);
        ShortestPathFinder pathFinder = new ShortestPathFinder(graphData);

        LinkedList<ParkingSpot> spaceNodes = null;
        if (beaconsById.containsKey(fromRecId) && beaconsById.containsKey(toRecId)) {
            pathFinder.computeFrom(beaconsById.get(fromRecId));
            spaceNodes = pathFinder.getPath(beaconsById.get(toRecId));
        }
        return spaceNodes != null ? spaceNodes.size() - 1 : -1;
    }

    /**
     * Map loader shared through getMapLoader and getInstance.
     */
    private static ParkingMapLoader mapLoader;

    /**
     * Scan-state flag kept for other components through setBleScanning.
     */
    private static boolean bleScanning;   //掃描狀態記錄bluetooth beacon

    /**
     * Set when the outside detector settles on a leader; the next 1 s check consumes it.
     */
    private boolean beacon_fixed = false;

    /**
     * Start of the outside detector's 1 s window.
     */
    private Calendar lastRssiUpdate = Calendar.getInstance();

    /**
     * Callbacks counted in that window.
     */
    public int callbackCount3 = 1;

    /**
     * Lead factor for the outside detector.
     */
    public double rssiRatio = 1.25;

    /**
     * True until the outside detector's first leader.
     */
    private Boolean firstOutsideDetect = true;

    /**
     * Whether the last closed window had fewer than 8 callbacks.
     */
    private boolean sendAllowed = true;

    /**
     * Outside detector's current leader.
     */
    private String outsideNowBeacon = "";

    /**
     * Time of the last 1 s check of the settled leader.
     */
    private Calendar enterTime = Calendar.getInstance();

    public int exitCount = 0;

    /**
     * Leader of the previous ranking, used to weight outside readings.
     */
    private String lastLockerId = "";

    // 累計各beacon的訊號強度，判斷目前最接近的外部beacon
    private void detectOutsideBeacon(String beaconName, int rssi) {
        // Fed by every outside and lane beacon before tracking, it ranks devices by summed signal;
        // once an outside beacon has settled by the 1 s check it starts tracking and reports a
        // space entry.
        try {
            if ((int) (Calendar.getInstance().getTimeInMillis() - this.lastRssiUpdate.getTimeInMillis()) / 1000 > 1) {
                this.sendAllowed = this.callbackCount3 < 8;
            }
            int deltaTime = (int) (Calendar.getInstance().getTimeInMillis() - this.lastRssiUpdate.getTimeInMillis()) / 1000;
            double defaultRatio = 1.0;
            if (deltaTime > 1) {
                this.lastRssiUpdate = Calendar.getInstance();
                int callbackCount = this.callbackCount3;
                // 8 callbacks or more: factor 1.2 + 0.0014 per callback; fewer: 1.0 and the window
                // is cut to 4.
                if (callbackCount >= 8) {
                    this.rssiRatio = callbackCount * 0.0014 + 1.2;
                } else {
                    this.rssiRatio = 1.0;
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
                this.callbackCount3 = 1;
            } else {
                ++this.callbackCount3;
            }
            while (pendingItems.size() > 30) {
                pendingItems.poll();
            }
            // An outside reading is scaled by 1.5 × the leader's count ÷ its own count when both
            // are in the window: 4 of its own and 2 of the leader give 0.75, so -60 counts 30.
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
                double ratio = sameBeaconCount > 0 && lastBeaconCount > 0
                        ? 1.5 * (1.0 / sameBeaconCount * lastBeaconCount) : defaultRatio;
                pendingItems.offer(new SignalReading(beaconName, (int) ((rssi + 100) * ratio)));
            } else {
                pendingItems.offer(new SignalReading(beaconName, rssi + 100));
            }
            // Sum per device; the first reading seeds the sum.
            for (SignalReading e : pendingItems) {
                if (!rssiSums.containsKey(e.getDeviceId())) {
                    rssiSums.put(e.getDeviceId(), e.getRssi());
                    continue;
                }
                rssiSums.put(e.getDeviceId(), rssiSums.get(e.getDeviceId()) + e.getRssi());
            }
            List<Map.Entry<String, Integer>> sortedEntries = new ArrayList<>(rssiSums.entrySet());
            Collections.sort(sortedEntries, new Comparator<Map.Entry<String, Integer>>() {

                @Override
                public int compare(Map.Entry<String, Integer> entry, Map.Entry<String, Integer> entry1) {
                    return entry1.getValue() - entry.getValue();
                }
            });
            if (sortedEntries.size() > 0) {
                // Up to 32 devices are ranked; the runner-up slot stays 0 when one device is
                // present.
                String[] namesBy = new String[32];
                int[] rssiSum = new int[32];
                for (int i = 0; i < sortedEntries.size() && 32 > i; i++) {
                    namesBy[i] = sortedEntries.get(i).getKey();
                    rssiSum[i] = rssiSums.get(sortedEntries.get(i).getKey());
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
                // First leader: needs two readings and a lead over factor × runner-up.
                if (this.firstOutsideDetect && !namesBy[0].equals("") && rssiSum[0] > rssiSum[1] * this.rssiRatio && pendingItems.size() >= 2) {
                    this.outsideNowBeacon = "" + namesBy[0];
                    this.lastRssiUpdate = Calendar.getInstance();
                    this.enterTime = Calendar.getInstance();
                    this.firstOutsideDetect = false;
                } else if ((int) (Calendar.getInstance().getTimeInMillis() - this.enterTime.getTimeInMillis()) / 1000 >= 1) {
                    // Each second: a settled outside leader before tracking starts tracking and
                    // reports the space entry, then the leader is released.
                    this.enterTime = Calendar.getInstance();
                    if (beacon_fixed && !this.outsideNowBeacon.equals("") && this.outsideNowBeacon.contains(bleNamePrefix)
                            && !parkingManager.getTrackingInsert()) {
                        this.trackingInsert = true;
                        this.logger.writeLogFile(LogLevel.I.getVal(), "Outside TrackingInsert:" + this.outsideNowBeacon);
                        this.startTracking(false);
                        ToolUtils.handleSpaceEnter(mContext, true);
                    }
                    beacon_fixed = false;
                    this.exitCount = 0;
                } else if (sortedEntries.size() == 1 || rssiSum[0] > rssiSum[1] * this.rssiRatio && !beacon_fixed) {
                    // Between checks the leader settles when it is the only device, or when it
                    // clears the factor and nothing is settled.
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

    /**
     * Broadcasts the walk-sensor register action; stopWalkSensor sends the matching unregister.
     */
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
     * Closes the navigation screen: the car search and route state are reset and
     * CHANGE_TO_MENU_TAG is broadcast with the dialog flag.
     */
    public void sendCloseNavigation(final Context mContext, boolean isShowFindCarDialog) {

        resetCarSearch();
        initNavigationData();


        // Once the car is in its bay the loaded lot data is let go; isBleTaskFinished turns false,
        // which stops scans from being queued until a reload.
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

    public static ParkingMapLoader getMapLoader() {
        return BluetoothService.mapLoader;
    }

    /**
     * Same flag as setNavigating: the next car-search fix opens the navigation screen.
     */
    public void setInTrackingInsert(boolean inTrackingInsert) {
        findCarEnabled = inTrackingInsert;
    }

    /**
     * Overrides the countdown that starts tracking by itself.
     */
    public void setConfigVersion(int ver) {
        configVersion = ver;
    }

    /**
     * The same listener receives car-search results, scan toggles and position changes.
     */
    public void setStatusListener(ServiceListener listener) {
        findCarListener = listener;
        serviceListener = listener;
    }

    /**
     * True while the last tracking-insert request is still running; the status is also logged.
     */
    public boolean isTrackingInsertRunning() {
        String msg = "";
        if (lastEnterTask != null) {
            msg = " finish: " + lastEnterTask.getStatus().equals(AsyncTask.Status.FINISHED);
        } else {
            msg = " " + lastEnterTask;
        }
        msg += " mpd.getTrackingInsert(): " + parkingManager.getTrackingInsert();
        logger.write(LogLevel.I.getVal() + " isCallAPITrackingInsert:" + msg);
        return lastEnterTask != null && !lastEnterTask.getStatus().equals(AsyncTask.Status.FINISHED);
    }

    /**
     * 追沙初始化
     */
    private class InitDataTask extends AsyncTask<Object, Object, ApiResponse> {
        /**
         * Lane being turned into edges.
         */
        private ParkingSpot currentSensor;

        // automatically done on background thread.
        @Override
        protected ApiResponse doInBackground(Object... args) {
            // Runs on AppConfig.executor; onPostExecute starts scanning even if loading failed
            // part way.
            ApiResponse ir = loadInitData(args);
            return ir;
        }

        // can use UI thread here.
        @Override
        protected void onPostExecute(ApiResponse vo) {
            onInitFinished(vo);
        }

        /**
         * Loads the lot: garage and reservation from stored JSON, gates into bayMap, lane nodes
         * into the per-floor maps and, before tracking, edges, bays and the stored scan logs.
         */
        protected ApiResponse loadInitData(Object... args) {
            try {
                configVersion = AppConfig
                        .getCheckBleScanTrackingInsertTime();
                // After leaving a bay the reservation is dropped instead of reloaded.
                if (!parkingManager.getLeaveSpace()) {
                    if (!"".equals(parkingManager.getEnterGarageData())) {
                        lotInfo = gson.fromJson(parkingManager.getEnterGarageData(), GarageInfo.class);
                    }
                    syncReserveInfo();

                } else {
                    if (reserveInfo != null) {
                        reserveInfo = null;
                    }
                }
                // The first record per gate id is kept.
                if (!parkingManager.getEnterGarageGateData().equals("")) {
                    bayMap.clear();
                    parkingManager.getEnterGarageGateData();
                    ArrayList<BayRecord> nRecords = gson
                            .fromJson(parkingManager.getEnterGarageGateData(), new TypeToken<ArrayList<BayRecord>>() {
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
                for (ParkingSpot lane : laneList) {
                    // A lane is added to its floor's list each time, while the name and seq id
                    // maps keep the first lane for a key.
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
                // Edges are built only before tracking: each lane's Next_N gives one edge per next
                // seq id, all with weight 1 and the id Edge_ plus the lane index.
                if (!parkingManager.getTrackingInsert()) {
                    for (int i = 0; i < laneList.size(); i++) {
                        currentSensor = laneList.get(i);
                        for (int j = 0; j < currentSensor.getNext_N().length; j++) {
                            addEdge("Edge_" + i, currentSensor.getFloor(), currentSensor.getSeq_id(),
                                    currentSensor.getNext_N()[j], 1);
                        }
                    }
                    loadSensorData();
                    if (bleScanner == null) {
                        bleScanner = new PDataStore(mContext);
                    }
                    // Stored P readings are regrouped into navJsonQueueB and deviceScanData, and
                    // the stored node log becomes nQueue.
                    bleScanner.getAllGrouped(navJsonQueueB, deviceScanData);
                    if (bleConnector == null) {
                        bleConnector = new NDataDao(mContext);
                    }
                    nQueue = bleConnector.getQueue();
                    logger.info("BluetoothService", "_nQueue size:" + nQueue.size() + "_pQueue size:" + navJsonQueueB.size() + "_pHashMap size:" + deviceScanData.size());

                    // A reservation with a bay name starts bay polling.
                    if (reserveInfo != null) {
                        if (reserveInfo.getSpace_name() != null && !reserveInfo.getSpace_name().equals("")) {
                            if (!parkingManager.getTrackingInsert()) {
                                logger.writeLogFile(LogLevel.I.getVal(), "InitDataAsyncTask !mpd.getTrackingInsert() runOSS");
                                startOssTimer();
                            }
                        }
                    }
                } else {
                    // After tracking, bay polling runs for a stored parking record of type P.
                    if (reserveInfo != null) {
                        String spaceTracking = parkingManager.getSpaceTracking();
                        if (!spaceTracking.equals("")) {
                            floorInfo = gson.fromJson(spaceTracking, CarRecord.class);
                            if (floorInfo.getParking_type().equals(ModeCode.P.getVal())) {
                                logger.writeLogFile(LogLevel.I.getVal(), " InitDataAsyncTask spaceTracking runOSS");
                                startOssTimer();
                            }
                        }
                    }
                }
                // trackingInsert is taken last so onBLEScan sees the loaded state.
                if (null != parkingManager) {
                    trackingInsert = parkingManager.getTrackingInsert();
                }

            } catch (Exception e) {
                logger.writeLogFile(LogLevel.E.getVal(), e.getMessage());
            }

            // Returns null in every case; onInitFinished does not read it.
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
     * Asks the server for space tracking of the stored member and record after the tracking insert
     * succeeded; success enables the car search, other failures retry through mHandler.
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
            // Ids are read under garageLeaveLock; without both, the task cancels itself and
            // returns.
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
                    // cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, so
                    // no retry is scheduled.
                    cancel(false);
                    return null;
                }
            }
            logger.writeLogFile(LogLevel.I.getVal(), "SpaceTrackingAsyncTask start");
            logger.info("BluetoothService", "SpaceTrackingAsyncTask start");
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
            // Success while the car is still in the lot sets the finish flag that handleDevice
            // needs for the car search.
            if (response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {    // response success
                synchronized (garageLeaveLock) {
                    if (parkingManager.getCarPositionState() != NSEnum.OutLot.getVal()) {
                        parkingManager.setTrackingInsertFinish(true);
                    }
                }
                logger.info("BluetoothService",
                        "SpaceTrackingAsyncTask finish getTrackingInsertFinish:" + parkingManager
                                .getTrackingInsertFinish() + " ,vo:" + gson.toJson(response));
                logger.writeLogFile(LogLevel.I.getVal(), "SpaceTrackingAsyncTask finish getTrackingInsertFinish:" + parkingManager
                        .getTrackingInsertFinish() + " ,vo:" + gson.toJson(response));
            } else { //错误的状态
                // Error 102026 ends the attempts; any other failure retries after the retry delay
                // as message 14.
                if (response.getStatus().equals(ResultStatus.FAIL.getVal()) && response
                        .getResponse() != null && response.getResponse()
                        .equals(ErrorCode._102026.getCode())) {    //追沙記錄不存在
                } else {    //延遲重試追沙
                    logger.info("BluetoothService", "SpaceTrackingAsyncTask Delayed Retry");
                    logger.writeLogFile(LogLevel.E.getVal(), "SpaceTrackingAsyncTask Delayed Retry");
                    BluetoothService.this.mHandler.sendEmptyMessageDelayed(14,
                            AppConfig.getRetryPostTime().intValue());
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Listener receiving scan toggles, position changes and reservation changes.
     */
    private ServiceListener serviceListener;

    /**
     * Default adapter; the timer restarts a silent scan only while it is enabled.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Guards the locker check in DataCheckTimerTask.
     */
    public static final Object bleSyncLock = new Object();

    /**
     * Last bay-status request; only one runs at a time.
     */
    private BleFirstTask reserveStatusTask;

    private int lastEnterSeqId = 0;

    /**
     * Tick task run every AppConfig.getSecondTime(): calls handleLockerDown for an open locker,
     * counts down to the automatic tracking start, and restarts a silent scanner.
     */
    private class DataCheckTimerTask extends TimerTask {
        public DataCheckTimerTask() {
        }

        @Override
        public void run() {
            logCounter++;

            try {
                // Only while the car is InLot.
                if (parkingManager.getCarPositionState() == NSEnum.InLot.getVal()) {
                    // Locker open, popup not on top, locker not down and not held back:
                    // handleLockerDown is called with false.
                    if (parkingManager.getLockerOpen() && !ToolUtils.isTopActivity(mContext, PopUpActivity.TAG) && !parkingManager.getIsLockerDown()) {
                        synchronized (bleSyncLock) {
                            if (!dataReady) {
                                logger.writeLogFile(LogLevel.I.getVal(), "DataTimerTask lockerDown");
                                ToolUtils.handleLockerDown(mContext, false, "");
                            }
                        }
                    }

                    // Start tracking on its own once the countdown runs out
                    if (parkingManager != null && !parkingManager.getTrackingInsert()) {
                        // Countdown refilled by handleDevice; at 0 tracking starts.
                        if (--configVersion <= 0) {
                            trackingInsert = true;
                            startTracking(false);
                        }
                    }
                }
            } catch (Exception e) {
                logger.writeLogFile(LogLevel.E.getVal(), "DataTimerTask DataTimerTask Exception:" + e.getMessage());
            }

            try {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // No callback for getCheckBleScanAliveTime ticks: restart and refill.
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

    /**
     * Polls one bay's status: the reserved bay before tracking once the map is ready, the parked
     * bay after tracking. Needs the car in the lot, Wi-Fi available and no request already
     * running.
     */
    private class ReserveStatusTimerTask extends TimerTask {
        /**
         * The member id is read when the timer task is created, so each startOssTimer call picks
         * up the current id.
         */
        String memberID = parkingManager.getMemberID();

        public ReserveStatusTimerTask() {
        }

        @Override
        public void run() {
            if (parkingManager.getCarPositionState() != NSEnum.OutLot.getVal()) {
                if (NetworkStateService.isWifiAvailable()) {
                    if ((floorInfo != null && floorInfo.getParking_type().equals(ModeCode.P.getVal()))
                            || (reserveInfo != null && reserveInfo.getSpace_name() != null && !reserveInfo.getSpace_name().equals(""))) {
                        if (reserveStatusTask == null || reserveStatusTask.isCancelled() || reserveStatusTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                            if (!parkingManager.getTrackingInsert()) {
                                if (NavigationController.isReady()) {
                                    if (reserveInfo != null && (reserveStatusTask == null || reserveStatusTask.isCancelled() || reserveStatusTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                                        reserveStatusTask = new BleFirstTask(memberID, reserveInfo.getDevice_id());
                                        reserveStatusTask.executeOnExecutor(AppConfig.executor);
                                    }
                                }
                            } else {
                                if (floorInfo != null && (reserveStatusTask == null || reserveStatusTask.isCancelled() || reserveStatusTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                                    reserveStatusTask = new BleFirstTask(memberID, floorInfo.getDevice_id());
                                    reserveStatusTask.executeOnExecutor(AppConfig.executor);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the tracking insert with the values from startTracking; a success stores the record
     * and moves the car to InLot_InParkingSpace, a failure is retried.
     */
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
        /**
         * Holds isOutGate; when true a successful response changes nothing locally.
         */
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

        protected ApiResponse insertLocalTracking(Object... objects) {
            ApiResponse response;
            logger.writeLogFile(LogLevel.I.getVal(), "run LocalTrackingInsert");
            response = new ApiResponse();
            try {
                GarageClient client = new GarageClient(mContext);
                // Both timeouts use the tracking-insert timeout.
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
                    // recordID from the response becomes the stored record id.
                    Map result = gson.fromJson(gson.toJson(response.getResponse()), Map.class);
                    parkingManager.setRecordId(result.get("recordID").toString());
                    logger.writeLogFile(LogLevel.I.getVal(), "TrackingInsertFinish");
                    parkingManager.setTrackingInsert(true);
                    parkingManager.setCarPositionState(NSEnum.InLot_InParkingSpace.getVal());
                    if (serviceListener != null) {
                        serviceListener.onCarPositionChange(parkingManager.getCarPositionState());
                    }
                    // Space tracking starts and the stored scan logs are wiped because the report
                    // has been accepted.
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

    /**
     * Restarts scanning through the listener: off, 500 ms, on; bleScanReady then makes the next
     * callback a fresh baseline.
     */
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
            // The pause happens under bleScanLock, which close() and the first P scan also take.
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
            bleScanReady = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Queries one bay's status and acts on it in doInBackground, so the listener calls and stored
     * changes happen on the executor thread.
     */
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

        protected ApiResponse queryOneSpaceStatus(Object... objects) {
            ApiResponse response = new ApiResponse();
            try {
                GarageClient client = new GarageClient(mContext);
                response = client.getOneSpaceStatus(memberID, deviceId);

                if (response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                    HashMap map = gson.fromJson(gson.toJson(response.getResponse()), HashMap.class);
                    boolean hasBayStatus = map.containsKey("BayStatus");
                    // After tracking, the parked bay reading OPEN means the car has left: store
                    // it, return to the menu after a delay, stop polling and report the position.
                    if (parkingManager.getTrackingInsertFinish() && hasBayStatus && map.get("BayStatus").toString().equals(ParkingSpaceStatus.OPEN.getVal() + "")) {
                        logger.writeLogFile(LogLevel.I.getVal(), "mpd.setLeaveSpace(true): " + response.getResponse());
                        parkingManager.setLeaveSpace(true);
                        parkingManager.setCarPositionState(NSEnum.InLot_OutParkingSpace.getVal());
                        ToolUtils.pushLog(mContext, ToolUtils.getDeviceInfo() + "【memberID:" + parkingManager.getMemberID() + "】【" + NSEnum.InLot_InParkingSpace.getVal() + "to" + NSEnum.InLot_OutParkingSpace.getVal() + "】");
                        BluetoothService.this.mHandler.sendEmptyMessageDelayed(11, AppConfig.getSpaceSearchBackMenuTime().intValue());
                        logger.writeLogFile(LogLevel.I.getVal(), " LocalOneSpaceStatus mpd.getTrackingInsertFinish() closeOSS");
                        stopOssTimer();
                        notifyCarPosition();
                    } else if (!parkingManager.getTrackingInsert()) {
                        // Before tracking with the locker up, a bay under repair or open again
                        // drops the reservation, calls handleLockerDown and notifies both
                        // listeners.
                        if (!parkingManager.getIsLockerDown() && hasBayStatus) {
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
                            // With the locker down, the bay being in use cancels the reservation
                            // warning alarm.
                            if (hasBayStatus && map.get("BayStatus").toString().equals(ParkingSpaceStatus.USEING.getVal() + "")) {
                                logger.writeLogFile(LogLevel.I.getVal(), "--Reserve space USEING--:" + response.getResponse());
                                ToolUtils.cancelAlarm(mContext, BroadcastAction.AppAction.ACTION_RESERVE_WARNING.getVal());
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

        /**
         * No action follows in onPostExecute.
         */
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
     * Bay-entry decision: when the delayed check runs, the number of nodes passed since it was
     * scheduled tells parking in the bay from driving past it.
     */
    private class CarTask extends AsyncTask {
        /**
         * Seq id of the last sentinel seeded.
         */
        int lastSeqId = -1;

        public CarTask(String enterSpaceId, int enterSeqId) {
            logger.info("BluetoothService", "SpaceEnterAsyncTask new");
            // Built when the check is scheduled: nodeMapping starts over and enterSpaceId claims
            // the bay.
            nodeMapping = new ArrayMap<>();
            BluetoothService.this.enterSpaceId = enterSpaceId;
            // For the reserved bay both sentinels seed the node set; otherwise the current node
            // does.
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
         * Nothing runs in the background; the decision is made in onPostExecute.
         */
        protected String filterEnterSpace(Object... objects) {
            return null;
        }

        protected void onEnterFilterFinished(String result) {
            logger.info("BluetoothService", "SpaceEnterAsyncTask onPostExecute");
            if (reserveInfo != null && reserveInfo.getDevice_id().equals(BluetoothService.this.enterSpaceId)) {
                // Reserved bay: more than 4 nodes means the car drove on; otherwise it parked,
                // with the reminder when the first reading came from this bay. Two sentinels plus
                // two nodes passed is 4, still parked.
                if (nodeMapping.size() > 4) {
                    stopEnterFilter();
                } else {
                    setIsScanP(isFirstReserveP);
                    if (isFirstReserveP) {
                        isFirstReserveP = false;
                    }
                }
                logger.info("BluetoothService", "spaceEnterFilterTimer reserve finish:" + nodeMapping.size());
                logger.writeLogFile(LogLevel.I.getVal(), "spaceEnterFilterTimer reserve finish:" + nodeMapping.size());
            } else {
                // Other bays: more than 3 nodes means driving on; the current node plus two passed
                // still counts as parked. The reminder is spoken only without a reservation.
                if (nodeMapping.size() > 3) {
                    stopEnterFilter();
                } else {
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

    /**
     * Guards allScanList.
     */
    private static final Object scanLock = new Object();

    /**
     * Guards reservationQueue.
     */
    private static final Object queueLock = new Object();

    /**
     * Callback rate that BleScanTask folds into the RSSI threshold; starts at 1.
     */
    public int scanCallbackCount = 1;

    /**
     * Drain loop for allScanList: takes the oldest scan, retunes the RSSI threshold as backlog and
     * callback rate change, and runs handleDevice, until cancelled or the service stops.
     */
    private class BleScanTask extends AsyncTask  {

        private BleDevice currentDevice;
        private String lastName = "";
        private String lastError = "";
        private boolean cancelled = false;
        private int scanSize=0;
        private int rssiFilter=0;
        private int preSizeType=1;
        private int sizeType=1;
        private int preCallbackCount=1;
        private int callbackCount=1;

        @Override
        protected Object doInBackground(Object[] objects) {
            return processScan(objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            onScanFinished((String) result);
        }

        /**
         * Any backlog from before the start is discarded.
         */
        public BleScanTask(){
            synchronized (scanLock){
                scanSize = allScanList.size();
                if(scanSize>0)
                    allScanList.clear();
            }
        }

        protected String processScan(Object... params) {
            logger.writeLogFile(LogLevel.I.getVal(),"BLEMethod1AsyncTask start Run");
            logger.info("BluetoothService", "BLEMethod1AsyncTask start Run");
            while (!cancelled && isActive()){
                // The lock is held for the whole iteration, including handleDevice; the 1 ms wait
                // on an empty list releases it, so onBLEScan can add meanwhile.
                synchronized (scanLock){
                    scanSize = allScanList.size();
                    if(scanSize>0) {
                        sizeType=(int)(scanSize*0.1);
                        callbackCount=(int)(scanCallbackCount*0.1);
                        try {
                            // The threshold is recalculated only when the backlog or the callback
                            // rate crosses a multiple of 10.
                            if(sizeType!=preSizeType || preCallbackCount!=callbackCount){
                                logger.info("BluetoothService", "sizeType:" + sizeType + " ,bleSize:" + scanSize +" ,preSizeType:"+preSizeType+" ,preCallbackCount:"+scanCallbackCount + " ,bleFilterRssi:" + rssiFilter);
                                preSizeType=sizeType;
                                preCallbackCount=callbackCount;
                                // Adapt the RSSI filter to the backlog size and the callback rate
                                if(scanSize>50){
                                    // Backlog over 50: (int)(rate × (0.1 + 0.001 × (backlog −
                                    // 50))) − 100, floored at −95 + 0.1 × (backlog − 50). Backlog
                                    // 80 and rate 100 give −87, above the floor of −92.
                                    rssiFilter= (int)(scanCallbackCount*(0.1+ 0.001*(scanSize-50)))-100;
                                    if(rssiFilter<(-95+ 0.1*(scanSize-50)))
                                        rssiFilter=(int)(-95+ 0.1*(scanSize-50));
                                    rssiThreshold = rssiFilter;
                                }else{
                                    // Small backlog: rate ÷ 10 − 100, so a rate of 50 gives −95.
                                    rssiThreshold = (int)(scanCallbackCount*0.1)-100;
                                }
                            }
                            // Oldest scan first.
                            currentDevice = allScanList.get(0);
                            allScanList.remove(0);
                            if (currentDevice != null) {
                                handleDevice(currentDevice.getDevice(), currentDevice.getRssi());
                            }
                        }catch (Exception e){
                            if (!lastError.equals(e.getStackTrace()[0].toString())){
                                String msg = "";
                                for(StackTraceElement traceLine : e.getStackTrace()){
                                    if(e.getStackTrace()[0]==traceLine)
                                        lastError=traceLine.toString();
                                    msg = msg + traceLine.toString() + "\r\n";
                                }
                                logger.info("BluetoothService", e.getMessage() + "\r\n" + msg);
                                logger.writeLogFile(LogLevel.E.getVal(),"BLEMethod1AsyncTask Exception:" + e.getMessage() + "\r\n" + msg);
                            }
                        }
                    }else{
                        try {
                            scanLock.wait(1);
                        }catch (InterruptedException e) {
                            logger.info("BluetoothService","InterruptedException:"+e.getMessage());
                            logger.writeLogFile(LogLevel.E.getVal(),"BLEMethod1AsyncTask InterruptedException: "+e.getMessage());
                        }
                    }
                }
            }
            // Leftovers are dropped on exit.
            synchronized (scanLock){
                scanSize = allScanList.size();
                if(scanSize>0)
                    allScanList.clear();
            }
            logger.writeLogFile(LogLevel.I.getVal(),"---BLEMethod1AsyncTask finish---");
            logger.error("BluetoothService", "---BLEMethod1AsyncTask finish---");
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancelled = true;
        }

        protected void onScanFinished(String result) {
        }
    }

    /**
     * Drain loop for reservationQueue: outside beacons go to the outside detector, P sensors to
     * onScanResult, and lane beacons to the outside detector and, indoors, the floor vote.
     */
    private class BleMethod2Task extends AsyncTask   {

        private BleDevice currentDevice;
        private String lastError = "";
        private boolean cancelled = false;
        private int queueSize=0;
        private String deviceName1="";

        @Override
        protected Object doInBackground(Object[] objects) {
            return processQueue(objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            onQueueFinished((String) result);
        }

        public BleMethod2Task(){
            synchronized (queueLock){
                queueSize = reservationQueue.size();
                if(queueSize>0)
                    reservationQueue.clear();
            }
        }

        protected String processQueue(Object... params) {
            while (!cancelled && isActive()) {
                synchronized (queueLock){
                    queueSize = reservationQueue.size();
                    if(queueSize>0){
                        try {
                            currentDevice = reservationQueue.get(0);
                            reservationQueue.remove(0);
                            if(currentDevice!=null){
                                deviceName1 = currentDevice.getDevice().getName().trim();
                                //Outside BLE
                                if(deviceName1.contains(bleNamePrefix)){
                                    detectOutsideBeacon(deviceName1,currentDevice.getRssi());
                                }else{
                                    //P sensor
                                    if(deviceName1.endsWith("_P")) {
                                        logger.writeLogFile(LogLevel.I.getVal(),"執行 P:" + deviceName1 + " ,rssi:" + currentDevice.getRssi());
                                        // The _P suffix is stripped to get the bay sensor id.
                                        deviceName1 = deviceName1.replace("_P", "");
                                        // An unknown sensor is logged with the lot's bay total.
                                        if (deviceSpaces.containsKey(deviceName1))
                                            onScanResult(deviceName1, currentDevice.getRssi(), enterCount);
                                        else {
                                            logger.info("BluetoothService", "psdHashMap.size():" + deviceSpaces.size() + " ,space_total:" + lotInfo.getSpace_total() + " ,bleName: " + deviceName1);//error msg
                                            logger.writeLogFile(LogLevel.I.getVal(), "psdHashMap.size():" + deviceSpaces.size() + " ,space_total:" + lotInfo.getSpace_total() + " ,bleName: " + deviceName1);//error msg
                                        }
                                    }
                                    else{
                                        detectOutsideBeacon(deviceName1,currentDevice.getRssi());
                                        if(parkingManager.getCarParkType()== DoorType.IN_DOOR.getVal())
                                            onSignalReceived(deviceName1,currentDevice.getRssi());
                                    }
                                }
                            }
                        }catch (Exception e){
                            if (!lastError.equals(e.getStackTrace()[0].toString())){
                                String msg = "";
                                for(StackTraceElement traceLine : e.getStackTrace()){
                                    if(e.getStackTrace()[0]==traceLine)
                                        lastError=traceLine.toString();
                                    msg = msg + traceLine.toString() + "\r\n";
                                }
                                logger.info("BluetoothService", e.getMessage() + "\r\n" + msg);
                                logger.writeLogFile(LogLevel.E.getVal(),"BLEMethod2AsyncTask Exception:" + e.getMessage() + "\r\n" + msg);
                            }
                        }
                    }else{
                        try {
                            // Waits 2 ms between polls of an empty queue, against 1 ms in the scan
                            // task, with queueLock released meanwhile.
                            queueLock.wait(2);
                        }catch (InterruptedException e) {
                            logger.info("BluetoothService","InterruptedException:"+e.getMessage());
                            logger.writeLogFile(LogLevel.E.getVal(),"BLEMethod2AsyncTask InterruptedException: "+e.getMessage());
                        }
                    }
                }
            }

            synchronized (queueLock){
                queueSize = reservationQueue.size();
                if(queueSize>0)
                    reservationQueue.clear();
            }
            logger.writeLogFile(LogLevel.I.getVal(),"---BLEMethod2AsyncTask finish---");
            logger.error("BluetoothService", "---BLEMethod2AsyncTask finish---");
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancelled = true;
        }

        protected void onQueueFinished(String result) {
        }

    }

    /**
     * Tick timer started by initState.
     */
    private Timer dataTimer;
    /**
     * Bay-status timer; at most one exists because startOssTimer stops the previous.
     */
    private Timer ossTimer;

    /**
     * what = 2 retries the tracking insert with the values sendInsertMessage put in the bundle,
     * what = 11 goes back to the menu once the parked bay is free again, what = 14 retries the
     * space tracking.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    Bundle bundle = msg.getData();
                    // lastEnterTask is replaced, so startTracking and isTrackingInsertRunning see
                    // the retry.
                    lastEnterTask = new BleSecondTask(bundle.getString("memberID"), bundle.getString("nData"), bundle.getString("pData"),
                            bundle.getString("pedometer_datetime"), bundle.getString("magnetometer_datetime"), bundle.getString("isTerminated"),
                            bundle.getString("reserved_id"), bundle.getString("reserved_device"), bundle.getString("locker_ip"),
                            bundle.getString("locker_off"), bundle.getString("enter_datetime"), bundle.getString("exit_datetime"),
                            bundle.getBoolean("isOutGate"), bundle.getString("garage_id"));
                    lastEnterTask.executeOnExecutor(AppConfig.executor);
                    break;
                case 11:
                    sendCloseNavigation(mContext, false);
                    break;
                case 14:
                    startDetectionTask();
                    break;
            }
        }
    };

    /**
     * Creates the shared collections, starts the data timer and loads the lot data; scanning
     * starts when that load has finished.
     */
    private void initState() {
        // Fresh collections replace any left by a previous instance.
        devicesByFloor = new HashMap<>();
        locationsByFloor = new HashMap<>();
        beaconsByName = new HashMap<>();
        locationsByFloorAndNumber = new HashMap<>();
        allSentinels = new ArrayList<>();
        beaconsById = new HashMap<>();
        deviceSpaces = new HashMap<>();
        bayMap = new HashMap<>();
        carIndexMap = new HashMap<>();
        floorCountMap = new HashMap<>();
        deviceScanData = new HashMap<>();
        navJsonQueueB = new LinkedList<>();
        allScanList = new ArrayList<>();
        reservationQueue = new ArrayList<>();
        carPositionMap = new HashMap<>();
        nQueue = new LinkedList<>();
        floorEvents = new LinkedList<>();
        queuedItems = new LinkedList<>();
        pendingItems = new LinkedList<>();
        floorRssiSums = new HashMap<>();
        rssiSums = new HashMap<>();
        floatParams = new ArrayList<>();
        rawBytes = new ArrayList<>();
        pathPoints = new ArrayList<>();
        nodeMapping = new ArrayMap<>();
        // The first tick runs at once.
        dataTimer = new Timer();
        dataTimer.schedule(new DataCheckTimerTask(), 0, AppConfig.getSecondTime());
        initDataTask = new InitDataTask();
        initDataTask.executeOnExecutor(AppConfig.executor);
    }

    private void stopDataTimer() {
        if (dataTimer != null) {
            dataTimer.cancel();
            dataTimer = null;
        }
    }

    /**
     * Polls the status of the reserved (or parked) bay every one.space.update.time.
     */
    private void startOssTimer() {
        // Stopping first keeps a single bay-status timer.
        stopOssTimer();
        ossTimer = new Timer();
        ossTimer.schedule(new ReserveStatusTimerTask(), 0, AppConfig.getOneSpaceUpdateTime());
    }

    private void stopOssTimer() {
        if (ossTimer != null) {
            ossTimer.cancel();
            ossTimer = null;
        }
    }

    /**
     * Reloads the bays: deviceSpaces by sensor id and devicesByFloor by floor.
     */
    private void loadSensorData() {
        // Built into new maps and swapped in at the end, so readers see either the old or the new
        // table.
        HashMap<String, BaySensor> spaces = new HashMap<>();
        HashMap<String, ArrayList<BaySensor>> byFloor = new HashMap<>();
        for (BaySensor sensor : new ParkingSpaceDetailDao(mContext).getAll()) {
            // Sensor ids are trimmed; a repeated id keeps the last bay read.
            spaces.put(sensor.getSensorID().trim(), sensor);
            if (!byFloor.containsKey(sensor.getFloor())) {
                byFloor.put(sensor.getFloor(), new ArrayList<BaySensor>());
            }
            byFloor.get(sensor.getFloor()).add(sensor);
        }
        deviceSpaces = spaces;
        devicesByFloor = byFloor;
    }

    /**
     * Starts the tasks that take the scans queued by onBLEScan: handleDevice (node tracking, car
     * search) and, outside a tracking insert, the floor vote, the P-sensor filter and the outside
     * beacons.
     */
    public void startScanning() {
        // Marks the next callback as a baseline, then starts whichever drain tasks are not
        // running.
        bleScanReady = true;
        if (null == bleScanTask || bleScanTask.isCancelled() || bleScanTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            bleScanTask = new BleScanTask();
            bleScanTask.executeOnExecutor(AppConfig.executor);
        }
        startScan2();
    }

    /**
     * Starts a BLE car search: the floor is found again from the next scans.
     */
    public void startCarSearch() {
        // Resets the car-search state under LOCK; a dropped lot load is started again, and
        // scanning begins when it finishes.
        synchronized (LOCK) {
            resetCarSearch();
            currentFloor = "";
            firstRun = true;
            lastScanBeacon = "";
            maxSignalBeacon = "";
            pendingFloorName = "";
            floorEvents.clear();
        }
        if (initDataTask == null) {
            initDataTask = new InitDataTask();
            initDataTask.executeOnExecutor(AppConfig.executor);
        } else {
            startScanning();
        }
    }

    /**
     * Stops following the car; no screen opens until setNavigating(true) asks for it again.
     */
    public void resetCarSearch() {
        synchronized (LOCK) {
            findCarEnabled = false;
            nowBeacon = "";
            beaconFixed = false;
        }
    }

    /**
     * true: the next car-search fix opens the navigation screen and reports onFindCarSuccess.
     */
    public void setNavigating(boolean navigating) {
        findCarEnabled = navigating;
    }

    /**
     * Car search: shows the walker at the current beacon.
     */
    public void initCarSearchData() {
        // Copies currentBeacon once, since the tracker may replace it meanwhile.
        ParkingSpot beacon = currentBeacon;
        if (navigationListener != null && beacon != null) {
            navigationListener.highlightRoute(new com.valbevel.androidsvg.SVG.Length(beacon.getX()), new com.valbevel.androidsvg.SVG.Length(beacon.getY()));
        }
    }

    /**
     * The map is ready: draws the route from the current beacon at once.
     */
    public void requestStart() {
        synchronized (lock) {
            if (currentBeacon != null) {
                // hasSelection forces a path even without a move; floorReached forces the push.
                hasSelection = true;
                updateRoute();
            }
            floorReached = true;
            pushDisplayState();
        }
    }

    /**
     * Floor fixed by the floor vote or the car search, empty before a fix.
     */
    public String getCurrentFloor() {
        return currentFloor;
    }

    public ParkingSpot getCurrentLocation() {
        return currentBeacon;
    }

    /**
     * Routes to the given sentinel of the chosen bay; null, null drops the chosen route.
     */
    public void selectLocation(ParkingSpot location, BaySensor area) {
        synchronized (lock) {
            // changeCount 0 makes updateRoute choose the target again.
            changeCount = 0;
            if (location == null) {
                // null asks updateRoute to drop the chosen target and redraw.
                clearRequested = true;
            } else {
                destinationNode = location;
                currentArea = area;
                hasSelection = true;
            }
            updateRoute();
            pushDisplayState();
        }
    }

    public ParkingSpot getSelectedLocation() {
        return destinationNode;
    }

    /**
     * Ends the BLE car search and reports the stored car position state.
     */
    public void notifyCarPosition() {
        findCarEnabled = false;
        if (findCarListener != null) {
            findCarListener.onCarPositionChange(parkingManager.getCarPositionState());
        }
    }

    /**
     * The stay is over: clears the stored parking fields, the scan logs and the lot data, which the
     * next navigation start loads again.
     */
    public void clearParkingData() {
        // Stored parking fields go first, then polling and the entry timer.
        parkingManager.clearParkingSpaceData();
        stopOssTimer();
        cancelSpaceEnterTimer();
        // Under bleScanLock like close(): load cancelled, stored logs wiped and collections
        // emptied.
        synchronized (bleScanLock) {
            if (null != initDataTask) {
                initDataTask.cancel(true);
                initDataTask = null;
            }
            if (bleConnector != null) {
                bleConnector.clearAll();
            }
            if (bleScanner != null) {
                bleScanner.deleteAll();
            }
            reserveInfo = null;
            floorInfo = null;
            clearCaches();
        }
    }

    /**
     * Drops the route state of the navigation screen that is closing.
     */
    private void initNavigationData() {
        // Held under lock so a tracker reading cannot push a half-cleared route.
        synchronized (lock) {
            destinationNode = null;
            currentArea = null;
            currentNode = null;
            lockedLocation = null;
            changeCount = 0;
            direction2 = "";
            displayText = "";
            floatParams.clear();
            rawBytes.clear();
        }
    }

    private void stopNavigation() {
        synchronized (bleScanLock) {
            if (isNavigating) {
                isNavigating = false;
                stopWalkSensor();
            }
        }
        cancelSpaceEnterTimer();
    }

    /**
     * The reservation is gone: closes the locker prompt.
     */
    private void handleLockerDown() {
        ToolUtils.handleLockerDown(mContext, true, "");
    }

    /**
     * The map loader whose download NavigationController joins; while it is null the controller
     * runs its own.
     */
    public static ParkingMapLoader getInstance() {
        return getMapLoader();
    }

    /**
     * The AppAction broadcasts registered in onCreate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // An action AppAction.get does not map returns after logging.
        AppAction action = AppAction.get(intent.getAction());
        logger.writeLogFile(LogLevel.I.getVal(), "onReceive:" + intent.getAction());
        if (action == null) {
            return;
        }
        switch (action) {
            case NAVERGATION_START:
                // the lot data dropped by sendCloseNavigation or clearParkingData is loaded again
                if (initDataTask == null) {
                    initDataTask = new InitDataTask();
                    initDataTask.executeOnExecutor(AppConfig.executor);
                } else {
                    // the reservation startIndoorNavigation has just stored, its bay polled as InitDataTask does
                    syncReserveInfo();
                    if (reserveInfo != null && !parkingManager.getTrackingInsert()) {
                        startOssTimer();
                    }
                }
                break;
            case DELAY_SHOW_LOCKER:
            case NETWORK_FAIL_DELAY_SHOW_LOCKER:
                // LockerController holds the locker prompt back with setTrackingFlag(true)
                int delay = parkingManager.getCarParkType() == DoorType.IN_DOOR.getVal() ? AppConfig.getLockerDelayOpenTime() : AppConfig.getLockerOutdoorDelayOpenTime();
                // dataReady is cleared after the indoor or outdoor locker delay.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setTrackingFlag(false);
                    }
                }, delay);
                break;
            case LOCKER_DOWN_SUCCESS:
                // with the locker down no route is drawn
                synchronized (lock) {
                    floorReached = true;
                    pushDisplayState();
                }
                break;
            case LOCKER_DOWN_FAIL:
                // A failed locker-down clears the stored flag, which lets DataCheckTimerTask call
                // handleLockerDown again.
                parkingManager.setIsLockerDown(false);
                break;
            case SPCAE_ENTER_BTN_DISABLE:
                if (navigationListener != null) {
                    navigationListener.onNavigationStop();
                }
                break;
            case SPACE_TRACKING:
                // A stored P-type parking record starts bay polling.
                if (!"".equals(parkingManager.getSpaceTracking())) {
                    floorInfo = gson.fromJson(parkingManager.getSpaceTracking(), CarRecord.class);
                    if (floorInfo.getParking_type().equals(ModeCode.P.getVal())) {
                        startOssTimer();
                    }
                }
                break;
            case ACTION_RESERVE_RELEASE:
                synchronized (lock) {
                    // Drops the reserved route and redraws.
                    clearRequested = true;
                    updateRoute();
                    pushDisplayState();
                }
                break;
            case ACTION_RESERVE_WARNING:
                ToolUtils.openReserveWarning();
                break;
            default:
                break;
        }
    }

    /**
     * Returned from onBind; clients call getService for this instance.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * Callbacks from the service to the app screens.
     */
    public interface ServiceListener {
        void onBLEScanChange(Boolean scanState);
        void onFindCarSuccess();
        void onCarPositionChange(int carport);
        void onReserveChanged();
    }

    /**
     * Callbacks that drive the parking map screen.
     */
    public interface NavigationListener {
        /**
         * The third argument receives displayText, the chosen bay's id or empty.
         */
        void onPathUpdate(float x, float y, String floor, float errorRangeWidth, float errorRangeHeight, byte[] pathPointsArray, ArrayList<Float> xFromStart, ArrayList<Float> yFromStart);
        void onRouteUpdate(com.valbevel.androidsvg.SVG.Length x, com.valbevel.androidsvg.SVG.Length y);
        void highlightRoute(com.valbevel.androidsvg.SVG.Length x, com.valbevel.androidsvg.SVG.Length y);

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
