package com.valbevel.services;

import android.app.Service;
import android.os.AsyncTask;
import android.os.Binder;
import com.valbevel.broadcast.BroadcastReceiver;
import com.valbevel.tools.FileLogger;
import com.valbevel.utils.enums.DoorType;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.model.BaySensor;
import com.valbevel.utils.model.BleDevice;
import com.valbevel.utils.model.GarageInfo;
import com.valbevel.utils.model.ParkingSpot;
import com.valbevel.utils.database.PreferencesDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BluetoothService extends Service implements BroadcastReceiver.OnReceiveListener{
    private static PreferencesDao parkingManager;

    private static HashMap<String, BaySensor> deviceSpaces;
    private GarageInfo lotInfo;
    public static String bleNamePrefix = "OutsideBLE_";//BLE開頭名稱

    private static ArrayList<BleDevice> allScanList;
    private static ArrayList<BleDevice> reservationQueue;
    private BleDevice currentDevice;
    private static final Object scanLock = new Object();
    private static final Object queueLock = new Object();

    private FileLogger logger = new FileLogger();
    /**
     * Starts at -100 and is overwritten by the scan task once the backlog size or callback rate
     * changes.
     */
    private int rssiThreshold = -100;
    private int enterCount = 0;
    public int scanCallbackCount = 1;


    /**
     * Takes scan results from allScanList in arrival order on a background thread and sets
     * rssiThreshold from the backlog size and scanCallbackCount.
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

        public BleScanTask(){
            // Results queued before the task exists are dropped, so the task starts from an empty
            // list.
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
                // The lock is held for the whole iteration, including handleDevice and the 1 ms
                // sleep, so anything else locking scanLock waits until the iteration ends.
                synchronized (scanLock){
                    scanSize = allScanList.size();
                    if(scanSize>0) {
                        sizeType=(int)(scanSize*0.1);
                        callbackCount=(int)(scanCallbackCount*0.1);
                        try {
                            // Both values are truncated tenths, so 57 queued results give 5. The
                            // filter is recomputed only when either tenth changes, not on every
                            // item.
                            if(sizeType!=preSizeType || preCallbackCount!=callbackCount){
                                logger.info("BluetoothService", "sizeType:" + sizeType + " ,bleSize:" + scanSize +" ,preSizeType:"+preSizeType+" ,preCallbackCount:"+scanCallbackCount + " ,bleFilterRssi:" + rssiFilter);
                                preSizeType=sizeType;
                                preCallbackCount=callbackCount;
                                // Adapt the RSSI filter to the backlog size and the callback rate
                                if(scanSize>50){
                                    // Above 50 queued results the filter rises with backlog and
                                    // callback rate. For example, 150 queued and 200 callbacks
                                    // give 200*(0.1+0.1)-100 = -60, while 100 queued and 10
                                    // callbacks give -99, which the floor below lifts to -90.
                                    rssiFilter= (int)(scanCallbackCount*(0.1+ 0.001*(scanSize-50)))-100;
                                    // The floor is -95 plus 0.1 per queued result over 50, so a
                                    // slow callback rate cannot keep the filter near -100 while
                                    // the backlog grows.
                                    if(rssiFilter<(-95+ 0.1*(scanSize-50)))
                                        rssiFilter=(int)(-95+ 0.1*(scanSize-50));
                                    rssiThreshold = rssiFilter;
                                }else{
                                    // At 50 or fewer queued results only the callback rate counts,
                                    // so 200 callbacks give 20-100 = -80.
                                    rssiThreshold = (int)(scanCallbackCount*0.1)-100;
                                }
                            }
                            // Takes the oldest result first. Removing index 0 shifts every
                            // remaining element.
                            currentDevice = allScanList.get(0);
                            allScanList.remove(0);
                            if (currentDevice != null) {
                                handleDevice(currentDevice.getDevice(), currentDevice.getRssi());
                            }
                        }catch (Exception e){
                            // Only the first exception from each distinct top stack frame is
                            // logged, so the same failure repeated for every scan result does not
                            // flood the log.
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
                            Thread.sleep(1);
                        }catch (InterruptedException e) {
                            logger.info("BluetoothService","InterruptedException:"+e.getMessage());
                            logger.writeLogFile(LogLevel.E.getVal(),"BLEMethod1AsyncTask InterruptedException: "+e.getMessage());
                        }
                    }
                }
            }
            // Results still queued when the loop stops are discarded, not handed to the next task.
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
     * Drains reservationQueue under queueLock and routes each device by its trimmed name.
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
            // Entries queued before the task exists are dropped.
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
                                        deviceName1 = deviceName1.replace("_P", "");
                                        if (deviceSpaces.containsKey(deviceName1))
                                            onScanResult(deviceName1, currentDevice.getRssi(), enterCount);
                                        else {
                                            logger.info("BluetoothService", "psdHashMap.size():" + deviceSpaces.size() + " ,space_total:" + lotInfo.getSpace_total() + " ,bleName: " + deviceName1);//error msg
                                            logger.writeLogFile(LogLevel.I.getVal(), "psdHashMap.size():" + deviceSpaces.size() + " ,space_total:" + lotInfo.getSpace_total() + " ,bleName: " + deviceName1);//error msg
                                        }
                                    }
                                    else{
                                        // Any other name is treated as an outside beacon. In an
                                        // in-door car park it is also passed to onSignalReceived.
                                        detectOutsideBeacon(deviceName1,currentDevice.getRssi());
                                        if(parkingManager.getCarParkType2()== DoorType.IN_DOOR.getVal())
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
                            // task.
                            Thread.sleep(2);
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

    public class LocalBinder extends Binder {

        /**
         * Gives bound clients the running service instance itself.
         */
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    public interface ServiceListener {


        public void onBLEScanChange(Boolean isScanning);

        public void onReserveChanged();

        public void onFindCarSuccess();

        public void onCarPositionChange(int index);

    }

    public interface NavigationListener {

        public void onSpaceUpdate(String nodeId, Map<String, Integer> wallMap, String picture, float moduleX, float moduleY, float straightX0, float straightY0);

        public void onPathUpdate(float startX0, float startY0, String picture, float x0, float y0, byte[] clusterID, ArrayList<Float> path_x, ArrayList<Float> path_y);

        public void onRouteUpdate(com.valbevel.androidsvg.e.o x0, com.valbevel.androidsvg.e.o y0);

        public void onNavigationStart();

        public void onNavigationStop();

        public void highlightRoute(com.valbevel.androidsvg.e.o path_x, com.valbevel.androidsvg.e.o path_y);

        public void onNodeReached(ParkingSpot node);

        public void onAlreadyParked();

        public void onFloorChanged();

        public void onDeviceFound();

        public void onTrackingStop();

    }


}
