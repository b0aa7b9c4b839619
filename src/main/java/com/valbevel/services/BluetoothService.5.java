package com.valbevel.services;

import android.app.Service;
import android.os.Binder;
import com.valbevel.broadcast.BroadcastReceiver;
import com.valbevel.module.fragment.parking.NavigationController;
import com.valbevel.module.fragment.parking.model.Edge;
import com.valbevel.module.fragment.parking.model.NodePair;
import com.valbevel.tools.FileLogger;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.bean.BaySensor;
import com.valbevel.utils.bean.ParkingSpot;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.TurnDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TimerTask;

public class BluetoothService extends Service implements BroadcastReceiver.OnReceiveListener {
    private static PreferencesDao parkingManager;
    /**
     * Shared monitor; pushDisplayState holds it while reading and clearing the static buffers.
     */
    public static final Object lock = new Object();
    private FileLogger logger = new FileLogger();
    private BaySensor currentArea;
    private NavigationListener navigationListener;
    private ParkingSpot destinationNode;
    private static ParkingSpot currentBeacon;
    private static HashMap<Integer, ParkingSpot> beaconsById;
    private static ArrayList<Float> floatParams;
    private static ArrayList<Byte> rawBytes;
    private static ArrayList<Float> pathPoints;
    private static Map<NodePair, Integer> carPositionMap;
    private HashMap<Integer, Integer> indexMap;
    private Hashtable<Integer, Queue> messageQueues;
    private static List<Edge> carList = new ArrayList<>();
    private String direction2 = "";
    private boolean floorReached = false;
    private String displayText = "";

    private Edge pendingPair = null;
    private int pendingIndex = -1;
    private int changeCount = 0;
    private String lastErrorTrace = "";

    private void pushDisplayState() {
        synchronized (lock) {
            // floorReached is a one-shot flag, cleared before the listener is called, so each set
            // produces one update.
            if (floorReached && NavigationController.isReady() && navigationListener != null) {
                floorReached = false;
                float x = 0;
                float y = 0;
                // Coordinates stay 0 when there is no current beacon or no beacon with id
                // changeCount.
                if (currentBeacon != null) {
                    x = currentBeacon.getX();
                    y = currentBeacon.getY();
                }
                float dx = 0;
                float dy = 0;
                if (beaconsById.containsKey(changeCount)) {
                    ParkingSpot changed = beaconsById.get(changeCount);
                    dx = changed.getX();
                    dy = changed.getY();
                }

                // With the locker down, the buffers are cleared and an empty path with a single
                // zero byte is sent.
                if (parkingManager.getIsLockerDown2()) {
                    floatParams.clear();
                    rawBytes.clear();
                    displayText = "";
                    byte[] param = {0};
                    navigationListener.onPathUpdate(x, y, "", 0, 0, param, new ArrayList<>(), new ArrayList<>());
                } else {
                    if (pathPoints.size() > 0) {
                        pathPoints.clear();
                    }
                    // Closes the area outline as five points (ten floats), corners 1, 2, 4, 3,
                    // then 1 again. This is skipped for stair directions or when there is no
                    // destination or area.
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
                    // The listener takes a primitive array, so rawBytes is copied element by
                    // element.
                    byte[] param = new byte[rawBytes.size()];
                    for (int i = 0; i < rawBytes.size(); i ++) {
                        param[i] = rawBytes.get(i);
                    }
                    navigationListener.onPathUpdate(x, y, displayText, dx, dy, param, floatParams, pathPoints);
                }
            }
        }
    }

    private void clearCaches2() {
        if (indexMap != null) {
            indexMap.clear();
        }
        if (messageQueues != null) {
            messageQueues.clear();
        }
    }

    /**
     * The pair must be in carPositionMap, because its Integer is unboxed before the try block and
     * a missing pair throws there. At most one edge is held out of carList at a time.
     */
    private void moveCarToSpace(int from, int to) {
        int index = carPositionMap.get(new NodePair(from, to));
        int size = carList.size();
        try {
            // Put back the edge taken out on the last call, at its old index, before taking out
            // the next one. The index is then read against the restored list.
            if (pendingIndex >= 0 && pendingPair != null && size >= pendingIndex) {
                carList.add(pendingIndex, pendingPair);
                size = carList.size();
                pendingPair = new Edge(carList.get(index).getId(), carList.get(index).getFrom(), carList.get(index).getTo(), 1);
                pendingIndex = index;
            } else if (index >= 0 && size > index) {
                pendingPair = new Edge(carList.get(index).getId(), carList.get(index).getFrom(), carList.get(index).getTo(), 1);
                pendingIndex = index;
            }
            // If the node after "to" leads only back to "to", the edge is left in place. A missing
            // beacon throws here and is handled by the catch below.
            if (beaconsById.get(beaconsById.get(to).getNext_N()[0]).getNext_N().length == 1 && beaconsById.get(beaconsById.get(to).getNext_N()[0]).getNext_N()[0] == to) {

            } else if (index >= 0 && size > index) {
                // 해당 좌표 삭제
                carList.remove(index);
            }
        } catch (Exception e) {
            // The full stack trace is logged only when its first frame differs from the last one
            // logged. This keeps a repeating failure from flooding the log, while the message is
            // still written every time.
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

    private class SpaceEnterFilterTask extends TimerTask {
        private String spaceId;
        private int enterCount;

        public SpaceEnterFilterTask(String spaceId, int enterCount) {
            logger.info("BluetoothService", "SpaceEnterTimerFilterTask new");
            this.spaceId = spaceId;
            this.enterCount = enterCount;
            // Each new filter replaces enterFilterTask, so run executes whichever CarTask was
            // built last.
            enterFilterTask = new CarTask(spaceId, enterCount);
        }


        @Override
        public void run() {
            logger.info("BluetoothService", "SpaceEnterTimerFilterTask run");
            // A timer for a space that is no longer the entered space does nothing.
            if (spaceId.equals(enterSpaceId)) {
                enterFilterTask.executeOnExecutor(AppConfig.executor);
            }
        }
    }

    public interface NavigationListener {
        void onPathUpdate(float x, float y, String text, float dx, float dy, byte[] param, ArrayList<Float> param2, ArrayList<Float> pathPoints);
        void onNavigationStart();
        void onNavigationStop();
        void onNodeReached(ParkingSpot node);
        void onFloorChanged();
        void onSpaceUpdate(String asus, Map<String, Integer> wifiPaths, String floorId, float spX1, float spY1, float spX2, float spY2);
        void onRouteUpdate(com.valbevel.androidsvg.e.o sourceX, com.valbevel.androidsvg.e.o sourceY);
        void onTrackingStop();
        void onAlreadyParked();
        void onDeviceFound();

        void highlightRoute(com.valbevel.androidsvg.e.o sourceX, com.valbevel.androidsvg.e.o sourceY);
    }

    public interface ServiceListener {
        void onCarPositionChange(int spaceId);
        void onBLEScanChange(Boolean result);
        void onReserveChanged();
        void onFindCarSuccess();
    }

    public class LocalBinder extends Binder {
        /**
         * Lets bound clients call this running service instance directly.
         */
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }
}
