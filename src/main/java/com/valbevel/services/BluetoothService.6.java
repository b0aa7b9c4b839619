package com.valbevel.services;

import android.app.Service;
import android.os.Binder;
import com.valbevel.broadcast.BroadcastReceiver;
import com.valbevel.module.R;
import com.valbevel.module.fragment.parking.model.Edge;
import com.valbevel.module.fragment.parking.model.GraphData;
import com.valbevel.module.fragment.parking.model.ShortestPathFinder;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.SpeechManager;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.bean.BaySensor;
import com.valbevel.utils.bean.ParkingSpot;
import com.valbevel.utils.bean.ReserveInfo;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.FloorLevel;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.TurnDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Bluetooth service.
 */
public class BluetoothService extends Service implements BroadcastReceiver.OnReceiveListener {
    private FileLogger logger = new FileLogger();

    private static PreferencesDao parkingManager;
    private String currentFloor = "";
    /**
     * direction2 is empty on the target floor, and otherwise holds the UPSTAIRS or DOWNSTAIRS
     * value.
     */
    private String direction2 = "";
    private ReserveInfo reserveInfo;
    /**
     * hasSelection forces one route rebuild even when the car has not moved.
     */
    private boolean hasSelection = false;
    private boolean clearRequested = false;
    private boolean floorReached = false;
    private String displayText = "";
    private String arrivedText = "";
    /**
     * enterCount is the seq id of the beacon the car is at. Route searches start from
     * beaconsById.get(enterCount), and 0 means none.
     */
    private int enterCount = 0;
    private ParkingSpot destinationNode, currentNode, lockedLocation;
    /**
     * lastSeqId is compared with enterCount to tell whether the car stands on a new node.
     */
    private int lastSeqId = 0;
    /**
     * changeCount is the seq id of the target node; 0 means no target is chosen.
     */
    private int changeCount = 0;
    private boolean hasGarage = false;
    private String lastErrorTrace = "";

    /**
     * Lets a client bound in the same process reach this service instance directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    public interface NavigationListener {

        void onSpaceUpdate(String currentFloor, Map<String, Integer> deviceSpaces, String enterDeviceId,
                           float carX, float carY, float startX, float startY);

        /**
         * rawBytes holds one command per step and floatParams its coordinates, paired as
         * updateRoute builds them.
         */
        void onPathUpdate(float startX, float startY, String enterDeviceId, float endX, float endY,
                          byte[] rawBytes, ArrayList<Float> floatParams, ArrayList<Float> finalParams);

        void onAlreadyParked();

        void onFloorChanged();

        void onNodeReached(ParkingSpot destinationNode);

        void highlightRoute(com.valbevel.androidsvg.e.o enterX, com.valbevel.androidsvg.e.o enterY);

        void onRouteUpdate(com.valbevel.androidsvg.e.o carX, com.valbevel.androidsvg.e.o carY);

        void onDeviceFound();

        void onTrackingStop();

        void onNavigationStop();

        void onNavigationStart();
    }

    /**
     * updateRoute holds this for its whole run, so the shared static path lists are rebuilt by one
     * thread at a time.
     */
    public static final Object lock = new Object();

    private static HashMap<String, BaySensor> deviceSpaces;//key device_id
    private static HashMap<String, ParkingSpot> beaconsByName;//key sentinel,value beacon
    private static ArrayList<ParkingSpot> allSentinels;
    private static List<Edge> carList = new ArrayList<Edge>();
    private static HashMap<Integer, ParkingSpot> beaconsById;//key sequence,value beacon
    private static HashMap<String, HashMap<Integer, ParkingSpot>> locationsByFloorAndNumber;
    private BaySensor currentArea;

    private static ParkingSpot currentBeacon;
    /**
     * floatParams and rawBytes are static, so every instance draws from the same lists.
     */
    private static ArrayList<Float> floatParams;
    private static ArrayList<Byte> rawBytes;

    private static boolean dataReady = false;

    /**
     * Delayed check on a space entry. The CarTask is built when this timer task is created and is
     * stored in the outer enterFilterTask, so the most recently created task owns it. It runs only
     * if enterSpaceId still names the same space when the timer fires, so an entry replaced before
     * then starts nothing.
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
                enterFilterTask.executeOnExecutor(AppConfig.executor);
            }
        }
    }


    /**
     * Recomputes the route from the beacon at enterCount to the current target. It fills
     * floatParams and rawBytes for drawing and speaks turn or floor prompts on the way. The whole
     * update runs under lock, and exceptions are caught and logged, so callers never see them.
     */
    public void updateRoute() {
        synchronized (lock) {
            try {
                // A pending clear is applied before the early returns below, so it takes effect
                // even while the locker or tracking flag is set. The flag is reset, so each
                // request clears once.
                if (clearRequested) {
                    clearRequested = false;
                    destinationNode = null;
                    currentArea = null;
                    floorReached = true;
                    floatParams.clear();
                    rawBytes.clear();
                    displayText = "";
                }
                // No route is computed while either flag from parkingManager is set.
                if (parkingManager.getIsLockerDown2() || parkingManager.getTrackingInsert2()) {
                    return;
                }
                // Neither a reservation nor a destination gives anything to lead to.
                if (reserveInfo == null && destinationNode == null)
                    return;
                // changeCount holds the seq id of the node being led to. When the car reaches a
                // node that differs from both lastSeqId and that target, the target is dropped and
                // chosen again below from the new position.
                if (enterCount != 0 && lastSeqId != enterCount && enterCount != changeCount)
                    changeCount = 0;
                if (changeCount == 0) {
                    // A reservation takes precedence over destinationNode when both are set.
                    if (reserveInfo != null) {
                        if (reserveInfo.getFloor().equals(currentFloor)) {//同層
                            direction2 = "";
                            if (deviceSpaces.containsKey(reserveInfo.getDevice_id())) {
                                // On the reservation's floor, the target is the sentinel nearest
                                // the reserved device's space. For an unknown device, currentNode
                                // keeps its earlier value.
                                currentNode = findNearestSentinel(deviceSpaces.get(reserveInfo.getDevice_id()));
                            }
                            if (currentNode != null) {
                                changeCount = currentNode.getSeq_id();
                                displayText = "";
                            }
                        } else {//不同的層
                            // On another floor, currentNode falls back to the sentinel_1 beacon
                            // only when nothing is set yet.
                            if(currentNode == null){
                                if (beaconsByName.containsKey(reserveInfo.getSentinel_1())){
                                    currentNode = beaconsByName.get(reserveInfo.getSentinel_1());
                                }
                            }
                            displayText = "";
                            if (reserveInfo.getFloor().contains(FloorLevel.FLOOR.getVal()) && currentFloor.contains(FloorLevel.FLOOR.getVal())) {
                                // Above-ground floor names are compared by their first character
                                // and basement names by their second, so only one digit of the
                                // floor number is read.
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
                                // In the basement a smaller digit is the higher level: a reserved
                                // digit 1 against a current digit 2 gives UPSTAIRS.
                                int getFloor = ToolUtils.parseInteger(reserveInfo.getFloor().substring(1, 2));
                                int currFloor = ToolUtils.parseInteger(currentFloor.substring(1, 2));
                                if (getFloor < currFloor) {//地下較上層上樓
                                    direction2 = TurnDirection.UPSTAIRS.getVal();
                                } else {
                                    direction2 = TurnDirection.DOWNSTAIRS.getVal();
                                }
                            }
                            // A pair of floor names matching none of the four cases leaves
                            // direction2 empty. Then no floor-change node is searched and
                            // changeCount stays 0.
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
                                                // Only tokens with offset "0", which apply at the
                                                // node itself, and whose direction equals direction2
                                                // mark a floor-change node. Among these, the one
                                                // with the fewest path nodes from the entry beacon
                                                // wins. lastCount 0 means none is held yet, and on
                                                // equal length the first one in map order stays.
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
                        // On the destination's floor, the destination node itself is the target.
                        String floor = destinationNode.getFloor();
                        if (floor.equals(currentFloor)) {//同層
                            direction2 = "";
                            currentNode = destinationNode;
                            changeCount = currentNode.getSeq_id();

                            floorReached = true;
                            displayText = "";
                        } else {//不同的層
                            floorReached = true;
                            displayText = "";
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
                // A route is rebuilt when a target is set and the car stands on a node not yet
                // handled. It is also rebuilt once after hasSelection, which is reset at once, so
                // it forces exactly one rebuild.
                if ((changeCount != 0 && enterCount != 0 && lastSeqId != enterCount) || hasSelection) {
                    hasSelection = false;
                    GraphData graph = new GraphData(allSentinels, carList);
                    ShortestPathFinder finder = new ShortestPathFinder(graph);
                    finder.computeFrom(beaconsById.get(enterCount));

                    if (!beaconsById.containsKey(changeCount)) return;
                    String path = "";
                    // floatParams and rawBytes are rebuilt together. Each rawBytes entry 0 or 1
                    // consumes one x, y pair from floatParams, and entry 3 consumes two pairs.
                    // They are cleared only after the target is known to be a beacon, so an
                    // unknown target leaves the previous path in place.
                    floatParams.clear();
                    rawBytes.clear();
                    floorReached = true;

                    // The car is on the target node itself. For a floor change, the drawing is one
                    // line from the node to the point in fields 3 and 4 of its first token with
                    // more than four parts.
                    if (changeCount == enterCount) {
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
                        // Arrival is handled only when the target node is on the current floor and
                        // hasGarage is false. Otherwise only the up or down prompt is spoken.
                        if (currentNode != null && currentNode.getFloor().equals(currentFloor) && !hasGarage) {
                            // Without a pending reservation, or when dataReady or the locker flag
                            // is set, arrival ends guidance. destinationNode and changeCount are
                            // cleared, and when reserveInfo is also null the next call returns at
                            // the early check.
                            if (reserveInfo == null || dataReady || parkingManager.getIsLockerDown2()) {
                                if (destinationNode != null) {
                                    if (beaconsById.containsKey(lastSeqId)) {
                                        lockedLocation = beaconsById.get(lastSeqId);
                                    }
                                    // lockedLocation is kept only when the destination seq id is
                                    // among its next nodes. Otherwise it is null when
                                    // updateDirectionForBeacon is called.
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
                                    updateDirectionForBeacon(lockedLocation);
                                    SpeechManager.getInstance().speakResource(R.string.valbevel_arrived);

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
                                // lockedLocation keeps its earlier value when lastSeqId is not a
                                // known beacon, and is then checked against currentNode.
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
                                // reserveInfo is not null here, since the null case took the
                                // branch above. Direction comes from the beacon when no adjacent
                                // lockedLocation is known or both sentinels name the same beacon;
                                // otherwise it comes from the space.
                                if (lockedLocation == null || reserveInfo.getSentinel_1().equals(reserveInfo.getSentinel_2())) {

                                    updateDirectionForBeacon(lockedLocation);
                                } else {
                                    updateDirectionFromSpace();
                                }
                            }
                        } else {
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
                            LinkedList<ParkingSpot> pathList = finder.getPath(beaconsById.get(changeCount));
                            if (pathList != null) {
                                float x = -1, y = -1;
                                for (int i = 0; i < pathList.size(); i++) {
                                    ParkingSpot node = pathList.get(i);
                                    // x and y start at -1, so the first path node takes this
                                    // branch. Because && binds tighter than ||, a negative y alone
                                    // also lands here. Command 0 is written only while rawBytes is
                                    // empty; otherwise the point joins with command 1.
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
                                            // Consecutive equal points are skipped, so the drawing
                                            // holds no zero-length steps.
                                            if (x != floatParams.get(floatParams.size() - 2) || y != floatParams.get(floatParams.size() - 1)) {
                                                floatParams.add(x);
                                                floatParams.add(y);
                                                rawBytes.add((byte) 1);
                                            }
                                        }
                                    }
                                    // At the target, a floor change adds the node point when it
                                    // differs from the last one. It then adds the end point from
                                    // fields 3 and 4 of the first plain token with more than four
                                    // parts.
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
                                                            // A shorter plain token adds the node point only
                                                            // when its x differs from the last point's x; C_
                                                            // tokens add nothing at the target.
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
                                        // path is only a log string of seq ids joined by "->".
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
                                                    int nowNum = ToolUtils.parseInteger(num[1]);
                                                    // Segments apply only when the node at i plus the
                                                    // offset on the path has the named seq id, so the
                                                    // token is ignored on routes that leave this node
                                                    // another way.
                                                    if (num != null && num.length > 2 && pathList.size() > i + nowNum && pathList.get(i + nowNum).getSeq_id() == ToolUtils.parseInteger(num[2])) {
                                                        // Segments are read left to right after the seq id.
                                                        // An L segment carries four values, and only the
                                                        // last two become a line end point. For
                                                        // "C_2_15_L_1_1_5_6", with node 15 two places ahead
                                                        // on the path, the point (5, 6) is appended with
                                                        // command 1. n then skips the values consumed, so
                                                        // the loop resumes at the next segment letter.
                                                        for (int n = 3; n < num.length; n++) {
                                                            if (num[n].equals("L") && num.length > 4 + n) {
                                                                floatParams.add(Float.valueOf(num[n + 3]));
                                                                floatParams.add(Float.valueOf(num[n + 4]));
                                                                rawBytes.add((byte) 1);
                                                                n += 4;
                                                                continue;
                                                            }
                                                            // An A segment carries six values. Its first pair is
                                                            // added as a line only when floatParams already ends
                                                            // in a different point, and a first pair met while
                                                            // floatParams is empty is dropped. The next four
                                                            // values become one command 3, so command 3 always
                                                            // owns two points.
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

                                // Spoken prompts come from currentBeacon's tokens, whose offset
                                // counts from the start of pathList, not from i. An up or down
                                // prompt matching direction2 takes precedence. Only when none is
                                // spoken are turn prompts tried, and every matching token is
                                // spoken.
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
                                    if (!isSpeaker) {
                                        for (String p : t) {
                                            if (!p.equals("0") || !p.contains("C_")) {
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
                // Errors are logged only when the top stack frame differs from the last one
                // logged, so a fault repeating on every update is written once until a different
                // one occurs. Whatever floatParams and rawBytes held at the failure is kept.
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


    public interface ServiceListener {

        void onBLEScanChange(Boolean scanning);

        void onCarPositionChange(int beaconsSize);

        void onReserveChanged();

        void onFindCarSuccess();
    }

}
