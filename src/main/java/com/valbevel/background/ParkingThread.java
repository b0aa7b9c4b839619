/*
 * Tracks the parking-button nodes a vehicle passes on one floor and decides which parking spaces
 * those nodes cover, reporting occupancy through OccupancyListener and asking for node distances
 * through RouteListener. setFloor loads the floor's nodes and spaces and clears temporary state;
 * onNodeReached then records nodes, throttled to one per second, and checkSpace judges a space
 * against the current node, the recent node history and the brushing, turning, reverse and
 * cross-channel flags. Spaces judged not covered go on a 5 s blacklist and a 20 s route history,
 * while covered spaces go on a whitelist whose timer may start the once-per-second yellow-button
 * monitor. java.util.Timer tasks later remove these entries on the timers' own threads.
 * checkCrossChannel re-runs checkSpace on the queued route history with the cross-channel flag
 * set.
 */
package com.valbevel.background;

import android.content.Context;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.model.BaySensor;
import com.valbevel.utils.model.ParkingSpot;
import com.valbevel.utils.database.ParkingSpaceDetailDao;
import com.valbevel.utils.database.ParkingLaneStore;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.DatePattern;
import com.valbevel.utils.enums.DoorType;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用來將停車鈕狀態應用在APP 上的停車問題
 * */
public class ParkingThread{

    private FileLogger logger;
    /**
     * Runs YellowButtonTask every second; null whenever monitoring is not active, which is how
     * startYellowButtonMonitor decides whether to start a new timer.
     */
    private Timer yellowButtonTimer;
    private OccupancyListener occupancyListener;
    private RouteListener routeListener;
    private Context context;
    /**
     * Preferences store read in checkSpace for the car park type that selects the IN_DOOR or
     * OUT_DOOR path.
     */
    private PreferencesDao session;
    private Gson gson;
    // 前一個節點的時間
    private long lastNodeTime;
    private String reservedDeviceId; // 預約車位
    private boolean reserveLocked; // 當預約車位成功時鎖定
    /**
     * Last node accepted by onNodeReached, looked up in floorNodes by its key; checkSpace and the
     * whitelist and yellow-button steps work from it, so checkSpace expects a node to have been
     * reached first.
     */
    private ParkingSpot currentNode;
    // 判斷是否刷邊
    private boolean brushing;
    // 判斷是否為轉角
    private boolean turning;
    // 判斷是否為逆向
    private boolean reverse;
    // 車位物件 P
    private ArrayMap<String, BaySensor> spaces;
    // 存放停車鈕 N 的物件
    private SparseArray<ParkingSpot> floorNodes;
    // 白名單
    private List<String> whitelist;
    // 黑名單
    private List<String> blacklist;
    //N 紀錄
    private List<Integer> nodeHistory;
    // 黃色小按鈕-節點
    private List<Integer> yellowButtonIndexes;
    // P 紀錄
    private List<String> routeHistory;
    // 白名單計時器
    private List<Timer> whitelistTimers;
    // 判斷是否啟動跨車道停車
    private boolean crossChannel;

    /**
     * Only prepares empty state; setFloor must run before nodes are reached so that floorNodes and
     * spaces hold the floor's data.
     */
    public ParkingThread(Context context) {
        logger = new FileLogger();
        logger.debugEnabled = AppConfig.isDebugModel();
        lastNodeTime = 0;
        reserveLocked = false;
        // reverse is not set here and starts false as a Java field default.
        brushing = turning = crossChannel = false;
        floorNodes = new SparseArray<>();
        spaces = new ArrayMap<>();
        whitelist = new ArrayList<>();
        blacklist = new ArrayList<>();
        nodeHistory = new ArrayList<>();
        yellowButtonIndexes = new ArrayList<>();
        routeHistory = new ArrayList<>();
        whitelistTimers = new ArrayList<>();
        gson = new Gson();
        this.context = context;
        session = new PreferencesDao(context);
        logger.info("ParkingThread", "載入停車鈕規則");
        logger.writeRawLog("ParkingThread 載入停車鈕規則：");
    }

    /**設置預約車位 device id
     * */
    public void setReservedDevice(String deviceId) {
        reservedDeviceId = deviceId;
        // Only the empty string unlocks a reservation; null keeps reserveLocked as it was, and a
        // new id also leaves an existing lock in place.
        if ("".equals(deviceId)) {
            reserveLocked = false;
        }
        logger.info("ParkingThread", "加入預約車位DeviceID：" + deviceId);
        logger.writeRawLog("ParkingThread 加入預約車位DeviceID：" + deviceId);
    }

    /**設置占用監聽器
     * @param occupancyListener 監聽器
     * */
    public void setOccupancyListener(OccupancyListener occupancyListener) {
        this.occupancyListener = occupancyListener;
    }

    /**清除占用監聽器
     * */
    public void clearOccupancyListener() {
        occupancyListener = null;
    }
    /**設置移動路徑
     * @param routeListener 監聽器
     * */
    public void setRouteListener(RouteListener routeListener) {
        this.routeListener = routeListener;
    }

    /**清除移動路徑
     * */
    public void clearRouteListener() {
        routeListener = null;
    }

    /**設置樓層
     * @param floorId 樓層ID
     * */
    public void setFloor(String floorId) {
        logger.info("ParkingThread", "更換樓層：" + floorId);
        logger.writeRawLog("ParkingThread 更換樓層：" + floorId);
        // clear runs first so whitelist and yellow-button timers and the node history of the
        // previous floor are dropped before the new floor's data is loaded.
        clear();
        ParkingLaneStore parkingLaneStore = new ParkingLaneStore(context);
        floorNodes = parkingLaneStore.getByFloor(floorId);
        ParkingSpaceDetailDao parkingSpaceDetailDao = new ParkingSpaceDetailDao(context);
        spaces.clear();
        spaces = parkingSpaceDetailDao.getByFloor(floorId);
        // Reports not occupied after a floor change unless a reserved space has been locked.
        if (!reserveLocked && occupancyListener != null) {
            occupancyListener.onStateChanged(false);
        }
    }

    /**清除存放資料
     * */
    public void clear() {
        logger.info("ParkingThread", "清除所有暫存資料");
        logger.writeRawLog("ParkingThread 清除所有暫存資料");
        whitelist.clear();
        blacklist.clear();
        clearWhitelistTimers();
        nodeHistory.clear();
        clearYellowButton();
        routeHistory.clear();
        lastNodeTime = 0;
    }

    /**清除小黃鈕收取資料
     * */
    public void clearYellowButton() {
        logger.info("ParkingThread", "清除小黃鈕資料");
        logger.writeRawLog("ParkingThread 清除小黃鈕資料");
        // The index list is cleared only when a timer exists; with no timer running, recorded
        // indexes stay in the list.
        if (yellowButtonTimer != null) {
            yellowButtonTimer.cancel();
            yellowButtonTimer = null;
            yellowButtonIndexes.clear();
        }
    }

    /**加入經過的停車鈕節點
     * @param node 節點
     * */
    public void onNodeReached(int node) {
        // Millisecond value from ToolUtils, compared with lastNodeTime to throttle nodes.
        long currendTime = ToolUtils.getTodayMillis(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND.getFormat());
        logger.info("ParkingThread", "更換N：" + node + "_" + currendTime);
        logger.writeRawLog("ParkingThread 更換N：" + node + "_" + currendTime);
        // 距離上次加入節點超過一秒才加入
        if (currendTime - lastNodeTime >= 1000) {
            logger.info("ParkingThread", "加入N：" + node + "_" + currendTime);
            logger.writeRawLog("ParkingThread 加入N：" + node + "_" + currendTime);
            // Nodes inside the one-second window are dropped completely: no history entry, no
            // turning check, no distance request. Example: with lastNodeTime 10000, a node at
            // 10800 is ignored and one at 11000 is accepted. clear and close reset lastNodeTime to
            // 0 so the next node passes.
            lastNodeTime = currendTime;
            // floorNodes.get returns null for a key not loaded by setFloor, and checkTurning then
            // dereferences the result, so node keys must come from the current floor.
            currentNode = floorNodes.get(node);
            nodeHistory.add(node);
            // 判斷是否轉角
            checkTurning(currentNode);
            logger.info("ParkingThread", "是否為轉角：" + turning);
            logger.writeRawLog("ParkingThread 是否為轉角：" + turning);
            logger.info("ParkingThread", "歷史軌跡：" + gson.toJson(nodeHistory));
            logger.writeRawLog("ParkingThread 歷史軌跡：" + gson.toJson(nodeHistory));
            // A distance is requested only while a not-covered room waits in routeHistory and at
            // least two nodes are known; the newest node goes first as S_N, e.g. history [3,5,8]
            // gives onDistance(8, 5).
            if (routeHistory.size() > 0 && nodeHistory.size() > 1 && routeListener != null) {
                logger.info("ParkingThread", "1取得兩個N的距離：S_N：" + nodeHistory.get(nodeHistory.size() - 1)+ " E_N：" + nodeHistory.get(nodeHistory.size() - 2));
                logger.writeRawLog("ParkingThread1 取得兩個N的距離：S_N：" + nodeHistory.get(nodeHistory.size() - 1)+ " E_N：" + nodeHistory.get(nodeHistory.size() - 2));
                routeListener.onDistance(nodeHistory.get(nodeHistory.size() - 1), nodeHistory.get(nodeHistory.size() - 2));
            }
        } else {
            logger.info("ParkingThread", "不加入N：" + node + "_" + currendTime + "_" + lastNodeTime);
            logger.writeRawLog("ParkingThread 不加入N：" + node + "_" + currendTime + "_" + lastNodeTime);
        }
    }

    /**依兩個N的距離判斷是否啟動跨車道停車
     * @param S_N 開始的停車鈕
     * @param E_N 結尾的停車鈕
     * */
    public void checkCrossChannel(int S_N, int E_N) {
        logger.info("ParkingThread", "取得兩個N的距離：" + S_N +"," + E_N);
        logger.writeRawLog("ParkingThread 取得兩個N的距離：" + S_N +"," + E_N);
        // With reverse set, one end at or below 3 is enough; otherwise both ends must be at least
        // 3. Example: (2, 7) enables cross-channel only when reverse is set, (4, 7) only when it
        // is not, and (3, 3) in both cases.
        if (reverse) {
            if (S_N <= 3 ||E_N <= 3) {
                logger.info("ParkingThread", "開啟跨車道停車");
                logger.writeRawLog("ParkingThread 開啟跨車道停車");
                // crossChannel is set again before every call because checkSpace clears it on each
                // outcome; with the flag on, a not-covered room is not re-added to routeHistory,
                // so the loop drains the list. reverse is cleared so these re-checks take the
                // non-reverse coverage path.
                while (routeHistory.size() > 0) {
                    reverse = false;
                    crossChannel = true;
                    checkSpace(routeHistory.get(0));
                    routeHistory.remove(0);
                }
            }
        } else {
            if (S_N >= 3 && E_N >= 3) {
                logger.info("ParkingThread", "開啟跨車道停車");
                logger.writeRawLog("ParkingThread 開啟跨車道停車");
                // Same draining loop, without touching reverse, which is already false here.
                while (routeHistory.size() > 0) {
                    crossChannel = true;
                    checkSpace(routeHistory.get(0));
                    routeHistory.remove(0);
                }
            }
        }
    }

    /**設置刷邊狀態
     * */
    public void setBrushing(boolean brushing) {
        this.brushing = brushing;
    }

    /**設置逆向狀態
     * */
    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    /**判斷是否為轉角&直行
     * @param node 停車鈕物件
     * */
    private void checkTurning(ParkingSpot node) {
        // turning is reset first so a node with no matching T entry clears the previous node's
        // value; the first matching entry ends the loop, e.g. T of {"7", "a_b_L"} sets turning on
        // the second entry.
        turning = false;
        for (int i = 0; i < node.getT().length; i++) {
            String[] parts = node.getT()[i].split("_");
            if (parts.length == 1) {
                // 數值 1~4 視為轉角
                if (ToolUtils.parseInteger(parts[0]) >= 1 && ToolUtils.parseInteger(parts[0]) <= 4) {
                    turning = true;
                    return;
                }
            }
            // 方向標示 R、S、L 視為轉角
            else if (parts.length == 3 && (parts[2].equals("R") || parts[2].equals("S") || parts[2].equals("L"))) {
                turning = true;
                return;
            }
        }
    }

    /**判斷是否被停車鈕覆蓋
     * @param room 車位
     * */
    public void checkSpace(String room) {
        // Rooms found not covered are skipped for 5 s and covered ones while whitelisted, but
        // cross-channel re-checks bypass both lists so queued rooms are judged again.
        boolean blackRoom = blacklist.indexOf(room) > -1 && !crossChannel;
        boolean result = false;
        if (!blackRoom) {
            // 白名單（跨越別車道）
            boolean whiteRoom = whitelist.indexOf(room) > -1 && !crossChannel;
            if (!whiteRoom) {
                BaySensor space = spaces.get(room);
                // 判斷停車車道的口(門)種類
                DoorType doorType = DoorType.get(session.getCarParkType());
                switch (doorType) {
                    case IN_DOOR:
                        // 驗證
                        logger.info("ParkingThread", "計算涵蓋：" + space.getSpace_name());
                        logger.writeRawLog("ParkingThread 計算涵蓋：" + space.getSpace_name());
                        logger.info("ParkingThread", "是否刷邊：" + brushing + " 是否轉角：" + turning + " 是否逆向：" + reverse + " 是否啟動跨車道：" + crossChannel);
                        logger.writeRawLog("ParkingThread 是否刷邊：" + brushing + " 是否轉角：" + turning + " 是否逆向：" + reverse + " 是否啟動跨車道：" + crossChannel);
                        if (reverse) {
                            // 逆向且為轉角時直接視為涵蓋
                            if (turning) {
                                result = true;
                            } else {
                                // In reverse on a non-turning node nothing marks the space covered
                                // here; one distance request goes out per related node of the
                                // space, measured to the current node, and result stays false
                                // unless the reservation match below overrides it.
                                if (routeListener != null) {
                                    // Each comma-separated entry of related_N holds a node id in
                                    // its third underscore-separated field, the same field
                                    // isSpaceCovered compares.
                                    String[] segments = space.getRelated_N().split(",");
                                    for (int i=0; i<segments.length; i++) {
                                        String[] parts = segments[i].split("_");
                                        logger.info("ParkingThread", "2取得兩個N的距離：S_N：" + ToolUtils.parseInteger(parts[2]) + " E_N：" + currentNode.getSeq_id());
                                        logger.writeRawLog("ParkingThread2取得兩個N的距離：S_N：" + ToolUtils.parseInteger(space.getRelated_N()) + " E_N：" + currentNode.getSeq_id());
                                        routeListener.onDistance(ToolUtils.parseInteger(parts[2]), currentNode.getSeq_id());

                                    }
                                }
                            }
                        } else {
                            // First judge against the current node alone; the blocks below widen
                            // the search when brushing or turning is set.
                            result = isSpaceCovered(currentNode, space);
                            // 刷邊且非轉角：檢查最近四個N
                            if (!result && brushing && !turning) {
                                // The three blocks differ only in their flag test and together
                                // cover any case with brushing or turning set; result is false
                                // before each and the tests exclude each other, so at most one
                                // runs. Each scans up to the four newest history entries, newest
                                // first: history [3,4,5,6,7] checks 7, 6, 5, 4, and history [9]
                                // checks only 9.
                                int length = nodeHistory.size() < 4 ? nodeHistory.size() : 4;
                                for (int i = nodeHistory.size() - 1; i >= nodeHistory.size() - length; i--) {
                                    int node = nodeHistory.get(i);
                                    result = isSpaceCovered(floorNodes.get(node), space);
                                    // 涵蓋時跳出迴圈
                                    if(result) {
                                        break;
                                    }
                                }
                            }
                            // 轉角且未刷邊：檢查最近四個N
                            if (!result && !brushing && turning) {
                                int length = nodeHistory.size() < 4 ? nodeHistory.size() : 4;
                                for (int i = nodeHistory.size() - 1; i >= nodeHistory.size() - length; i--) {
                                    int node = nodeHistory.get(i);
                                    result = isSpaceCovered(floorNodes.get(node), space);
                                    // 涵蓋時跳出迴圈
                                    if(result) {
                                        break;
                                    }
                                }
                            }
                            // 刷邊且轉角：檢查最近四個N
                            if (!result && brushing && turning) {
                                int length = nodeHistory.size() < 4 ? nodeHistory.size() : 4;
                                for (int i = nodeHistory.size() - 1; i >= nodeHistory.size() - length; i--) {
                                    int node = nodeHistory.get(i);
                                    result = isSpaceCovered(floorNodes.get(node), space);
                                    // 涵蓋時跳出迴圈
                                    if(result) {
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    // Out-door parks have no coverage test, so result stays false unless the room
                    // is the reserved one.
                    case OUT_DOOR:
                        break;
                }
                // 若車位=預約車位
                boolean firstReserve = reservedDeviceId != null && reservedDeviceId.equals(room);
                if (firstReserve) {
                    reserveLocked = true;
                    reverse = false;
                    crossChannel = false;
                    result = true;
                    logger.info("ParkingThread", "啟動預約鎖定：" + reservedDeviceId + "_" + room);
                    logger.writeRawLog("ParkingThread 啟動預約鎖定：" + reservedDeviceId + "_" + room);
                }
                if (!result) {
                    // A failed cross-channel re-check only resets the flag; the room is not listed
                    // again, which lets the checkCrossChannel loop end.
                    if (crossChannel) {
                        crossChannel = false;
                    } else {
                        logger.info("ParkingThread", "加入黑名單：" + space.getSpace_name());
                        logger.writeRawLog("ParkingThread 加入黑名單：" + space.getSpace_name());
                        // The blacklist entry lasts 5 s and the routeHistory entry 20 s, each
                        // removed by its own one-shot Timer. A room blacklisted again after 5 s
                        // while still in routeHistory is added a second time, and each
                        // RouteHistoryTask removes one occurrence.
                        blacklist.add(room);
                        new Timer().schedule(new BlacklistTask(room), 5000);
                        routeHistory.add(room);
                        new Timer().schedule(new RouteHistoryTask(room), 20000);
                    }
                } else {
                    switch (doorType) {
                        case IN_DOOR:
                            // Reverse or cross-channel results skip the whitelist and start
                            // yellow-button monitoring at once, after clearing crossChannel.
                            if(!reverse && !crossChannel) {
                                logger.info("ParkingThread", "加入白名單：" + space.getSpace_name());
                                logger.writeRawLog("ParkingThread 加入白名單：" + space.getSpace_name());
                                whitelist.add(room);
                                // Whitelist timers are kept so clear and close can cancel them;
                                // the task runs after 5 s, or at once for the reserved space, from
                                // the latest history position holding the current node's seq id.
                                Timer timer = new Timer();
                                if(firstReserve) {
                                    timer.schedule(new WhitelistTask(nodeHistory.lastIndexOf(currentNode.getSeq_id()), room), 0);
                                } else {
                                    timer.schedule(new WhitelistTask(nodeHistory.lastIndexOf(currentNode.getSeq_id()), room), 5000);
                                }
                                whitelistTimers.add(timer);
                            } else {
                                crossChannel = false;
                                startYellowButtonMonitor(nodeHistory.lastIndexOf(currentNode.getSeq_id()), room);
                            }
                            break;
                        case OUT_DOOR:
                            // Out-door results carry no node position, so -1 makes
                            // startYellowButtonMonitor report occupied without starting the timer.
                            startYellowButtonMonitor(-1, room);
                            break;
                    }
                }
            }
        }
    }

    /**
     * 開始啟動小黃鈕監聽
     * @param index 節點序列
     * @param room 停車鈕id
     * */
    private void startYellowButtonMonitor(int index, String room) {
        BaySensor space = spaces.get(room);
        // Each position is recorded once; repeats are ignored. When no timer is running, occupied
        // is reported and a timer starts whose task runs at once and then every 1000 ms; otherwise
        // the position just joins the list the running task checks.
        if (index > -1) {
            if (yellowButtonIndexes.indexOf(index) < 0) {
                yellowButtonIndexes.add(index);
            }
            //若沒計時器則啟動
            if (yellowButtonTimer == null) {
                if(occupancyListener != null){
                    logger.info("ParkingThread", "啟動小黃鈕監聽");
                    logger.writeRawLog("ParkingThread 啟動小黃鈕監聽");
                    occupancyListener.onStateChanged(true);
                }
                logger.info("ParkingThread", "啟動小黃鈕計時器");
                logger.writeRawLog("ParkingThread 啟動小黃鈕計時器");
                yellowButtonTimer = new Timer();
                yellowButtonTimer.schedule(new YellowButtonTask(), 0, 1000);
            }
            logger.info("ParkingThread", "預約是否鎖定：" + reserveLocked + " 目前小黃鈕數量：" + yellowButtonIndexes.size() + "_" + gson.toJson(yellowButtonIndexes));
            logger.writeRawLog("ParkingThread 預約是否鎖定：" + reserveLocked + " 目前小黃鈕數量：" + yellowButtonIndexes.size() + "_" + gson.toJson(yellowButtonIndexes));
        } else {
            if(occupancyListener != null){
                occupancyListener.onStateChanged(true);
            }
        }
    }

    /**
     * 判斷車位是否被該停車鈕涵蓋
     * @param currendNode 當下經過的停車鈕
     * @param space 車位
     * @return true:是 false:否
     * */
    private boolean isSpaceCovered(ParkingSpot currendNode, BaySensor space) {
        // Covered means some related node of the space equals the given node's seq id, one of its
        // next nodes or one of its previous nodes; pre_N holds strings that are parsed and may be
        // null, while next_N is compared as numbers and must be non-null. Example: related_N
        // "a_b_7,c_d_9" with seq id 5 and next nodes [7] is covered at the first entry.
        String[] segments = space.getRelated_N().split(",");
        boolean result = false;
        for (int i=0; i<segments.length; i++) {
            String[] parts = segments[i].split("_");
            // 與當前節點相同
            if (currendNode.getSeq_id() == ToolUtils.parseInteger(parts[2])) {
                result = true;
            }
            // 與紀錄下的下一個停車鈕相同
            for (int j = 0; j < currendNode.getNext_N().length; j++) {
                if (currendNode.getNext_N()[j] == ToolUtils.parseInteger(parts[2])) {
                    result = true;
                    break;
                }
            }
            // 與紀錄下的上一個停車鈕相同
            if (currendNode.getPre_N() != null) {
                for (int j = 0; j < currendNode.getPre_N().length; j++) {
                    if (ToolUtils.parseInteger(currendNode.getPre_N()[j]).intValue() == ToolUtils.parseInteger(parts[2]).intValue()) {
                        result = true;
                        break;
                    }
                }
            }
            // Stops at the first related entry that passed any of the three tests.
            if (result) {
                break;
            }
        }
        logger.info("ParkingThread", "P：" + space.getSpace_name() + " P_N：" + space.getRelated_N() + " N：" + currendNode.getSeq_id() + " N_Next：" + gson.toJson(currendNode.getNext_N()) + " N_Pre：" + gson.toJson(currendNode.getPre_N()) + " 是否涵蓋：" + result);
        logger.writeRawLog("ParkingThread P：" + space.getSpace_name() + " P_N：" + space.getRelated_N() + " N：" + currendNode.getSeq_id() + " N_Next：" + gson.toJson(currendNode.getNext_N()) + " N_Pre：" + gson.toJson(currendNode.getPre_N()) + " 是否涵蓋：" + result);
        return result;
    }

    /**
     * 清除所有留在pool的白名單計時器
     */
    private void clearWhitelistTimers() {
        logger.info("ParkingThread", "清除白名單計時器");
        logger.writeRawLog("ParkingThread 清除白名單計時器");
        // Cancelling drops tasks not yet run, so rooms whitelisted before a clear or close never
        // move on to yellow-button monitoring.
        for (Timer timer : whitelistTimers) {
            timer.cancel();
        }
        whitelistTimers.clear();
    }

    /**
     * 小黃鈕監聽
     * */
    private class YellowButtonTask extends TimerTask {
        @Override
        public void run() {
            // A recorded position is retired once the history from it onward holds at least three
            // distinct nodes. Example: position 2 in [1,2,8,9,9,10] yields 8, 9, 10 and is
            // removed; position 2 in [1,2,8,8] yields only 8 and stays.
            for (int i = 0; i < yellowButtonIndexes.size(); i++) {
                logger.info("ParkingThread", "小黃鈕 紀錄的N index：" + yellowButtonIndexes.get(i) + "歷史軌跡：" + gson.toJson(nodeHistory));
                logger.writeRawLog("ParkingThread 小黃鈕 紀錄的N index：" + yellowButtonIndexes.get(i) + "歷史軌跡：" + gson.toJson(nodeHistory));
                // 統計之後經過的不重複節點
                List<Integer> distinct = new ArrayList<>();
                for (int j = yellowButtonIndexes.get(i); j < nodeHistory.size(); j++) {
                    if (distinct.indexOf(nodeHistory.get(j)) < 0) {
                        distinct.add(nodeHistory.get(j));
                    }
                }
                // 移除
                if (distinct.size() >= 3) {
                    logger.info("ParkingThread", "移除小黃鈕紀錄");
                    logger.writeRawLog("ParkingThread 移除小黃鈕紀錄");
                    yellowButtonIndexes.remove(i);
                }
            }
            // 如果小黃鈕紀錄為空結束計時器
            if (yellowButtonIndexes.size() < 1) {
                logger.info("ParkingThread", "關閉小黃鈕");
                logger.writeRawLog("ParkingThread 關閉小黃鈕");
                if (yellowButtonTimer != null) {
                    yellowButtonTimer.cancel();
                    yellowButtonTimer = null;
                }
                if(!reserveLocked){
                    if (occupancyListener != null) {
                        occupancyListener.onStateChanged(false);
                    }
                }
            }
        }
    }

    /**
     * 移除黑名單
     * */
    private class BlacklistTask extends TimerTask {
        String room;

        public BlacklistTask(String room) {
            this.room = room;
        }

        @Override
        public void run() {
            logger.info("ParkingThread", "移除黑名單紀錄：" + room);
            logger.writeRawLog("ParkingThread 移除黑名單紀錄" + room);
            // List.remove(Object) removes the first occurrence of the room, the entry checkSpace
            // added 5 s earlier.
            blacklist.remove(room);
            logger.info("ParkingThread", "目前黑名單：" + gson.toJson(blacklist));
            logger.writeRawLog("ParkingThread 目前黑名單：" + gson.toJson(blacklist));
        }
    }

    /**
     * P 移除
     * */
    private class RouteHistoryTask extends TimerTask {
        String room;

        public RouteHistoryTask(String room) {
            this.room = room;
        }

        @Override
        public void run() {
            logger.info("ParkingThread", "移除P的歷史紀錄：" + room);
            logger.writeRawLog("ParkingThread 移除P的歷史紀錄" + room);
            // Runs 20 s after the room was added; until then the room can be handed back to
            // checkSpace by checkCrossChannel.
            routeHistory.remove(room);
            logger.info("ParkingThread", "目前P的歷史紀錄：" + gson.toJson(routeHistory));
            logger.writeRawLog("ParkingThread 目前P的歷史紀錄：" + gson.toJson(routeHistory));
        }
    }

    /**
     * 白名單移除
     * */
    private class WhitelistTask extends TimerTask {
        /**
         * Position in nodeHistory of the node that was current when the room was whitelisted; the
         * count of distinct nodes starts here.
         */
        int index;
        String room;

        public WhitelistTask(int index, String room) {
            this.index = index;
            this.room = room;
        }

        @Override
        public void run() {
            logger.info("ParkingThread", "白名單 紀錄的N index：" + index + " N：" + nodeHistory.get(index) + " 歷史軌跡：" + gson.toJson(nodeHistory));
            logger.writeRawLog("ParkingThread 白名單 紀錄的N index：" + index + " N：" + nodeHistory.get(index) + " 歷史軌跡：" + gson.toJson(nodeHistory));
            // 統計之後經過的不重複節點
            List<Integer> distinct = new ArrayList<>();
            // Example: index 1 in history [4,5,5,6] yields 5 and 6, fewer than four, so
            // yellow-button monitoring starts for that position; with four or more distinct nodes
            // the room only leaves the whitelist.
            for (int j = index; j < nodeHistory.size(); j++) {
                if (distinct.indexOf(nodeHistory.get(j)) < 0) {
                    distinct.add(nodeHistory.get(j));
                }
            }
            // 經過的不重複節點少於四個時啟動小黃鈕
            if (distinct.size() < 4) {
                startYellowButtonMonitor(index, room);
            }
            // The room leaves the whitelist in both cases, so checkSpace can judge it again on
            // later nodes.
            whitelist.remove(room);
            logger.info("ParkingThread", "目前白名單：" + gson.toJson(whitelist));
            logger.writeRawLog("ParkingThread 目前白名單：" + gson.toJson(whitelist));
        }
    }

    /**
     * 關閉所有監聽
     * 移除計時器
     * */
    public void close() {
        logger.info("ParkingThread", "關閉");
        logger.writeRawLog("ParkingThread 關閉");
        // Ends the reservation and cancels whitelist and yellow-button timers but, unlike clear,
        // keeps the node, route, list and index contents; pending blacklist and route timers still
        // run.
        reserveLocked = false;
        reservedDeviceId = "";
        clearWhitelistTimers();
        if (yellowButtonTimer != null) {
            yellowButtonTimer.cancel();
            yellowButtonTimer = null;
        }
        lastNodeTime = 0;
    }

    /**
     * 路線詢問（距離）
     * */
    public interface RouteListener {
        /**
         * Receives node pairs: from onNodeReached the newest and previous accepted node keys, and
         * from the reverse path of checkSpace a space's related node and the current node's seq
         * id.
         */
        void onDistance(int S_N,int E_N);
    }

    /**
     * 占用詢問
     * */
    public interface OccupancyListener {
        /**
         * Called with true when yellow-button monitoring starts or an out-door space is covered,
         * and with false after setFloor or when monitoring ends, the false calls only while no
         * reservation is locked.
         */
        void onStateChanged(boolean isOccupied);
    }
}
