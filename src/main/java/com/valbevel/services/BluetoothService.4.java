package com.valbevel.services;

import android.app.Service;
import android.content.Context;
import android.os.Binder;
import android.util.ArrayMap;
import com.valbevel.background.ParkingThread;
import com.valbevel.broadcast.BroadcastReceiver;
import com.valbevel.module.fragment.parking.model.Edge;
import com.valbevel.module.fragment.parking.model.NodePair;
import com.valbevel.module.fragment.parking.model.SignalReading;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.bean.BleDevice;
import com.valbevel.utils.bean.ParkingSpot;
import com.valbevel.utils.bean.ReserveInfo;
import com.valbevel.utils.database.NDataDao;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.DatePattern;
import com.valbevel.utils.enums.DoorType;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.YesNo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import org.json.JSONObject;

/**
 * Service that turns beacon scan readings into the current node, then drives route, car position,
 * stored node log and locker prompts. Its static fields are shared across instances.
 */
public class BluetoothService extends Service implements BroadcastReceiver.OnReceiveListener {

    private static PreferencesDao parkingManager;
    private NDataDao bleConnector;
    private FileLogger logger = new FileLogger();

    private static ArrayList<BleDevice> allScanList;
    private static ArrayList<BleDevice> reservationQueue;

    private static HashMap<String, ParkingSpot> beaconsByName;
    private static HashMap<Integer, ParkingSpot> beaconsById;

    private static ArrayMap<Integer, Integer> nodeMapping;
    private String currentFloor = "";
    private boolean floorReached = false;
    private String direction = "";
    private static Map<NodePair, Integer> carPositionMap;
    private static List<Edge> carList = new ArrayList<>();
    private Edge pendingPair = null;
    private int pendingIndex = -1;

    private ReserveInfo reserveInfo;

    private static boolean dataReady;
    public int callbackCount = 1;

    private static final Object logLock = new Object();
    private static ParkingSpot currentBeacon;
    private ParkingSpot nextNode;
    private static Queue<JSONObject> nQueue;

    private int rssiThreshold = -100;

    private int enterCount = 0;
    private int lastSeqId = 0;
    private int lastSeqId2 = 0;

    private HashMap<Integer, Integer> indexMap;
    private Hashtable<Integer, Queue> messageQueues;
    private ParkingThread bleClient;
    private JSONObject lastLogEntry;

    boolean sameRange = false;
    private long lastLockerTime = System.currentTimeMillis();

    private long lastLeaveMillis = System.currentTimeMillis();
    private int retryCount;
    private int elapsedChecks = 0;
    int sameRangeHits = 0;
    private int lockCount = 0;

    private boolean firstLeave = true;
    private boolean hasGarage = false;
    private NavigationListener navigationListener;
    private int changeCount = 0;

    private static Timer scanTimer;
    int[] hourlyCountsA = new int[24];
    int[] hourlyCountsB = new int[24];
    private static HashMap<Integer, Integer> carIndexMap;
    private static Queue<SignalReading> floorEvents;

    private static Context mContext;

    private int sameRangeCount = 0;
    private Calendar calendar = Calendar.getInstance();

    private int prevNode = 0;
    private int lastNodeValue = 0;
    private int nowNodeValue = 0;

    private Calendar lastCheckTime;
    private Calendar lastPruneTime = Calendar.getInstance();
    private ArrayList<Integer> recentTopIds = new ArrayList<>();
    private ArrayList<Integer> distanceHistory = new ArrayList<>();
    private ArrayList<Integer> headingHistory = new ArrayList<>();
    private String lastErrorTrace = "";
    private ArrayList<Integer> historyNodes = new ArrayList<>();
    public double scaleFactor = 1.25;
    public int scanCount = 1, filterCount = 1, callbackCount2 = 1;
    private HashMap<String, Integer> lotCountMap = new HashMap<>();

    private int callbackElements = 0;
    private int dominantNode = 0;
    private int dominantScore = 0;

    public double baseOffset = 0;
    private boolean firstRun = true;
    private int pendingRetries = 0;

    public interface ServiceCallback {
        void onBLEScanChange(Boolean scanning);

        void onCarPositionChange(int position);

        void onFindCarSuccess();

        void onReserveChanged();
    }

    public interface NavigationListener {
        void onSpaceUpdate(String floor, Map<String, Integer> spotMap, String spaceId, float cropX, float cropY, float w, float h);

        void onPathUpdate(float startX, float startY, String floor, float endX, float endY, byte[] pathData, ArrayList<Float> x, ArrayList<Float> y);

        void onNodeReached(ParkingSpot spot);

        void onDeviceFound();

        void onTrackingStop();

        void onNavigationStart();

        void onFloorChanged();

        void onNavigationStop();

        void onAlreadyParked();

        void onRouteUpdate(com.valbevel.androidsvg.e.o start, com.valbevel.androidsvg.e.o end);

        void highlightRoute(com.valbevel.androidsvg.e.o start, com.valbevel.androidsvg.e.o end);
    }

    private void onDeviceScanned(String id, int rssi) {
        try {
           // Elapsed milliseconds are truncated to whole seconds, so this fires once at least 2000
           // ms have passed.
           if (((int)(Calendar.getInstance().getTimeInMillis() -calendar.getTimeInMillis()))/1000 >= 2)
            {
                calendar = Calendar.getInstance();
                elapsedChecks = 0;

                if(!firstLeave)
                {
                    // firstLeave here still reflects the previous window. Example: 30 readings
                    // give 1.3 + 0.15 = 1.45; 40 or more are capped at 1.5.
                    scaleFactor = 1.3f+(float)(0.005f*callbackCount2);
                    if(scaleFactor>1.5)
                    {
                        scaleFactor = 1.5;
                    }
                }
                else
                {
                    // With three or fewer, the leader only needs to beat the runner-up at all. The
                    // history is trimmed to pendingRetries, but only above 8.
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
                        // Example: a count of 10 gives 1.4 - 0.10 = 1.3.
                        scaleFactor = 1.4-((20-callbackCount2)*0.01);
                        while(floorEvents.size()>pendingRetries
                                && floorEvents.size()>= 15
                                && !firstRun)
                        {
                            floorEvents.poll();
                        }
                    }
                }
                // A count of 1 means no reading was accepted in the window, so the thresholds and
                // counters stay as they were.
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
                    // A burst raises the threshold at once; a quieter window lowers it gradually.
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

                    callbackCount = callbackCount2;
                    // callbackCount keeps the finished window's value. The live counter restarts
                    // at 1, not 0, so it is always readings plus one.
                    callbackCount2 = 1;
                    filterCount = 0;
                    scanCount = 0;
                }
            }

            // count each beacon at most five times within half a second
            if (ToolUtils.secondsSince(lastLeaveMillis) < 0.5 && firstLeave && !firstRun) {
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

            // Repeated readings from the same beacon are skipped unless firstLeave or firstRun. An
            // id missing from beaconsByName throws here and is handled by the catch below.
            if (beaconsByName.get(id).getSeq_id() != lastSeqId2 || firstLeave || firstRun )
            {
                String nodeLog = "";

                callbackCount2 += 1;
                // The history is capped at 30 readings unless pendingRetries exceeds 30, in which
                // case ToolUtils.median(30, 50, pendingRetries) sets the cap.
                while((pendingRetries > 30 && floorEvents.size()>ToolUtils.median(30,50,pendingRetries) )
                        || (pendingRetries <=30 && floorEvents.size()>30))
                {
                    floorEvents.poll();
                }

                // Adding 100 makes RSSI positive for ranking: -100 dBm becomes 0 and -60 becomes
                // 40, so stronger beacons sum higher.
                floorEvents.offer(new SignalReading(id, rssi + 100));

                // Without a current floor the reading is queued and counted, but no position is
                // computed.
                if(currentFloor.equals("")) return;

                // Sums every queued offset RSSI per seq_id. The map is cleared at the end of each
                // processed reading, so it reflects only the current history.
                for (SignalReading key : floorEvents) {
                    if (!carIndexMap.containsKey(beaconsByName.get(key.getDeviceId()).getSeq_id())) carIndexMap.put(beaconsByName.get(key.getDeviceId()).getSeq_id(), 0);
                    int value = carIndexMap.get(beaconsByName.get(key.getDeviceId()).getSeq_id()) + key.getRssi();
                    carIndexMap.put(beaconsByName.get(key.getDeviceId()).getSeq_id(), value);
                }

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

                // Fresh arrays each time, so ranks beyond list.size() read as 0. With a single
                // beacon, hourlyCountsA[1] is 0.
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

                    // nowNodeValue keeps its previous value when the current node is not in the
                    // ranking.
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

                // The sameRange case takes priority and makes no node change for this reading.
                if (!firstRun && (sameRangeCount >= list.size() || sameRangeCount >= distanceHistory.size()) && sameRangeHits >= 2) {
                    sameRange = true;
                } else if (!firstRun && !carIndexMap.containsKey(enterCount)) {
                    hasGarage = true;
                    logger.info("BluetoothService","-----refresh------");
                    // No re-acquire while the top beacon is the node just left.
                    if (prevNode != hourlyCountsA[0]) {

                        // A direct jump needs a low reading rate and a first-ranked sum above 1.2x
                        // the second; 61 against 50 passes, 60 does not.
                        if ( list.size() > 1 && pendingRetries<8 && hourlyCountsB[0] > (hourlyCountsB[1]*1.2)) {

                            prevNode =enterCount;
                            enterCount = hourlyCountsA[0];
                            logger.info("BluetoothService","------------------------searchAllEdge(1)..."+enterCount);
                            logger.writeLogFile(LogLevel.I.getVal(),"---searchAllEdge(1)--:" +enterCount);
                            clearCaches2();
                        } else {
                            boolean ok = false;

                            // Otherwise find an edge joining the top two beacons. Stay put if its
                            // far end is a Pre_N of the current node and ranks first; else jump to
                            // the top beacon.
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
                    // The first node is chosen only after 15 readings are queued. messageQueues
                    // and indexMap are created here before firstRun is cleared, because the
                    // junction branch needs them.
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
                        // A current node with exactly one next node is treated as a corridor;
                        // otherwise the junction vote below is used.
                        if (beaconsById.containsKey(enterCount) && beaconsById.get(enterCount).getNext_N().length == 1) {
                            // lastCheckTime is set on every node change, first when the first scan
                            // picks a node, so this is seconds spent on the current node.
                            int overTime = (int) (Calendar.getInstance().getTimeInMillis() - lastCheckTime.getTimeInMillis()) / 1000;
                            if (overTime <= 5) {
                                boolean lockPreNode = false;
                                if (beaconsById.get(enterCount).getNext_N().length == 1 &&
                                        beaconsById.get(beaconsById.get(enterCount).getNext_N()[0]).getNext_N().length == 1 &&
                                        beaconsById.get(beaconsById.get(enterCount).getNext_N()[0]).getNext_N()[0] == enterCount) {
                                    lockPreNode = true;
                                }
                                // Within 5 s of the last node change, advance one step along a
                                // corridor, never back to prevNode. This happens if the next node
                                // ranks first, or if the node after it ranks first with more than
                                // 1.2x the current node's sum. lockPreNode only feeds the log.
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
                                // Because && binds tighter than ||, the carIndexMap check applies
                                // only to the second alternative. The step is taken when the
                                // single next node ranks first and beats the runner-up by more
                                // than 1.5x (e.g. 76 against 50). It is also taken when the node
                                // after it ranks first with more than 1.4x the current node's sum.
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
                                LinkedList<Integer> tmpQueue = new LinkedList<>();

                                // The first time a node is current, empty queues are created for
                                // it and its next nodes, and this reading is not recorded. Later
                                // readings only go to beacons that already have a queue, keeping
                                // their last two offset values.
                                if (!messageQueues.containsKey(enterCount)) {
                                    messageQueues.put(enterCount, tmpQueue);

                                    int lenNext = 0;
                                    if (beaconsById.containsKey(enterCount)) lenNext = beaconsById.get(enterCount).getNext_N().length;

                                    for (int i = 0; i < lenNext; i++) {
                                        LinkedList<Integer> tmpQueue2 = new LinkedList<>();
                                        messageQueues.put(beaconsById.get(enterCount).getNext_N()[i], tmpQueue2);
                                    }
                                } else {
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

                                // A junction decision needs at least two tracked nodes with two
                                // readings each. That also guarantees list2 has a second entry for
                                // the ratio below.
                                if (elements >= 2) {
                                    for (Integer key : messageQueues.keySet()) {
                                        int indexValue = 0;
                                        // Each value is polled and re-added, so the loop rotates
                                        // the queue once and sums it without losing entries.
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

                                    // Logging happens only when the junction leader changes or its
                                    // score rises.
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

                                    // Leave a junction only when the leader beats the runner-up by
                                    // scaleFactor. For example, with scaleFactor 1.3 and a
                                    // runner-up of 50, the leader needs more than 65.
                                    if (list2.get(0).getKey() != enterCount &&beaconsById.containsKey(enterCount)&& beaconsById.get(enterCount).getNext_N().length >=2&&
                                            indexMap.get(list2.get(0).getKey()) > indexMap.get(list2.get(1).getKey()) * (scaleFactor)) {
                                        // D1 accepts the junction leader if it is not the node
                                        // just left and either ranks first overall, or ranks
                                        // second within 10% of first while firstLeave is set.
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

                    if (parkingManager.getNavMode2() == YesNo.NO.getFormat2() && !parkingManager.getIsLockerDown2()) {
                        // A far jump qualifies when the top beacon is at least 3 steps from the
                        // last node, at most 3 but more than 1 back, and absent from the last
                        // three history nodes. lockCount is then forced to 2 unless earlier
                        // top-three nodes reappear.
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
                    int overTime = (int) (Calendar.getInstance().getTimeInMillis() - lastPruneTime.getTimeInMillis()) / 1000;
                    // Every 7 s headingHistory is replaced with the current ranking.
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

                    // Everything below runs only when the node actually changed. lastSeqId is
                    // updated last so the edge and history steps still see the previous node.
                    if (enterCount > 0 && enterCount!=lastSeqId) {

                        ParkingSpot m_bleSpot = beaconsById.get(enterCount);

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

                            if (AppConfig.isNewParkingRule() && parkingManager.getCarParkType2() == DoorType.IN_DOOR.getVal()) {
                                if (bleClient != null) {
                                    bleClient.onNodeReached(enterCount);
                                }
                            }

                            // Logging, storage and listener calls happen only when the sensor
                            // changes, not for every node on the same sensor.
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
                                // Stored strength uses a 105 offset, not the 100 used for ranking:
                                // -70 dBm is stored as 35.
                                lastLogEntry.put("E", "" + (105 + rssi));
                                lastLogEntry.put("time", "" + ToolUtils.getTodaySeconds(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));

                                synchronized (logLock) {
                                    nQueue.offer(lastLogEntry);
                                }

                                bleConnector.insert(m_bleSpot.getFloor(), m_bleSpot.getArea(), "" + m_bleSpot.getSeq_id(), (105 + rssi), lastLogEntry.getString("time"));

                                if (navigationListener != null) {
                                    navigationListener.onNodeReached(m_bleSpot);
                                }

                                // onFloorChanged fires only for the first beacon reached.
                                if (navigationListener != null && currentBeacon == null) {

                                    logger.writeLogFile(LogLevel.I.getVal(), "導航跳點 setRunFAS");
                                    navigationListener.onFloorChanged();
                                }

                                currentBeacon = m_bleSpot;

                                if (scanTimer != null && nodeMapping != null)
                                    nodeMapping.put(m_bleSpot.getSeq_id(), currentBeacon.getSeq_id());

                                if (currentBeacon.getFloor().equals(currentFloor)) {
                                    // At a junction, nextNode is the beacon itself; with one next
                                    // node, that node. With none, it stays unchanged.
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
                            moveCarToSpace(enterCount, lastSeqId);
                        } else  {
                            int listLength = carList.size();
                            if (pendingIndex >= 0 && pendingPair != null && listLength > pendingIndex) {
                                carList.add(pendingIndex, this.pendingPair);
                            }

                            pendingIndex = -1;
                            pendingPair = null;
                        }

                        // rebuild route
                        if (!currentFloor.equals("")) {
                            updateRoute();
                        }

                        if (parkingManager.getNavMode2() == YesNo.NO.getFormat2() && !parkingManager.getIsLockerDown2()) {
                            // historyNodes is most-recent-first, holds no duplicates and keeps at
                            // most four entries.
                            if (!historyNodes.contains(lastSeqId)) {
                                historyNodes.add(0, lastSeqId);
                            }

                            if (historyNodes.size() > 4) {
                                historyNodes.remove(4);
                            }
                        }

                    lastCheckTime = Calendar.getInstance();

                    lastSeqId = enterCount;
                }

                updateNavigationState();

                if (reserveInfo != null && !parkingManager.getIsLockerDown2()) {
                    // Locker down is offered on arrival at either reservation sentinel. This needs
                    // the locker not open and no dataReady, a nonzero changeCount, and the
                    // reservation floor equal to the current floor.
                    if (!(parkingManager.getLockerOpen2() || dataReady) && changeCount != 0 && reserveInfo.getFloor().equals(currentFloor) &&
                            ((beaconsByName.containsKey(reserveInfo.getSentinel_1()) && beaconsByName.get(reserveInfo.getSentinel_1()).getSeq_id() == enterCount) ||
                                    (beaconsByName.containsKey(reserveInfo.getSentinel_2()) && beaconsByName.get(reserveInfo.getSentinel_2()).getSeq_id() == enterCount))) {

                        logger.writeLogFile(LogLevel.I.getVal(), "nav pop lockerDown");
                        ToolUtils.handleLockerDown(mContext, false, direction);
                        lastLockerTime = System.currentTimeMillis();
                    }
                    else if (parkingManager.getLockerOpen2() && beaconsByName.containsKey(reserveInfo.getSentinel_1()) && beaconsByName.get(reserveInfo.getSentinel_1()).getSeq_id() != enterCount && beaconsByName.containsKey(reserveInfo.getSentinel_2()) && beaconsByName.get(reserveInfo.getSentinel_2()).getSeq_id() != enterCount) {

                            // An open locker is kept while either sentinel is among the top three
                            // beacons. It is lowered after more than 5 s without that.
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

                // Records the last processed beacon for the duplicate check at the top.
                if(lastSeqId2 != beaconsByName.get(id).getSeq_id())
                {
                    lastSeqId2 = beaconsByName.get(id).getSeq_id();
                }

                if (AppConfig.isNewParkingRule() && parkingManager.getCarParkType2() == DoorType.IN_DOOR.getVal()) {

                    if (bleClient != null) {
                        bleClient.setReverse(false);
                        bleClient.setBrushing(hasGarage);
                    }

                }

                carIndexMap.clear();
            }
        } catch(NullPointerException nullException){
            // A stack trace is logged only when its top frame differs from the last one logged, so
            // repeated failures at one spot log once.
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
            // The message of a general exception is written every time, even when the trace was
            // suppressed.
            logger.writeLogFile(LogLevel.E.getVal(), ex.getMessage());
        }
    }

    /**
     * Gives components bound in the same process direct access to this service instance.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

}
