/*
 * Runs three independent timer loops for a parking map. The first downloads map files for floors
 * not yet stored, the second fetches per-area availability for one floor, and the third re-invokes
 * a reload callback every five seconds. The download and floor loops tick every 500 ms from the
 * start and run at most one AsyncTask at a time on AppConfig.executor. They count attempts down
 * from AppConfig.getRetryTimes(), and their stop methods reset those counts. Success is handled in
 * onPostExecute, which stops the loop and notifies the listener. Listeners are read at call time,
 * so they can be set or cleared while a loop runs.
 */
package com.valbevel.background;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valbevel.module.http.FileTransferClient;
import com.valbevel.module.http.GarageClient;
import com.valbevel.tools.FileLogger;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.model.ApiResponse;
import com.valbevel.utils.model.AreaData;
import com.valbevel.utils.model.AreaData2;
import com.valbevel.utils.model.FloorStatus;
import com.valbevel.utils.database.FloorAreaDao;
import com.valbevel.utils.database.FloorStatusDao;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.ImageCategory;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.ResultStatus;
import com.valbevel.utils.enums.YesNo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ParkingMapLoader {
    private Timer mapTimer;
    private PreferencesDao session;
    private FileLogger logger;
    private Gson gson;
    private Context context;
    private DownloadListener downloadListener;
    private FloorListener floorListener;
    private ReloadListener reloadListener;
    /**
     * Remaining map attempts. With R from AppConfig.getRetryTimes(), the task is launched R + 1
     * times before failure is reported, because the loop ends when the count drops below -1.
     */
    private Integer mapRetryCount = AppConfig.getRetryTimes();
    private MapDownloadTask mapDownloadTask;
    private Timer floorTimer;
    private Timer reloadTimer;
    private Integer floorRetryCount = AppConfig.getRetryTimes();
    private FloorInfoTask floorInfoTask;
    /**
     * Set true only after online floor data has been parsed and stored; the offline path leaves it
     * unchanged, and only setFloorLoaded clears it.
     */
    private boolean floorLoaded = false;

    public ParkingMapLoader(Context context) {
        this.logger  = new FileLogger();
        this.logger.debugEnabled = AppConfig.isDebugModel();
        this.gson = new Gson();
        this.context = context;
        this.session = new PreferencesDao(this.context);
    }

    public boolean getFloorLoaded() {
        return floorLoaded;
    }

    public void setFloorLoaded(boolean floorLoaded) {
        this.floorLoaded = floorLoaded;
    }

    public void setDownloadListener (DownloadListener listener) {
        this.downloadListener = listener;

    }

    public void clearDownloadListener () {
        this.downloadListener = null;
    }

    public void setFloorListener (FloorListener listener) {
        this.floorListener = listener;
    }

    public void clearFloorListener () {
        this.floorListener = null;
    }

    public void setReloadListener (ReloadListener listener) {
        this.reloadListener = listener;
    }

    public void clearReloadListener () {
        this.reloadListener = null;
    }

    /**
     * True from startMapDownload until stopMapDownload, which runs on success or once retries are
     * exhausted.
     */
    public boolean isMapDownloading() {
        return (this.mapTimer != null);
    }

    /**
     * The first tick fires at once; later ticks every 500 ms start a download only when the
     * previous one is no longer running.
     */
    public void startMapDownload() {
        logger.writeLogFile(LogLevel.I.getVal(), "場域地圖下載開始");
        logger.info("NavergationThread", "場域地圖下載開始");
        if ( this.mapTimer != null) {
            this.mapTimer.cancel();
        }
        this.mapTimer = new Timer();
        // 下載地圖
        this.mapTimer.schedule(new MapDownloadTimerTask(), 0, 500);
    }

    /**
     * Resetting the count gives a later startMapDownload the full budget again. A MapDownloadTask
     * already running is not cancelled and may still post its result.
     */
    public void stopMapDownload() {
        logger.writeLogFile(LogLevel.I.getVal(), "場域地圖下載關閉");
        logger.info("NavergationThread", "場域地圖下載關閉");

        if ( this.mapTimer != null) {
            this.mapTimer.cancel();
        }
        this.mapTimer = null;
        this.mapRetryCount = AppConfig.getRetryTimes();
    }

    /**
     * floor selects which floor to fetch; isInternet false skips the network and rebuilds the
     * result from stored area counts.
     */
    public void startFloorLoad(String floor, boolean isInternet) {
        logger.writeLogFile(LogLevel.I.getVal(), "樓層資訊開始");
        logger.info("NavergationThread", "樓層資訊開始");

        if ( this.floorTimer != null) {
            this.floorTimer.cancel();
        }
        this.floorTimer = new Timer();
        //樓層資訊取得
        this.floorTimer.schedule(new FloorInfoTimerTask(floor, isInternet), 0, 500);
    }

    public void stopFloorLoad() {
        logger.writeLogFile(LogLevel.I.getVal(), "樓層資訊關閉");
        logger.info("NavergationThread", "樓層資訊關閉");

        if ( this.floorTimer != null) {
            this.floorTimer.cancel();
        }
        this.floorTimer = null;
        this.floorRetryCount = AppConfig.getRetryTimes();
    }

    public boolean isFloorLoading() {
        return (this.floorTimer != null);
    }

    /**
     * The arguments are captured once by ReloadTimerTask and handed back unchanged to the
     * ReloadListener on every tick, the first after five seconds.
     */
    public void startReload(String floor, Map<String, Integer> map, float controlLeft, float controlTop, float controlRight, float controlBottom, View.OnClickListener listener, float alpha, Map mSpotInfoMap) {
        logger.writeLogFile(LogLevel.I.getVal(), "重置載入開始");
        logger.info("NavergationThread", "重置載入開始");

        if ( this.reloadTimer != null) {
            this.reloadTimer.cancel();
        }
        this.reloadTimer = new Timer();
        // 每五秒重新載入
        this.reloadTimer.schedule(new ReloadTimerTask(floor, map, controlLeft, controlTop, controlRight, controlBottom, listener, alpha, mSpotInfoMap), 5000, 5000);
    }

    public void stopReload() {
        logger.writeLogFile(LogLevel.I.getVal(), "重置載入關閉");
        logger.info("NavergationThread", "重置載入關閉");

        if ( this.reloadTimer != null) {
            this.reloadTimer.cancel();
        }
        this.reloadTimer = null;
    }

    /**
     * true arrives from onPostExecute on the main thread; false arrives from the timer thread once
     * retries are exhausted.
     */
    public interface DownloadListener {
        void onMapDownloaded(boolean success);
    }

    /**
     * Gets the floor list from the main thread on success, or null from the timer thread once
     * retries are exhausted.
     */
    public interface FloorListener {
        void onFloorInfo(List<FloorStatus> floorStatus);
    }

    /**
     * Called on the Timer's own background thread, not the main thread.
     */
    public interface ReloadListener {
        void onReload(String floor, Map<String, Integer> map, float controlLeft, float controlTop, float controlRight, float controlBottom, View.OnClickListener listener, float alpha, Map mSpotInfoMap);
    }

    private class MapDownloadTimerTask extends TimerTask {
        @Override
        public void run() {
            // A tick acts only when no download is in flight, so a slow transfer neither overlaps
            // another nor uses up retries.
            if ( mapDownloadTask == null || mapDownloadTask.isCancelled() || mapDownloadTask.getStatus().equals(AsyncTask.Status.FINISHED) ) {
                if ( mapDownloadTask != null) {
                    mapDownloadTask.cancel(true);
                }
                // 超過重試次數則結束
                mapRetryCount--;
                // Example with getRetryTimes() of 3: launches leave the count at 2, 1, 0 and -1,
                // logged as attempts 1 to 4. The fifth idle tick reaches -2, stops the timer and
                // reports failure.
                if (mapRetryCount < -1) {
                    logger.writeLogFile(LogLevel.E.getVal(), "下載場域地圖失敗並且結束");
                    logger.info("NavergationThread", "下載場域地圖失敗並且結束");

                    stopMapDownload();

                    if ( downloadListener != null) {
                        downloadListener.onMapDownloaded(false);
                    }
                } else {
                    logger.writeLogFile(LogLevel.I.getVal(), "下載場域地圖第" + (AppConfig.getRetryTimes() - mapRetryCount) + "次");
                    logger.info("NavergationThread", "下載場域地圖第" + (AppConfig.getRetryTimes() - mapRetryCount) + "次");
                    if ( mapDownloadTask == null || mapDownloadTask.isCancelled() || mapDownloadTask.getStatus().equals(AsyncTask.Status.FINISHED) ) {
                        mapDownloadTask = new MapDownloadTask();
                        mapDownloadTask.executeOnExecutor(AppConfig.executor);
                    }
                }
            }
        }
    }

    class MapDownloadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            ApiResponse response = downloadMaps(objects);
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleDownloadResult((ApiResponse) result);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            onDownloadProgress((Long[]) progress);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Downloads the map for each stored FloorStatus not yet marked downloaded. A floor is
         * marked as soon as its file saves, so after a failure the next attempt resumes with the
         * remaining floors. The first failing floor ends the walk and its response is returned. An
         * empty list, or every floor already downloaded, yields SUCCESS, which stops the loop on
         * the first attempt.
         */
        protected ApiResponse downloadMaps(Object... objects) {
            ApiResponse response = new ApiResponse();
            try {
                FloorStatusDao floorStatusDao = new FloorStatusDao(context);
                List<FloorStatus> floorStatuss = floorStatusDao.getAll();
                FileTransferClient fileTransferClient = new FileTransferClient(context);
                // The 2-second connect and read timeouts make a stalled transfer fail soon, so the
                // 500 ms loop can try again.
                fileTransferClient.setConnectTimeout(2000);
                fileTransferClient.setReadTimeout(2000);
                if (floorStatuss.size() > 0) {
                    for (FloorStatus floorStatus : floorStatuss) {
                        if (floorStatus.isDownload() == false ) {
                            logger.info("NavergationThread", " -------------開始下載：" + floorStatus.getDownloadUrl() + "------------");
                            logger.writeLogFile(LogLevel.I.getVal(), "-------------開始下載：" + floorStatus.getDownloadUrl() + "------------");

                            fileTransferClient.setDownloadListener(new FileTransferClient.DownloadListener() {
                                @Override
                                public void onProgress(long total, long current) {
                                    // Byte counts go to onProgressUpdate on the main thread, total
                                    // first and current second, which is the order
                                    // onDownloadProgress reads.
                                    publishProgress(new Long[]{total, current});
                                }
                            });
                            // 儲存檔案
                            response = fileTransferClient.saveFileFromURL(floorStatus.getDownloadUrl(),ImageCategory.PARKING_MAP.getDir_path(),floorStatus.getMapUrl());
                            logger.writeLogFile(LogLevel.I.getVal(), "-------------下載結束：" + floorStatus.getDownloadUrl() + "------------");
                            if ( response == null || response.getStatus() == null ) {
                                response.setStatus(ResultStatus.FAIL.getVal());
                                return response;
                            } else {
                                if ( response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                                    floorStatusDao.setDownloaded(floorStatus.getFloor(), true);
                                } else {
                                    return response;
                                }
                            }
                        } else {
                            // An already downloaded floor still sets SUCCESS, so the result is set
                            // even when no floor needs work.
                            response.setStatus(ResultStatus.SUCCESS.getVal());
                        }
                    }
                } else {
                    response.setStatus(ResultStatus.SUCCESS.getVal());
                }
            } catch (Exception e) {
                response.setStatus(ResultStatus.FAIL.getVal());
                response.setMessage(e.getMessage());
                logger.info(LogLevel.E.getVal(), "DownloadSVGLoad Exception：" + e.getMessage());
            }
            return response;
        }

        protected void onDownloadProgress(Long... progress) {
            logger.writeLogFile(LogLevel.I.getVal(), "目前下載：" + progress[1] + "/" + progress[0]);
            logger.info("NavergationThread", "目前下載：" + progress[1] + "/" + progress[0]);

        }

        /**
         * On success the loop is stopped before the listener hears true. Failure only logs, and
         * the next tick retries while the budget lasts.
         */
        protected void handleDownloadResult(ApiResponse result) {
            // 下載成功
            if (result.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                stopMapDownload();

                logger.writeLogFile(LogLevel.I.getVal(), "下載場域地圖成功");
                logger.info("NavergationThread", "下載場域地圖成功");

                if ( downloadListener != null) {
                    downloadListener.onMapDownloaded(true);
                }
            } else {
                logger.writeLogFile(LogLevel.E.getVal(), "下載場域地圖失敗：" + result.getStatus() + "_" + result.getMessage());
                logger.info("NavergationThread", "下載場域地圖失敗：" + result.getStatus() + "_" + result.getMessage());
            }
        }
    }

    /**
     * Follows the same retry pattern as MapDownloadTimerTask, with its own task reference and
     * count. Each FloorInfoTask receives floor and isInternet.
     */
    private class FloorInfoTimerTask extends TimerTask {
        String floor;
        boolean isInternet;
        public FloorInfoTimerTask(String floor, boolean isInternet) {
            this.floor = floor;
            this.isInternet = isInternet;
        }

        @Override
        public void run() {
            if ( floorInfoTask == null || floorInfoTask.isCancelled() || floorInfoTask.getStatus().equals(AsyncTask.Status.FINISHED) ) {
                if ( floorInfoTask != null) {
                    floorInfoTask.cancel(true);
                }
                floorRetryCount--;
                if ( floorRetryCount < -1 ) {
                    logger.writeLogFile(LogLevel.E.getVal(), "樓層資訊失敗並且結束");
                    logger.info("NavergationThread", "樓層資訊失敗並且結束");

                    stopFloorLoad();
                    if ( floorListener != null) {
                        // A null list tells the listener that no floor data could be obtained.
                        floorListener.onFloorInfo(null);
                    }
                } else {
                    logger.writeLogFile(LogLevel.I.getVal(), "樓層資訊第" + (AppConfig.getRetryTimes() - floorRetryCount) + "次");
                    logger.info("NavergationThread", "樓層資訊第" + (AppConfig.getRetryTimes() - floorRetryCount) + "次");

                    if ( floorInfoTask == null || floorInfoTask.isCancelled() || floorInfoTask.getStatus().equals(AsyncTask.Status.FINISHED) ) {
                        floorInfoTask = new FloorInfoTask(floor, isInternet);
                        floorInfoTask.executeOnExecutor(AppConfig.executor);
                    }
                }
            }
        }
    }

    class FloorInfoTask extends AsyncTask {
        String floor;
        boolean isInternet;

        public FloorInfoTask(String floor, boolean isInternet) {
            this.floor = floor;
            this.isInternet = isInternet;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            ApiResponse response = fetchFloorInfo(objects);
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleFloorInfo((ApiResponse) result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * The online call uses AppConfig's fast timeout for both connect and read, for the
         * member's current garage and the requested floor. Offline returns SUCCESS with no
         * payload, so handleFloorInfo builds the data locally.
         */
        protected ApiResponse fetchFloorInfo(Object... objects) {
            ApiResponse response = new ApiResponse();
            try {
                if ( isInternet ) {
                    GarageClient garageClient = new GarageClient(context);
                    garageClient.setConnectTimeout(AppConfig.getConneTimeoutFast());
                    garageClient.setReadTimeout(AppConfig.getConneTimeoutFast());
                    response = garageClient.garageFloorAvailable(session.getMemberID(), session.getGarageId(), floor);
                } else {
                    response.setStatus(ResultStatus.SUCCESS.getVal());
                }
            } catch (Exception e ) {
                response.setStatus(ResultStatus.FAIL.getVal());
                response.setMessage(e.getMessage());
                logger.writeLogFile(LogLevel.E.getVal(), "FloorInfoLoad Exception：" + e.getMessage());
            }
            return response;
        }

        /**
         * Runs on the main thread. On success it either parses and stores the online data or
         * builds a one-floor list from stored counts. It then stops the loop and passes the list
         * to the listener. A parse or storage exception, or a non-success status, is only logged,
         * and the timer stays live to fetch again on a later tick.
         */
        protected void handleFloorInfo(ApiResponse result) {
            if (result.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                try {
                    List<FloorStatus> floorInfos = new ArrayList<>();

                    if ( isInternet ) {
                        logger.writeLogFile(LogLevel.I.getVal(), "取得樓層資訊API開始");
                        // Serialising the response back to JSON and reparsing it with a TypeToken
                        // turns whatever the client parsed into a typed List<FloorStatus>.
                        floorInfos = gson.fromJson(gson.toJson(result.getResponse()), new TypeToken<List<FloorStatus>>() {
                        }.getType());

                        for ( FloorStatus floorStatus : floorInfos ) {
                            // Only the first entry flagged as current is cleared, before the list
                            // is stored and sent to the listener.
                            if ( floorStatus.getCurrentFloor().equals(YesNo.YES.getFormat1()) ) {
                                floorStatus.setCurrentFloor(YesNo.NO.getFormat1());
                                break;
                            }
                        }

                        // Floor rows are batch-updated first, then each area row is looked up by
                        // garage, floor and area ID and updated.
                        FloorStatusDao floorStatusDao = new FloorStatusDao(context);
                        floorStatusDao.batchUpdate(floorInfos);

                        FloorAreaDao floorAreaDao = new FloorAreaDao(context);
                        for (int i = 0; i < floorInfos.size(); i++) {
                            for (AreaData areaData : floorInfos.get(i).getArea_data()) {
                                AreaData2 areaData2 = floorAreaDao.getByGarageFloorArea(session.getGarageId(), floorInfos.get(i).getFloor(), areaData.getAreaId());
                                // The cast makes this a float division. For example, 12 available
                                // of 48 bays gives 0.25; integer division would give 0. An area
                                // with no bays counts as one (no Infinity or NaN).
                                areaData2.setAvailablePercent(
                                        (float) areaData.getAreaAvailableCount() / Math.max(1, areaData2.getABayQty())
                                );
                                // The raw count is stored alongside the ratio; the offline branch
                                // below reads it back to rebuild area data.
                                areaData2.setAvailableCount(areaData.getAreaAvailableCount());
                                floorAreaDao.updateFloorArea(areaData2);
                            }
                        }
                        floorLoaded = true;
                    } else {
                        logger.writeLogFile(LogLevel.I.getVal(), "不需取得樓層資訊");

                        FloorAreaDao floorAreaDao = new FloorAreaDao(context);
                        // Rebuilds the requested floor from the counts last stored by an online
                        // load and marks it as the current floor.
                        List<AreaData2> areaDataDao2s = floorAreaDao.getByGarageFloor(session.getGarageId(), floor);
                        List<AreaData> areaDatas = new ArrayList<>();
                        for (AreaData2 areaDataDao2: areaDataDao2s) {
                            areaDatas.add(new AreaData(areaDataDao2.getAreaId(), areaDataDao2.getAvailableCount()));
                        }
                        FloorStatus floorInfo = new FloorStatus();
                        floorInfo.setFloor(floor);
                        floorInfo.setCurrentFloor(YesNo.YES.getFormat1());
                        floorInfo.setArea_data(areaDatas);

                        floorInfos.add(floorInfo);
                    }

                    // Because the loop stops before the listener runs, a listener that calls
                    // startFloorLoad again gets a new timer with a full retry budget.
                    stopFloorLoad();

                    logger.writeLogFile(LogLevel.I.getVal(), "樓層資訊成功");
                    logger.info("NavergationThread", "樓層資訊成功");
                    if ( floorListener != null) {
                        floorListener.onFloorInfo(floorInfos);
                    }
                } catch (Exception e) {
                    // The raw response is logged to show what failed to parse.
                    logger.writeLogFile(LogLevel.E.getVal(), result.getResponse() + "\n" + "樓層資訊解析失敗：" + e.getMessage());
                    logger.info("NavergationThread", result.getResponse() + "\n" + "樓層資訊解析失敗：" + e.getMessage());

                }
            } else {
                logger.writeLogFile(LogLevel.E.getVal(), "樓層資訊失敗：" + result.getStatus() + "_" + result.getResponse() + "_" + result.getMessage());
                logger.info("NavergationThread", "樓層資訊失敗：" + result.getStatus() + "_" + result.getResponse() + "_" + result.getMessage());
            }
        }
    }

    /**
     * Holds startReload's arguments. The maps are kept by reference, so changes the caller makes
     * to them show up on later ticks.
     */
    private class ReloadTimerTask extends TimerTask {
        String floor;
        Map<String, Integer> map;
        float controlLeft;
        float controlTop;
        float controlRight;
        float controlBottom;
        View.OnClickListener listener;
        float alpha;
        Map mSpotInfoMap;


        public ReloadTimerTask(String floor, Map<String, Integer> map, float controlLeft, float controlTop, float controlRight, float controlBottom, View.OnClickListener listener, float alpha, Map mSpotInfoMap) {
            this.floor = floor;
            this.map = map;
            this.controlLeft = controlLeft;
            this.controlTop = controlTop;
            this.controlRight = controlRight;
            this.controlBottom = controlBottom;
            this.listener = listener;
            this.alpha = alpha;
            this.mSpotInfoMap = mSpotInfoMap;
        }

        @Override
        public void run() {
            // The listener is read on each tick, so clearReloadListener stops callbacks while the
            // timer keeps running until stopReload.
            if ( reloadListener != null) {
                reloadListener.onReload(floor, map, controlLeft, controlTop, controlRight, controlBottom, listener, alpha, mSpotInfoMap);
            }
        }
    }
}
