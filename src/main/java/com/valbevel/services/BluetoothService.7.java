package com.valbevel.services;

import android.app.Service;
import android.content.Context;
import android.os.Binder;

import com.google.gson.Gson;
import com.valbevel.broadcast.BroadcastReceiver;
import com.valbevel.module.activity.parking.NavergationActivity;
import com.valbevel.module.fragment.parking.model.Edge;
import com.valbevel.module.fragment.parking.model.GraphData;
import com.valbevel.module.fragment.parking.model.ShortestPathFinder;
import com.valbevel.module.fragment.parking.model.SignalReading;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.model.BaySensor;
import com.valbevel.utils.model.BleDevice;
import com.valbevel.utils.model.CarRecord;
import com.valbevel.utils.model.ParkingSpot;
import com.valbevel.utils.model.ReserveInfo;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.TurnDirection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TimerTask;

public class BluetoothService extends Service implements BroadcastReceiver.OnReceiveListener {

    private static Context mContext;

    private FileLogger logger = new FileLogger();
    private static Queue<SignalReading> floorEvents;
    private static HashMap<String, Integer> floorCountMap;
    private Gson gson = new Gson();

    private static ArrayList<BleDevice> allScanList;
    private Calendar calendar = Calendar.getInstance();
    public int callbackCount2 = 1;
    /**
     * This threshold only applies until the first 2-second window replaces it.
     */
    public double scaleFactor = 1.25;
    private boolean firstRun = true;
    private boolean firstLeave = true;
    private int callbackElements = 0;
    private static List<Edge> carList = new ArrayList<>();
    int[] counters = new int[24];


    private String lastErrorTrace = "";
    private String lastScanBeacon = "";
    private Calendar lastCheckTime;


    private ServiceListener findCarListener;

    public interface ServiceListener {
        void onFindCarSuccess();

        void onBLEScanChange(Boolean findCarDeviceID);

        void onReserveChanged();

        void onCarPositionChange(int position);
    }


    /**
     * Clients bound in the same process get this service instance and call it directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    public interface NavigationListener {
        void onFloorChanged();

        void onSpaceUpdate(String spaceName, Map<String, Integer> holder, String floor,
                           float width, float height, float xpos, float ypos);

        void onRouteUpdate(com.valbevel.androidsvg.e.o xpos, com.valbevel.androidsvg.e.o ypos);

        void highlightRoute(com.valbevel.androidsvg.e.o xpos, com.valbevel.androidsvg.e.o ypos);

        void onNodeReached(ParkingSpot currentNode);

        void onAlreadyParked();

        void onPathUpdate(float width, float height, String floor, float xpos, float ypos,
                          byte[] dist, ArrayList<Float> prex, ArrayList<Float> prey);

        void onNavigationStop();

        void onNavigationStart();

        void onTrackingStop();

        void onDeviceFound();
    }

    private String nowBeacon = "";
    private String pendingFloorName = "";
    private String maxSignalBeacon = "";

    private static ParkingSpot currentBeacon;
    private ReserveInfo reserveInfo;
    private ParkingSpot currentNode;
    private ParkingSpot destinationNode;
    private BaySensor currentArea;
    private String currentFloor = "";
    private ParkingSpot lockedLocation;
    private CarRecord floorInfo = null;
    private String arrivedText = "";
    private String direction = "";

    /**
     * When a name containing this prefix is not in beaconsByName, the rest of the name is taken as
     * a floor.
     */
    public static String bleNamePrefix = "OutsideBLE_";
    private static HashMap<String, ParkingSpot> beaconsByName;
    private static HashMap<Integer, ParkingSpot> beaconsById;
    private static HashMap<String, BaySensor> deviceSpaces;
    private static ArrayList<ParkingSpot> allSentinels;
    private boolean findCarEnabled = false;

    private boolean beaconFixed = false;


    /**
     * LOCK is shared by all instances. In the scan handler it guards currentFloor and
     * findCarEnabled.
     */
    public static final Object LOCK = new Object();

    /**
     * This handles one scan result. It queues the reading, ranks devices by summed signal over the
     * queue, fixes the first beacon once, then picks beacon changes and commits them periodically.
     * Exceptions are logged and swallowed.
     */
    private void processScan(String add, int rssi) {
        try {
            // The cast applies to the millisecond difference before dividing, so seconds are
            // truncated. The window resets only after at least 2000 ms; 1999 ms gives 1.
            int diffSecond = (int) (Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis()) / 1000;
            if (diffSecond > 1) {
                calendar = Calendar.getInstance();
                if (callbackCount2 >= 18) {
                    // Busy windows raise the dominance threshold with the callback rate: 18
                    // callbacks give 18 * 0.0014 + 1.4 = 1.4252, and 50 give 1.47. Quiet windows
                    // use 1.2 and, after the first fix, trim the queue to 15 readings.
                    scaleFactor = callbackCount2 * 0.0014 + 1.4;
                } else {
                    scaleFactor = 1.2;
                    while (floorEvents.size() > 15 && !firstRun) {
                        floorEvents.poll();
                    }
                }
                logger.info("BluetoothService", "----------callBackCount----------" + callbackCount2 + firstLeave + " , ----allBleScanList.size():" + allScanList.size());
                // firstLeave is true when the last window had fewer than 18 callbacks. While it is
                // true, repeated readings from the same device are still queued.
                firstLeave = callbackCount2 < 18;
                callbackCount2 = 1;
            } else {
                callbackCount2++;
            }
            // After the first fix the queue is capped at five readings per device seen in the
            // previous call, dropping the oldest first. With 4 devices it keeps at most 20.
            while (!firstRun && floorEvents.size() > callbackElements * 5) {
                floorEvents.poll();
            }
            // A repeat from the same regular device as the last call is skipped, except during
            // first run or a quiet window. Prefixed devices are always queued.
            if (!lastScanBeacon.equals(add) || add.contains(bleNamePrefix) || firstRun || firstLeave) {
                if (add.contains(bleNamePrefix)) {
                    // The +100 offset keeps typical dBm values positive before summing, e.g. -65
                    // becomes 35. Prefixed beacons are queued five times, giving them five times
                    // the weight in the sums.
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
                if (!floorCountMap.containsKey(entry.getDeviceId()))
                    floorCountMap.put(entry.getDeviceId(), 0);
                // Sums cover the whole queue on every call, so floorCountMap must be empty on
                // entry. It is cleared at the end of the try and again in finally.
                floorCountMap.put(entry.getDeviceId(), floorCountMap.get(entry.getDeviceId()) + entry.getRssi());
            }

            // strongest device first
            List<Map.Entry<String, Integer>> result = new ArrayList<Map.Entry<String, Integer>>(floorCountMap.entrySet());
            Collections.sort(result, new Comparator<Map.Entry<String, Integer>>() {
                public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                    // This sorts by descending sum, so index 0 is the strongest device.
                    return (o2.getValue() - o1.getValue());
                }
            });


            if (result.size() > 0) {
                callbackElements = result.size();
                // Only the 100 strongest devices are copied. With a single device, device_id[1]
                // stays null and rssi_[1] stays 0, and the comparisons and log lines below read
                // those defaults.
                String[] device_id = new String[100];
                int[] rssi_ = new int[100];
                for (int i = 0; i < result.size() && 100 > i; i++) {
                    device_id[i] = result.get(i).getKey();
                    rssi_[i] = floorCountMap.get(result.get(i).getKey());
                }

                // The ranking is logged only when the leader changes, or on every call during
                // first run.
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
                // The first fix needs at least 15 queued readings and a leader whose sum beats the
                // runner-up times scaleFactor. At 1.2, a sum of 600 against 480 passes because 600
                // > 576. With only one device, rssi_[1] stays 0, so any positive sum passes.
                if (firstRun && floorEvents.size() >= 15 && rssi_[0] > rssi_[1] * scaleFactor) {
                    logger.info("BluetoothService", "------------------------Start()");
                    nowBeacon = device_id[0];
                    logger.write("BluetoothService" + LogLevel.I.getVal() + " " + "plHashMap.size : " + beaconsByName.size() + " nowBeacon:" + nowBeacon);
                    logger.info("BluetoothService", "plHashMap.size : " + beaconsByName.size() + " nowBeacon:" + nowBeacon);
                    // A known beacon fixes the floor from its own data and restarts both timers,
                    // so the 3-second tick counts from the fix.
                    if (beaconsByName.containsKey(nowBeacon)) {
                        beaconFixed = true;
                        calendar = Calendar.getInstance();
                        lastCheckTime = Calendar.getInstance();
                        currentBeacon = beaconsByName.get(nowBeacon);
                        logger.info("BluetoothService", "currentPLObj : " + gson.toJson(currentBeacon));
                        logger.write("BluetoothService" + LogLevel.I.getVal() + " " + "currentPLObj : " + gson.toJson(currentBeacon));
                        synchronized (LOCK) {
                            currentFloor = currentBeacon.getFloor();
                            if (floorInfo != null && !currentFloor.equals(floorInfo.getFloor())) {
                                sendCloseNavigation(mContext, true);
                            } else {
                                logger.info("BluetoothService", "first 尋車跳點:" + currentBeacon.getSeq_id() + " ," + currentBeacon.getFloor() + " ,callbackCount:" + callbackCount2 + " ,allBleScanList1.size():" + allScanList.size());
                                logger.writeLogFile(LogLevel.I.getVal(), " first 尋車跳點:" + currentBeacon.getSeq_id() + " ," + currentBeacon.getFloor() + " ,callbackCount:" + callbackCount2 + " ,allBleScanList1.size():" + allScanList.size());
                            }
                            logger.write("BluetoothService" + LogLevel.I.getVal() + " " + "currentFloor : " + currentFloor + " spaceTracking:" + floorInfo + " ,isEnableChangeFindCar :" + findCarEnabled);
                        }
                    } else if (nowBeacon.contains(bleNamePrefix)) {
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
                    // firstRun is cleared only once floorInfo is set. Until then the first-fix
                    // branch repeats on every qualifying call.
                    if (floorInfo != null)
                        firstRun = false;
                } else if (!firstRun) {
                    synchronized (LOCK) {
                        // The flag is cleared under LOCK before notifying, so the listener call
                        // and the NavergationActivity launch happen once per enabling.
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
                    // Candidates chosen below only take effect here, at most once every 3 seconds.
                    // The seconds are truncated the same way, so 2999 ms still counts as 2.
                    if ((int) (Calendar.getInstance().getTimeInMillis() - lastCheckTime.getTimeInMillis()) / 1000 >= 3) {
                        lastCheckTime = Calendar.getInstance();
                        if (beaconFixed) {
                            if (!nowBeacon.equals("")) {
                                if (!nowBeacon.equals("") && beaconsByName.containsKey(nowBeacon)) {//一般跳點
                                    // A regular beacon is applied only when it is on the current
                                    // floor. A beacon from another floor closes navigation
                                    // instead, unless no floor is known yet.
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
                                        if (beaconsByName.containsKey(pendingFloorName)) {//一般跳點轉outside
                                            sendCloseNavigation(mContext, false);
                                        } else if (!tmpFloor.equals(currentFloor)) {//離開樓層要跟隨關地圖的
                                            sendCloseNavigation(mContext, true);
                                        }
                                    }
                                    logger.writeLogFile(LogLevel.I.getVal(), "尋車跳點: outside" + nowBeacon);
                                }
                            }
                            // The candidate is consumed on each tick whether or not it was
                            // applied.
                            beaconFixed = false;
                        }
                    } else {
                        // A new leader becomes the candidate only when it dominates and no
                        // candidate is pending. A prefixed beacon may always replace a pending
                        // one. The previous nowBeacon is kept in pendingFloorName so the tick can
                        // tell a move from a regular beacon to a prefixed one.
                        if (rssi_[0] > rssi_[1] * scaleFactor) {
                            if (!beaconFixed || device_id[0].contains(bleNamePrefix)) {
                                if (!nowBeacon.equals(device_id[0])) {
                                    pendingFloorName = nowBeacon;
                                    logger.writeLogFile(LogLevel.I.getVal(), "尋車 preBeacon:" + pendingFloorName + " ,nowBeacon:" + device_id[0]);
                                }
                                nowBeacon = device_id[0];
                                logger.info("BluetoothService", "尋車跳點: " + nowBeacon);
                                beaconFixed = true;
                            }
                        }
                        // This is reached with a differing leader only when a regular candidate is
                        // already pending and the block above was skipped. The pending regular
                        // candidate is then dropped, so the next tick applies nothing. A prefixed
                        // one survives.
                        if (rssi_[0] > rssi_[1] * scaleFactor && !nowBeacon.equals(device_id[0])) {
                            if (!nowBeacon.contains(bleNamePrefix)) {
                                nowBeacon = "";
                            }
                        }
                    }
                    // This runs on every call after the first fix, not only on the 3-second tick.
                    // Leaving a regular beacon for a prefixed one closes navigation with false. A
                    // prefixed beacon naming another floor closes it with true.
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
            // The next call uses this to skip repeated regular readings.
            lastScanBeacon = add;
            floorCountMap.clear();
        } catch (Exception e) {
            // log each distinct failure only once
            if (!lastErrorTrace.equals(e.getStackTrace()[0].toString())) {
                // Only the top stack frame is kept as the key, so a failure from the same place is
                // logged once until a different one occurs.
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
            // This clears partial sums when an exception interrupts the try, so the next call
            // starts from empty.
            if (floorCountMap != null && floorCountMap.size() > 0) {
                floorCountMap.clear();
            }
        }
    }


    private class SpaceEnterFilterTask extends TimerTask {

        private String spaceId;
        private int enterCount;

        public SpaceEnterFilterTask(String spaceId, int enterCount) {
            logger.info("BluetoothService", "SpaceEnterTimerFilterTask new");
            this.spaceId = spaceId;
            this.enterCount = enterCount;
            // Each filter task builds a fresh CarTask and stores it in the service, replacing any
            // earlier one.
            BluetoothService.this.enterFilterTask = new CarTask(spaceId, enterCount);
        }

        @Override
        public void run() {
            logger.info("BluetoothService", "SpaceEnterTimerFilterTask run");
            // The stored task runs only if enterSpaceId still equals this task's space, so a later
            // entry to another space turns this timer into a no-op. It runs whatever task the
            // service holds now, which is the one built by the newest filter task.
            if (spaceId.equals(BluetoothService.this.enterSpaceId)) {
                BluetoothService.this.enterFilterTask.executeOnExecutor(AppConfig.executor);
            }
        }

    }

    /**
     * This sets arrivedText and a left/right hint for the reserved space, from the current
     * sentinel relative to the reservation's other sentinel. reserveInfo and currentNode must be
     * set, because the sentinel choice reads both unconditionally.
     */
    private void updateDirectionFromSpace() {
        float area_x = 0.0f, area_y = 0.0f;
        if (this.reserveInfo != null) {
            if (deviceSpaces.containsKey(this.reserveInfo.getDevice_id())) {
                BaySensor tmpDevice = deviceSpaces.get(this.reserveInfo.getDevice_id());
                // The space centre is the mean of its four corners: x values 10, 20, 20, 10 give
                // 15.
                area_x = (tmpDevice.getPoint_x1() + tmpDevice.getPoint_x2() + tmpDevice.getPoint_x3() + tmpDevice.getPoint_x4()) / 4;
                area_y = (tmpDevice.getPoint_y1() + tmpDevice.getPoint_y2() + tmpDevice.getPoint_y3() + tmpDevice.getPoint_y4()) / 4;
            }
            this.arrivedText = this.reserveInfo.getSpace_name();
        } else {
            this.arrivedText = "";
        }
        ParkingSpot otherSentinel;
        if (this.currentNode.equals(this.reserveInfo.getSentinel_1())) {//2
            otherSentinel = beaconsByName.get(this.reserveInfo.getSentinel_2());
        } else { //1
            otherSentinel = beaconsByName.get(this.reserveInfo.getSentinel_1());
        }
        // No direction is given unless lockedLocation is set, the other sentinel is known and the
        // centre is above 0 on both axes. An unknown device leaves the centre at 0 and so yields
        // "".
        if (this.lockedLocation != null && otherSentinel != null && area_x > 0 && area_y > 0) {
            // This is the 2D cross product of the vectors from the space centre to currentNode and
            // to the other sentinel, with both y offsets negated. For centre (10, 10), currentNode
            // (20, 10) and other (10, 20): 10 * -10 - 0 = -100, so RIGHT. Zero means the points
            // are collinear and gives no direction.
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
     * This is the same left/right test as updateDirectionFromSpace, but between updateNode and
     * currentNode. Without a reservation it falls back to currentArea, and only when
     * destinationNode is also set. currentNode must be non-null whenever updateNode is given and
     * the centre is positive.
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
     * This returns the number of edges on the shortest path between two beacon ids, e.g. a 3-node
     * path gives 2. It returns -1 when either id is unknown or no path list comes back. The graph
     * is rebuilt on every call.
     */
    public int getPathLength(int fromRecId, int toRecId) {
        GraphData graphData = new GraphData(allSentinels, carList);
        ShortestPathFinder pathFinder = new ShortestPathFinder(graphData);

        LinkedList<ParkingSpot> spaceNodes = null;
        if (beaconsById.containsKey(fromRecId) && beaconsById.containsKey(toRecId)) {
            pathFinder.setStartNode(beaconsById.get(fromRecId));
            spaceNodes = pathFinder.findPath(beaconsById.get(toRecId));
        }
        return spaceNodes != null ? spaceNodes.size() - 1 : -1;
    }

}
