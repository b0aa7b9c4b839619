package com.valbevel.services;

import android.app.Service;
import android.content.Context;
import android.os.Binder;

import androidx.core.content.ContextCompat;
import com.valbevel.broadcast.BroadcastReceiver;
import com.valbevel.background.ParkingThread;
import com.valbevel.module.fragment.parking.model.Edge;
import com.valbevel.module.fragment.parking.model.NodePair;
import com.valbevel.module.fragment.parking.model.SignalReading;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.DatePattern;
import com.valbevel.utils.enums.DoorType;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.ParkingSpaceStatus;
import com.valbevel.utils.enums.YesNo;
import com.valbevel.utils.model.BaySensor;
import com.valbevel.utils.model.ParkingSpot;
import com.valbevel.utils.model.ReserveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Picks the current floor from received signal readings and pushes floor and bay-status updates to
 * the NavigationListener. Most state is static and shared by all instances.
 */
public class BluetoothService extends Service implements BroadcastReceiver.OnReceiveListener  {

    private FileLogger logger = new FileLogger();

    private static Queue<SignalReading> queuedItems;
    private String currentFloor = "";
    private static Context mContext;
    private NavigationListener navigationListener;
    private static HashMap<String, ParkingSpot> beaconsByName;
    private static HashMap<Integer, ParkingSpot> beaconsById;
    private static HashMap<String, ArrayList<ParkingSpot>> locationsByFloor;
    private static HashMap<String, HashMap<Integer, ParkingSpot>> locationsByFloorAndNumber;
    private static ArrayList<ParkingSpot> allSentinels;
    private static HashMap<String, ArrayList<BaySensor>> devicesByFloor;
    private ParkingThread bleClient;
    private static Map<NodePair, Integer> carPositionMap;
    private static List<Edge> carList = new ArrayList<>();
    private Edge pendingPair = null;
    private int pendingIndex = -1;
    private static HashMap<String, List<Edge>> floorCarsMap = null;
    private static HashMap<String, Integer> floorRssiSums;
    private long lastEnterMillis = System.currentTimeMillis();
    private static PreferencesDao parkingManager;
    private boolean floorChanged = false;
    private ReserveInfo reserveInfo;
    private String lastErrorTrace = "";

    /**
     * Guards the floor switch of carList, carPositionMap, beaconsById and allSentinels.
     */
    public static final Object lock = new Object();
    /**
     * Readings per device in the current half-second window, which starts at lastEnterMillis.
     */
    private HashMap<String, Integer> floorHitCounts = new HashMap<>();


    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    public interface NavigationListener {
        void onNavigationStart();
        void onTrackingStop();
        void onNavigationStop();
        void onFloorChanged();
        void onSpaceUpdate(String floorSvg, Map<String, Integer> stateColor, String carCurrentFloor,
                           float carX, float carY, float carW, float carH);
        void onPathUpdate(float carCenterX, float carCenterY, String carCurrentFloor,
                          float angle, float bearing, byte[] boxdata,
                          ArrayList<Float> boxX, ArrayList<Float> boxY);
        void onNodeReached(ParkingSpot spot);
        void onDeviceFound();
        void onAlreadyParked();
        void onRouteUpdate(com.valbevel.androidsvg.e.o svgPixelX, com.valbevel.androidsvg.e.o svgPixelY);
        void highlightRoute(com.valbevel.androidsvg.e.o svgPixelX, com.valbevel.androidsvg.e.o svgPixelY);
    }

    private void refreshFloorView(String floorName) {
        if ( AppConfig.isNewParkingRule() && parkingManager.getCarParkType2() == DoorType.IN_DOOR.getVal() ) {
            // indoors under the new parking rule the tracker follows the floor
            if ( bleClient != null )
                bleClient.setFloor(floorName);
        }

        if (navigationListener != null) {
            floorChanged = false ;

            // update space status
            Map<String, Integer> stateColor = new HashMap();

            // Sensor data is reloaded before devicesByFloor is read; a floor with no sensors still
            // sends an empty color map.
            loadSensorData();
            if (devicesByFloor != null && devicesByFloor.containsKey(floorName)) {
                ArrayList<BaySensor> floorNodes = devicesByFloor.get(floorName);
                for (int i=0; i < floorNodes.size(); i++) {
                    BaySensor sensor = floorNodes.get(i);
                    // The reserved sensor gets no color entry. Other bays are open only when
                    // status is OPEN and reservation type is NO, and are shown as in use
                    // otherwise.
                    if ( reserveInfo == null ||
                         !reserveInfo.getDevice_id().equals(floorNodes.get(i).getSensorID())) {
                        String bayName = sensor.getSpace_name();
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
            // Joins garage id and floor, e.g. garage G1 and floor B2 give G1_B2.svg.
            String floorSvg = parkingManager.getGarageId2() + "_" + floorName + ".svg" ;
            // The car box is passed as zeros here.
            navigationListener.onSpaceUpdate(floorSvg, stateColor, floorName, 0,0, 0,0);
        }
    }

    private void onSignalReceived(String deviceId, int value) {
        try {
            int entryCount = 0;
            double feedTime = ToolUtils.secondsSince(lastEnterMillis);
            // Readings are counted in half-second windows. Within one window each device counts up
            // to three readings, and later ones are dropped before queuing.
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
                // A reading after the window ends starts a new window, forgetting all counts and
                // counting this device once.
                if (floorHitCounts.size() > 0) {
                    floorHitCounts.clear();
                }

                lastEnterMillis = System.currentTimeMillis();
                floorHitCounts.put(deviceId, 1);
            }
            // Adds 100 before queuing, so -70 is stored as 30 and a larger reading adds more to
            // its floor's sum.
            queuedItems.offer(new SignalReading(deviceId, value + 100));
            // Keeps at most 14 readings, dropping the oldest first.
            while (queuedItems.size() >= 15) {
                queuedItems.poll();
            }
            // fire floor change event
            if (queuedItems.size() > 5) {
                // calculate floor with highest rssi

                for (SignalReading item : queuedItems) {
                    // A device missing from beaconsByName throws NullPointerException here; the
                    // handler below logs it and the rest of this evaluation is skipped.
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

                List<Map.Entry<String, Integer>> list = new ArrayList<>(floorRssiSums.entrySet());
                Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
                    public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                        return (o2.getValue() - o1.getValue());
                    }
                });

                // At most 24 floors are compared; unused slots keep null names and zero sums.
                String[] floorNames = new String[24];
                int[] floorRssi = new int[24];
                String sLog = "";
                for (int i = 0; i < list.size() && 24 > i; i++) {
                    floorNames[i] = list.get(i).getKey();
                    floorRssi[i] = floorRssiSums.get(list.get(i).getKey());
                    sLog += "["+floorNames[i]+"]:" + floorRssi[i]+" ";
                }

                // Switches only when the top floor's sum is strictly greater than the runner-up's,
                // so a tie keeps the current floor. With one floor seen, slot 1 stays 0, so any
                // positive sum wins.
                if (floorRssi[0] > floorRssi[1]){
                    if (!currentFloor.equals(floorNames[0])) {
                        String changeFloorTime = ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()) ;
                        logger.info("--Time service--", "--start change floor--:" + changeFloorTime);
                        // All per-floor collections are swapped inside the shared lock, so code
                        // synchronizing on lock sees either the old floor's set or the new one.
                        synchronized (lock) {
                            changeFloor(floorNames[0]);
                            logger.writeLogFile( LogLevel.I.getVal(), sLog );
                            // Puts the held pair back into the outgoing list at its old index
                            // before the list is replaced. An index at or past the end is dropped,
                            // and the hold is cleared either way.
                            if (pendingIndex >= 0 && pendingPair != null) {
                                if (carList.size() > pendingIndex) {
                                    carList.add(pendingIndex, pendingPair);
                                }
                            }
                            pendingIndex = -1;
                            pendingPair = null;
                            // modify car list
                            if (floorCarsMap.containsKey(currentFloor)) {
                                carList = floorCarsMap.get(currentFloor);
                            }
                            // Rebuilt so each (start seq_id, end seq_id) maps to its index in the
                            // new carList.
                            carPositionMap.clear();
                            for (int i = 0; i < carList.size(); i++) {
                                carPositionMap.put(new NodePair(carList.get(i).getStartNode().getSeq_id(),
                                        carList.get(i).getEndNode().getSeq_id()), i);

                            }

                            if (locationsByFloorAndNumber.containsKey(currentFloor)) {
                                beaconsById = locationsByFloorAndNumber.get(currentFloor);
                            }

                            if (locationsByFloor.containsKey(currentFloor)) {
                                allSentinels = locationsByFloor.get(currentFloor);
                            }
                        }
                    }
                }

                // Cleared so each choice sums only the readings queued at that moment.
                floorRssiSums.clear();
            }
        } catch (NullPointerException npe) {
            // Logs only when the top stack frame differs from the last one logged, so a failure
            // repeating at one place is written once.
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

}
