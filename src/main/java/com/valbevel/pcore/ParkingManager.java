/*
 * Runs the parking workflows for an Activity as background jobs: loading garage data into local
 * stores, refreshing the parking-space list, locating the user's car, and polling for a valid
 * reservation. Each workflow pairs a java.util.Timer, which decides when work starts, with an
 * AsyncTask kept in a field. A new task is created only when the stored one is null, cancelled or
 * finished. Results reach the caller through the single ValbevelCallback from onPostExecute. An
 * init run is skipped while an init or space-list task is busy, and a first load from the bundled
 * asset reschedules itself so that a server check follows.
 */
package com.valbevel.pcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valbevel.broadcast.BroadcastAction;
import com.valbevel.background.ParkingMapLoader;
import com.valbevel.module.http.GarageClient;
import com.valbevel.module.http.ParkingApi;
import com.valbevel.module.http.ReserveApi;
import com.valbevel.pcore.enums.ValbevelErrorCodeEnum;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.model.ApiResponse;
import com.valbevel.utils.model.AreaData2;
import com.valbevel.utils.model.BaySensor;
import com.valbevel.utils.model.BayRecord;
import com.valbevel.utils.model.FloorStatus;
import com.valbevel.utils.model.GarageInfo;
import com.valbevel.utils.model.ParkingSpot;
import com.valbevel.utils.database.FloorAreaDao;
import com.valbevel.utils.database.FloorStatusDao;
import com.valbevel.utils.database.ParkingLaneStore;
import com.valbevel.utils.database.ParkingSpaceDetailDao;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.ErrorCode;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.ResultStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ParkingManager - 泊車管理器
 *
 * 管理泊車相關的 API 呼叫、背景任務、定時任務與回呼事件。
 * 同時提供開始初始化、取得車位清單、尋車、取得合法預約資料等服務方法。
 */
public class ParkingManager {

    /**
     * The constructor turns debug output on or off from AppConfig.isDebugModel().
     */
    private FileLogger logger = new FileLogger();

    private Activity activity;
    /**
     * Preference store shared by every task: it holds the data version, garage id, member and
     * record ids, walk time and the tracking result, and tasks both read and write it.
     */
    private PreferencesDao carPrefs;
    /**
     * One Gson instance reused by the background tasks to serialize and parse payloads.
     */
    private Gson gson = new Gson();
    /**
     * Each task field holds the latest AsyncTask of its workflow, so its state (running,
     * cancelled, finished) decides whether a new task may start.
     */
    private InitDataTask initDataTask;
    private ParkingSpaceListTask parkingSpaceTask;
    private FindMyCarTask findCarTask;
    /**
     * Non-null from scheduleInitData until cancelInitData, which is what isInitDataScheduled
     * reports.
     */
    private Timer initDataTimer = null;
    /**
     * One-shot timeout for a car search; null whenever no timeout is pending.
     */
    private Timer searchCarTimer = null;
    /**
     * Repeating poll timer; cancelled and set to null on the first successful reservation fetch.
     */
    private Timer validReserveTimer;
    private ValidReserveTask validReserveTask;

    /**
     * May be null; every callback site checks it before calling.
     */
    private ValbevelCallback callback;

    /**
     * 回呼介面：接收泊車非同步操作的完成結果
     */
    public interface ValbevelCallback {
        /** 資料初始化完成 */
        void onInitData();

        /** 取得車位清單完成 */
        void onParkingSpaceList();

        /** 尋車結果，found=true 表示找到車位 */
        void onFindMyCar(boolean found);

        /** 取得有效預約記錄結果 */
        void onGetValidReserveRecord(Object record);

        /** 操作發生錯誤 */
        void onError(String code, String message);
    }

    /**
     * 建構函式
     * @param activity 主要 Activity，用於建立 PreferencesDao 與作為 Context
     */
    public ParkingManager(Activity activity) {
        logger.debugEnabled = AppConfig.isDebugModel();
        this.activity = activity;
        // Preferences are bound to the Activity so all inner tasks read the same stored values.
        carPrefs = new PreferencesDao(activity);
    }

    /**
     * 立即排程執行資料初始化（初始延遲 0ms）
     * @param memberID 會員ID
     */
    public void startInitData(String memberID) {
        // A delay of 0 makes the timer thread run InitDataTimerTask at once.
        scheduleInitData(memberID, 0);
    }

    /**
     * 排程執行資料初始化，若已有任務在執行則先取消後再重新排程
     * @param memberID 會員ID
     * @param delayMs  延遲毫秒數
     */
    public void scheduleInitData(String memberID, long delayMs) {

        logger.info("ValbevelThread", "開始資料初始化");
        logger.writeLogFile(LogLevel.I.getVal(), "開始資料初始化");

        // A cancelled Timer cannot schedule again, so the old one is dropped and a fresh one
        // created; this also discards a pending run with an earlier memberID or delay.
        if (initDataTimer != null) {
            initDataTimer.cancel();
        }
        initDataTimer = new Timer();
        // One-shot schedule; InitDataTimerTask itself decides at run time whether an InitDataTask
        // may start.
        initDataTimer.schedule(new InitDataTimerTask(memberID), delayMs);
    }

    /**
     * 取消初始化資料排程，將 initDataTimer 設為 null
     */
    public void cancelInitData() {

        logger.info("ValbevelThread", "關閉資料初始化");
        logger.writeLogFile(LogLevel.I.getVal(), "關閉資料初始化");

        if (initDataTimer != null) {
            initDataTimer.cancel();
        }
        // onPostExecute of InitDataTask calls this on both success and failure, so the scheduled
        // flag clears when a run completes.
        initDataTimer = null;
    }

    /**
     * 判斷初始化資料排程是否仍在執行
     * @return true 表示排程中，false 表示未排程
     */
    public boolean isInitDataScheduled() {
        // True from scheduling until cancelInitData; it also stays true after the timer task
        // returned early because another task was busy, since that path does not reset the timer.
        boolean isInit = (initDataTimer != null);
        logger.writeLogFile(LogLevel.I.getVal(), "是否正執行資料初始化 ：" + isInit);
        logger.info("ValbevelThread", "是否正執行資料初始化：" + isInit);
        return isInit;
    }

    /**
     * 取得車位清單
     * @param memberID         會員ID
     * @param refreshFullList  傳給車位資料儲存的旗標
     */
    public void requestParkingSpaces(String memberID, boolean refreshFullList) {
        logger.info("ValbevelThread", "開始取得車場車位一覽");
        logger.writeLogFile(LogLevel.I.getVal(), "開始取得車場車位一覽");

        // A call made while a list task is still running is ignored, along with its
        // refreshFullList flag.
        if (parkingSpaceTask == null || parkingSpaceTask.isCancelled() ||
                parkingSpaceTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            logger.info("ValbevelThread", "開始取得車場車位一覽 task");
            logger.writeLogFile(LogLevel.I.getVal(), "開始取得車場車位一覽 task");
            parkingSpaceTask = new ParkingSpaceListTask(memberID, refreshFullList);
            parkingSpaceTask.executeOnExecutor(AppConfig.executor);
        }
    }

    /**
     * 啟動尋車流程
     *
     * 1. 重設既有搜車定時器，重新建立一個計時器，超過時間未找到車輛則觸發逾時回呼。
     * 2. 若 findCarTask 為 null、已取消或已完成，則重新建立並執行。
     */
    public void startFindCar() {
        logger.info("ValbevelThread", "開始找愛車");
        logger.writeLogFile(LogLevel.I.getVal(), "開始找愛車");

        // Each call restarts the timeout window: the old timer is cancelled and nulled, so the
        // null check below always passes.
        stopSearchCarTimer();
        if (searchCarTimer == null) {
            logger.info("ValbevelThread", "start SearchCarTimer");
            searchCarTimer = new Timer();
            // Fires once after getSearchCarWaitScanTime() ms; SearchCarTimerTask then starts
            // SearchCarTimeoutTask, which cancels findCarTask and reports onFindMyCar(false).
            searchCarTimer.schedule(new SearchCarTimerTask(), AppConfig.getSearchCarWaitScanTime());
        }

        if (findCarTask == null || findCarTask.isCancelled() ||
                findCarTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            // Member and record ids are read from preferences when the task is created, not when
            // it runs.
            findCarTask = new FindMyCarTask(
                    carPrefs.getMemberID(),
                    carPrefs.getRecordID());
            findCarTask.executeOnExecutor(AppConfig.executor);
        }
    }

    /**
     * 開始定時取得有效停車預約記錄
     *
     * @param memberID 會員ID
     */
    public void startValidReserve(String memberID) {
        logger.info("ValbevelThread", "開始取得合法預約資料");
        logger.writeLogFile(LogLevel.I.getVal(), "開始取得合法預約資料");
        // Restarting cancels the old poll and interrupts an in-flight request, so polling for a
        // previous memberID stops.
        if (validReserveTimer != null) {
            validReserveTimer.cancel();
            if (validReserveTask != null && !validReserveTask.isCancelled() &&
                    !validReserveTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                validReserveTask.cancel(true);
            }
        }
        validReserveTimer = new Timer();
        // Polls right away and then every getRetryPostTime() ms; a tick is skipped while the
        // previous request is still running.
        validReserveTimer.schedule(new ValidReserveTimerTask(memberID), 0, AppConfig.getRetryPostTime());
    }

    /**
     * 停止搜車定時器，並將 searchCarTimer 設為 null
     */
    public void stopSearchCarTimer() {
        if (searchCarTimer != null) {
            logger.info("ValbevelThread", "closeSearchCarTimer");
            searchCarTimer.cancel();
            searchCarTimer = null;
        }
    }

    /**
     * 取消尋車任務，若 findCarTask 仍在執行則呼叫 cancel(true)
     */
    public void cancelFindCar() {
        if (findCarTask != null &&
                (!findCarTask.isCancelled() || !findCarTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            // With cancel(true) the worker thread may be interrupted, and AsyncTask then calls
            // onCancelled instead of onPostExecute, so no result reaches the callback.
            findCarTask.cancel(true);
        }
    }

    /**
     * 停止有效預約定時器，並取消執行中的有效預約任務
     */
    public void stop() {
        // Only reservation polling is stopped; the init and search timers are left as they are,
        // and the cancelled reservation timer is replaced by the next startValidReserve.
        if (validReserveTimer != null) {
            validReserveTimer.cancel();
            if (validReserveTask != null && !validReserveTask.isCancelled() &&
                    !validReserveTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                validReserveTask.cancel(true);
            }
        }
    }

    /**
     * 設定泊車回呼介面
     * @param callback 要設定的回呼介面實作
     */
    public void setCallback(ValbevelCallback callback) {
        this.callback = callback;
    }

    // ─────────────────────────────────────────────
    // 內部類別
    // ─────────────────────────────────────────────

    /**
     * InitDataTask 背景執行緒物件，用於背景載入或更新車場資料並寫入本地
     */
    private class InitDataTask extends AsyncTask {
        /**
         * Used to open the asset file and to build the API client and database helpers.
         */
        Context context;
        String memberID;
        /**
         * Set in doInBackground and read in onPostExecute to choose between notifying the caller
         * and rescheduling a server check.
         */
        boolean fromAssets; // 資料是否來源為 assets（ini 檔）

        public InitDataTask(Context context, String memberID) {
            this.context = context;
            this.memberID = memberID;
        }

        @Override
        protected Object doInBackground(Object[] para) {

            // Stays false if the API call fails or the first store write fails.
            boolean result = false;
            try {
                logger.info("ValbevelThread", "目前Ver. " + carPrefs.getDataVer());
                logger.writeLogFile(LogLevel.I.getVal(), "目前Ver. " + carPrefs.getDataVer());
                String responseStr = "";

                // A negative stored version means no garage data yet, so the bundled
                // garageData.ini asset seeds the stores instead of a network call.
                if (carPrefs.getDataVer() < 0) {
                    logger.info("ValbevelThread", "載入資料ini初始化");
                    logger.writeLogFile(LogLevel.I.getVal(), "載入資料ini初始化");
                    InputStream in = context.getAssets().open("garageData.ini");
                    try {
                        InputStreamReader inputStreamReader = new InputStreamReader(in);
                        BufferedReader reader = new BufferedReader(inputStreamReader);
                        StringBuffer sb = new StringBuffer("");
                        String str = "";
                        // readLine strips line breaks and the lines are joined directly, so the
                        // asset's JSON must not depend on newlines.
                        while ((str = reader.readLine()) != null) {
                            sb.append(str);
                        }
                        responseStr = sb.toString();
                    } finally {
                        // The stream is closed even when reading throws; the exception still goes
                        // to the IOException catch below.
                        in.close();
                    }
                    fromAssets = true;
                } else {
                    logger.info("ValbevelThread", "檢查資料更新");
                    logger.writeLogFile(LogLevel.I.getVal(), "檢查資料更新");
                    fromAssets = false;
                    ParkingApi api = new ParkingApi(context);
                    // Sends the stored version along with the garage id saved by an earlier run.
                    ApiResponse response = api.getGarageData(memberID, carPrefs.getGarageId(), carPrefs.getDataVer());
                    if (response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                        // An empty payload means there is no update: responseStr stays empty, the
                        // update block is skipped, and the task still returns true.
                        if ("".equals(response.getResponse())) {
                            responseStr = "";
                        } else {
                            // The whole ApiResponse is written back to JSON, so both branches
                            // yield text whose "response" key holds the payload; the asset file is
                            // expected to have the same shape.
                            responseStr = gson.toJson(response); //前面已確認response部分成功
                        }
                    } else {
                        //取得失敗
                        return false;
                    }
                }
                if (!"".equals(responseStr)) {

                    logger.info("ValbevelThread", "開始資料更新");
                    logger.writeLogFile(LogLevel.I.getVal(), "開始資料更新");

                    //Init
                    Gson gson = new Gson();
                    String responseStr2 = responseStr;
                    JSONObject jsonObject1 = new JSONObject(responseStr2);
                    // The payload under "response" is read as text and parsed again. Every key
                    // read below is required, and a missing one throws JSONException, which is
                    // caught and logged with code 203001.
                    JSONObject jsonObject2 = new JSONObject(jsonObject1.getString("response"));

                    ParkingLaneStore mlStore = new ParkingLaneStore(context);

                    //RESPONSE : floor_sensor_data
                    carPrefs.setEnterFloorSensorData(jsonObject2.getString("floor_sensor_data"));
                    ArrayList<ParkingSpot> floorSensorData = gson.fromJson(jsonObject2.getString("floor_sensor_data"), new TypeToken<ArrayList<ParkingSpot>>() {
                    }.getType());
                    // Replaces every stored lane/sensor row; a false return aborts the update
                    // before the garage settings or version are written.
                    result = mlStore.replaceAll(floorSensorData);
                    if (!result) {
                        return false;
                    }

                    //RESPONSE : garage_data
                    carPrefs.setEnterGarageData(jsonObject2.getString("garage_data"));
                    GarageInfo garageInfo = gson.fromJson(jsonObject2.getString("garage_data"), GarageInfo.class);
                    // The garage settings are copied into preferences; the garage id saved here is
                    // the one later list and init calls send.
                    carPrefs.setGarageName(garageInfo.getGarage_name());
                    carPrefs.setIsLocalOnAWS(garageInfo.getIsLocalOnAWS());
                    carPrefs.setGateControl(garageInfo.getFlow_gatecontrol());
                    carPrefs.setTwoWayDriving(garageInfo.getTwo_way_driving());
                    carPrefs.setCarparktType(garageInfo.getFlow_carparkt_type());
                    String garageID = garageInfo.getGarage_id();
                    carPrefs.setGarageId(garageID);
                    logger.info("ValbevelThread", "init garage id = " + carPrefs.getGarageId());

                    //RESPONSE : changeReserveSpace
                    if (jsonObject2.getString("changeReserveSpace").contains("no")) {
                        carPrefs.setIsChangeReserveSpace(false);
                    } else {
                        carPrefs.setIsChangeReserveSpace(true);
                    }

                    //RESPONSE : garage_gate_data
                    String responseStr3 = jsonObject2.getString("garage_gate_data");
                    ArrayList<BayRecord> gateData = gson.fromJson(responseStr3, new TypeToken<ArrayList<BayRecord>>() {
                    }.getType());
                    carPrefs.setEnterGarageGateData(responseStr3);

                    //RESPONSE : image_data
                    List<Map> image_data = gson.fromJson(jsonObject2.getString("image_data"), new TypeToken<List<Map>>() {
                    }.getType());
                    List<FloorStatus> image_data2 = gson.fromJson(jsonObject2.getString("image_data"), new TypeToken<List<FloorStatus>>() {
                    }.getType());

                    Pattern p = Pattern.compile("(?<=//)[^/]+", Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(garageInfo.getMapURL());
                    FloorAreaDao dao = new FloorAreaDao(context);
                    // The area table is cleared before rebuilding, so floors dropped from the
                    // payload do not linger.
                    dao.clearAll();
                    String floorID = "";
                    String filePath = "";
                    // When this flag is 1, map files sit in a folder named after the garage id, so
                    // the path gains "<garageId>/".
                    if (carPrefs.getIsLocalOnAWS() == 1) {
                        filePath = carPrefs.getGarageId() + "/";
                    }
                    for (int i = 0; i < image_data.size(); i++) {
                        floorID = image_data.get(i).get("floor").toString();
                        // area_data arrives as generic Gson values inside the map, so it is
                        // serialized again and parsed as a typed AreaData2 list.
                        List<AreaData2> areaData = gson.fromJson(gson.toJson(image_data.get(i).get("area_data")), new TypeToken<List<AreaData2>>() {
                        }.getType());
                        // Gson reads numbers inside raw maps as Double, so a shift of 12 arrives
                        // as 12.0, its text "12.0" parses to 12.0f, and unparsable text becomes 0.
                        dao.batchInsert(garageInfo.getGarage_id(), floorID, ToolUtils.parseFloatOrZero(image_data.get(i).get("X_Shift").toString()).floatValue(), ToolUtils.parseFloatOrZero(image_data.get(i).get("Y_Shift").toString()).floatValue(), areaData);
                        // With garage "G1", floor "B1" and the AWS flag set to 1, the local name
                        // is "G1_B1.svg" and the download URL is the rewritten base plus
                        // "G1/B1.svg".
                        image_data2.get(i).setMapUrl(garageInfo.getGarage_id() + "_" + image_data.get(i).get("floor") + ".svg");
                        image_data2.get(i).setDownloadUrl(m.replaceFirst(garageInfo.getGarage_domain()) + filePath + image_data.get(i).get("floor") + ".svg");
                    }

                    //RESPONSE : image_data
                    FloorStatusDao fsDao = new FloorStatusDao(context);
                    // The floor status table is rebuilt from the FloorStatus list that now carries
                    // map names and download URLs.
                    fsDao.clearAll();
                    fsDao.batchInsert(image_data2);

                    //dataVer
                    carPrefs.setDataVer(jsonObject2.getInt("dataVer"));
                    logger.info("ValbevelThread", "更新Ver. " + carPrefs.getDataVer());
                    logger.writeLogFile(LogLevel.I.getVal(), "更新Ver. " + carPrefs.getDataVer());

                    //Map DownLoad
                    ParkingMapLoader mapLoader = new ParkingMapLoader(context);
                    // Map downloads start after the floor statuses that hold their URLs are
                    // stored.
                    mapLoader.startMapDownload();

                } else {
                    logger.info("ValbevelThread", "無更新Ver.");
                    logger.writeLogFile(LogLevel.I.getVal(), "無更新Ver.");
                }

                // Reached both after a full update and when there is no update.
                result = true;

            } catch (IOException e) {
                // All three catches log the same 203001 code with the exception text.
                logger.writeLogFile(LogLevel.E.getVal(), "initData()  error code：" + ValbevelErrorCodeEnum._203001.getCode()
                        + "_" + ValbevelErrorCodeEnum._203001.getMsg() + " " + e.getMessage());
            } catch (JSONException e) {
                logger.writeLogFile(LogLevel.E.getVal(), "initData()  error code：" + ValbevelErrorCodeEnum._203001.getCode()
                        + "_" + ValbevelErrorCodeEnum._203001.getMsg() + " " + e.getMessage());
            } catch (Exception e) {
                logger.writeLogFile(LogLevel.E.getVal(), "initData()  error code：" + ValbevelErrorCodeEnum._203001.getCode()
                        + "_" + ValbevelErrorCodeEnum._203001.getMsg() + " " + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {

            // doInBackground always returns a Boolean, so the cast holds.
            boolean success = (Boolean) result;
            if (success) {
                logger.info("ValbevelThread", "資料初始化成功");
                logger.writeLogFile(LogLevel.I.getVal(), "資料初始化成功");
                // Clears the scheduled flag before any reschedule below sets it again.
                cancelInitData();
                if (!fromAssets) {
                    if (callback != null) {
                        callback.onInitData();
                    }
                } else {
                    // After seeding from the asset, a second run 500 ms later takes the network
                    // branch (the stored version is no longer negative) to check for newer data;
                    // onInitData fires only after that run succeeds.
                    scheduleInitData(memberID,500);
                }
            } else {
                logger.error("ValbevelThread", "資料初始化失敗");
                logger.writeLogFile(LogLevel.I.getVal(), "資料初始化失敗");
                cancelInitData();
                if (callback != null) {
                    // Every init failure is reported with the same 203001 code and message.
                    callback.onError(ValbevelErrorCodeEnum._203001.getCode(),ValbevelErrorCodeEnum._203001.getMsg());
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * InitDataTimerTask TimerTask 物件，用於定時觸發背景執行緒物件執行初始化動作
     */
    private class InitDataTimerTask extends TimerTask {
        String memberID;
        public InitDataTimerTask(String memberID){
            this.memberID = memberID;
        }
        @Override
        public void run() {

            // Runs on the timer thread. The timer is one-shot, so a run skipped because an init or
            // space-list task is active is not retried, and initDataTimer stays non-null.
            if (initDataTask != null && !initDataTask.isCancelled() && !initDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) { //初始化中
                logger.warn("ValbevelThread", "正在資料初始化中");
                logger.writeLogFile(LogLevel.W.getVal(), "正在資料初始化中");
                return;
            }

            if (parkingSpaceTask != null && !parkingSpaceTask.isCancelled() && !parkingSpaceTask.getStatus().equals(AsyncTask.Status.FINISHED)) { //正在取得車場車位一覽
                logger.warn("ValbevelThread", "正取得車場車位一覽中");
                logger.writeLogFile(LogLevel.W.getVal(), "正取得車場車位一覽中");
                return;
            }

            logger.info("ValbevelThread", "開始資料初始化 task");
            logger.writeLogFile(LogLevel.I.getVal(), "開始資料初始化 task");
            // The Activity serves as Context for assets, APIs and databases.
            initDataTask = new InitDataTask(activity,memberID);
            initDataTask.executeOnExecutor(AppConfig.executor);
        }
    }

    /**
     * ParkingSpaceListTask 背景執行緒物件，用於取得車位清單
     */
    private class ParkingSpaceListTask extends AsyncTask {
        String memberID;
        boolean loadAll;
        public ParkingSpaceListTask(String memberID,boolean loadAll){
            this.memberID = memberID;
            this.loadAll = loadAll;
        }
        @Override
        protected Object doInBackground(Object[] para) {
            ApiResponse response = new ApiResponse();
            try {
                ParkingApi api = new ParkingApi(activity);
                // The garage id comes from preferences, so the result depends on a prior
                // successful init.
                response = api.getParkingSpaceList(memberID,carPrefs.getGarageId());
                if (response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                    ParkingSpaceDetailDao spaceDao = new ParkingSpaceDetailDao(activity);
                    ArrayList<BaySensor> array = new ArrayList<>();
                    // The payload is serialized back to JSON and parsed as a BaySensor list before
                    // a batch save that receives loadAll.
                    String responseStr = gson.toJson(response.getResponse());
                    array = gson.fromJson(responseStr, new TypeToken<ArrayList<BaySensor>>() {
                    }.getType());
                    spaceDao.saveBatch(array,loadAll);
                }
            } catch (Exception e) {
                // An exception from the call or the save turns the status into FAIL, so
                // onPostExecute reports 301003 even if the API itself succeeded.
                response.setStatus(ResultStatus.FAIL.getVal());
            }
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            ApiResponse response = (ApiResponse) result;
            if (response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                logger.info("ValbevelThread", "取得車場車位一覽成功");
                logger.writeLogFile(LogLevel.I.getVal(), "取得車場車位一覽成功");
                if (callback != null) {
                    callback.onParkingSpaceList();
                }
            } else {
                logger.info("ValbevelThread", "取得車場車位一覽失敗");
                logger.writeLogFile(LogLevel.I.getVal(), "取得車場車位一覽失敗");
                if (callback != null) {
                    callback.onError(ValbevelErrorCodeEnum._301003.getCode(),ValbevelErrorCodeEnum._301003.getMsg());
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * FindMyCarTask 背景執行緒物件，用於讓手機計算停車位
     *
     * 1. 呼叫計算停車位置 api 取得結果，成功時儲存結果並發送 SPACE_TRACKING 廣播
     * 2. 回應為 102026：回報錯誤
     * 3. 計算成功：回報找到車位
     * 4. 網路連線錯誤：回報連線錯誤
     * 5. 其他失敗：回報尋車失敗，並關閉搜車timer
     */
    private class FindMyCarTask extends AsyncTask {
        String memberID,recordID;
        public FindMyCarTask(String memberID,String recordID){
            this.memberID = memberID;
            this.recordID = recordID;
        }
        @Override
        protected Object doInBackground(Object[] para) {
            ApiResponse response = new ApiResponse();
            try {
                GarageClient api = new GarageClient(activity);
                response = api.spaceTrackingLite(memberID, recordID);
                if(response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                    // The tracking result is stored before the broadcast, so receivers can read it
                    // from preferences; the broadcast goes out from the worker thread before
                    // onPostExecute runs.
                    carPrefs.setSpaceTracking(gson.toJson(response.getResponse()));
                    Intent intent = new Intent(BroadcastAction.AppAction.SPACE_TRACKING.getVal());
                    activity.sendBroadcast(intent);
                }
            } catch (Exception e) {
                // The exception text becomes the message later passed to onError with code 301002.
                response.setMessage(e.getMessage());
                response.setStatus(ResultStatus.FAIL.getVal());
            }
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
             ApiResponse response = (ApiResponse) result;
            // A payload equal to the 102026 code is handled first, whatever the status, with a
            // message localized to the stored language. The method returns before any
            // stopSearchCarTimer call, so the timeout timer stays pending.
            if (response != null && response.getResponse() != null && response.getResponse().equals(ErrorCode._102026.getCode())) {
                if (callback != null) {
                    callback.onError(ErrorCode._102026.getCode(), ErrorCode._102026.getMsg(activity, carPrefs.getLanguage()));
                }
                logger.warn("ValbevelThread", "102026 mpd.setLeaveSpace(true)");
                logger.writeLogFile(LogLevel.W.getVal(), "ValbevelThread 102026 mpd.setLeaveSpace(true)");
                return;
            }
            if (response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                logger.info("ValbevelThread", "計算停車位成功");
                logger.writeLogFile(LogLevel.I.getVal(), "計算停車位成功");
                if (callback != null) {
                    callback.onFindMyCar(true);
                }
            } else if (response.getStatus().equals(ResultStatus.NETWORK_FAIL.getVal())) { //網路連線錯誤
                logger.error("ValbevelThread", "計算停車位網路連線錯誤");
                logger.writeLogFile(LogLevel.E.getVal(), "計算停車位網路連線錯誤");
                if (callback != null) {
                    callback.onError(ValbevelErrorCodeEnum._100701.getCode(), ValbevelErrorCodeEnum._100701.getMsg());
                }
            } else if (response.getStatus().equals(ResultStatus.FAIL.getVal())) {
                // keepSearch becomes true only when the last entry of the stored walk-time array
                // has a negative "count".
                boolean keepSearch = false;
                try {
                    // A walk-time value that does not parse only changes the log text; keepSearch
                    // then stays false.
                    JSONArray walkTime2 = new JSONArray(carPrefs.getWalkTime());
                    if (walkTime2.length() > 0) {
                        JSONObject lastObj = (JSONObject) walkTime2.getJSONObject(walkTime2.length()-1);
                        if(lastObj.has("count")){
                            if (lastObj.getInt("count") < 0) {
                                keepSearch = true;
                            }
                        }
                    }
                    logger.error("ValbevelThread", "計算停車位失敗 " + response.getStatus() + "_" + response.getResponse() + "_" + response.getMessage());
                    logger.writeLogFile(LogLevel.E.getVal(), "計算停車位失敗" + response.getStatus() + "_" + response.getResponse() + "_" + response.getMessage());
                } catch (JSONException e) {
                    logger.error("ValbevelThread", "計算停車位失敗 " + response.getStatus() + "_" + response.getMessage());
                    logger.writeLogFile(LogLevel.E.getVal(), "計算停車位失敗" + response.getStatus() + "_" + response.getMessage());
                }
                if (response.getResponse() != null && response.getResponse().equals(ErrorCode._102026.getCode()) && !keepSearch) {
                    if (callback != null) {
                        callback.onError(ValbevelErrorCodeEnum._301001.getCode(), ValbevelErrorCodeEnum._301001.getMsg());
                    }
                } else {
                    if (callback != null) {
                        // The 301002 error carries the response message, which after an exception
                        // is the exception text.
                        callback.onError(ValbevelErrorCodeEnum._301002.getCode(),response.getMessage());
                    }
                }

                // A failed search ends the timeout timer, so onFindMyCar(false) will not follow
                // later.
                stopSearchCarTimer();
            } else {
                logger.error("ValbevelThread", "計算停車位失敗 " + response.getStatus() + "_" + response.getMessage());
                logger.writeLogFile(LogLevel.E.getVal(), "計算停車位失敗" + response.getStatus() + "_" + response.getMessage());
                if (callback != null) {
                    callback.onError(ValbevelErrorCodeEnum._301002.getCode(), response.getMessage());
                }
                // Any other status is reported as 301002 and also ends the timeout timer.
                stopSearchCarTimer();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * SearchCarTimeoutTask 背景執行緒物件，於搜車逾時時執行
     *
     * 1.呼叫 func 取消尋車任務task
     * 2.呼叫 func 關閉搜車timer
     * 3.搜車失敗
     */
    private class SearchCarTimeoutTask extends AsyncTask {

        public SearchCarTimeoutTask() {
        }

        @Override
        protected Object doInBackground(Object[] para) {
            // The in-flight search is cancelled from the worker thread, before onPostExecute
            // reports the timeout.
            return cancelPreviousFindCar(para);
        }

        @Override
        protected void onPostExecute(Object result) {
            ApiResponse response = (ApiResponse) result;
            // The timer has already fired; this only nulls the field so the next startFindCar
            // begins clean.
            stopSearchCarTimer();
            logger.info("FindMyCar", "SearchCarAsyncTask mOnValbevelThreadCallBack:" + callback);
            if (callback != null) {
                // A timeout is reported as car not found rather than as an error.
                callback.onFindMyCar(false);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        protected ApiResponse cancelPreviousFindCar(Object[] para) {

            //取消尋車
            if (findCarTask != null && (!findCarTask.isCancelled() || !findCarTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
                // An interrupted search gets onCancelled instead of onPostExecute, so only this
                // timeout result reaches the callback.
                findCarTask.cancel(true);
            }
            // An empty response; onPostExecute casts it but reads none of its fields.
            return new ApiResponse();
        }
    }

    /**
     * SearchCarTimerTask TimerTask 物件，用於搜車逾時時觸發背景執行緒物件回報搜車失敗
     */
    private class SearchCarTimerTask extends TimerTask {

        @Override
        public void run() {
            logger.info("FindMyCar", " run SearchCarTimerTask");
            // TimerTask runs on the timer thread, so the cancel-and-report work is handed to the
            // shared executor.
            SearchCarTimeoutTask task = new SearchCarTimeoutTask();
            task.executeOnExecutor(AppConfig.executor);
        }
    }

    /**
     * ValidReserveTimerTask TimerTask 物件，用於定時觸發背景執行緒物件執行取得有效停車預約記錄
     */
    private class ValidReserveTimerTask extends TimerTask {
        String memberID;
        public ValidReserveTimerTask(String memberID){
            this.memberID = memberID;
        }
        @Override
        public void run() {

            // Skips the tick while the previous request is still running, so at most one
            // reservation request is in flight.
            if (validReserveTask == null || validReserveTask.isCancelled() || validReserveTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                validReserveTask = new ValidReserveTask(memberID);
                validReserveTask.executeOnExecutor(AppConfig.executor);
            }
        }
    }

    /**
     * ValidReserveTask 背景執行緒物件，用於定時取得合法預約資料
     */
    private class ValidReserveTask extends AsyncTask {
        String memberID;
        public ValidReserveTask(String memberID){
            this.memberID = memberID;
        }
        @Override
        protected Object doInBackground(Object[] params) {

            ApiResponse response = new ApiResponse();
            try {
                ReserveApi api = new ReserveApi(activity);
                response = api.getValidReserveRecord(memberID);
            } catch (Exception e) {
                response.setStatus(ResultStatus.FAIL.getVal());
                // Exceptions become FAIL with their text, which the final branch passes to
                // onError.
                response.setMessage(e.getMessage());
            }
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            ApiResponse response = (ApiResponse) result;

            if (response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                logger.info("ValbevelThread", "取得合法預約資料成功");
                logger.writeLogFile(LogLevel.I.getVal(), "取得合法預約資料成功");
                // The first success ends polling before the raw payload is handed to
                // onGetValidReserveRecord.
                validReserveTimer.cancel();
                validReserveTimer = null;
                if (callback != null) {
                    callback.onGetValidReserveRecord(response.getResponse());
                }
            } else if (response.getStatus().equals(ResultStatus.NETWORK_FAIL.getVal())) {
                logger.info("indoorNavigation", "取得合法預約資料連線錯誤");
                logger.writeLogFile(LogLevel.E.getVal(), "取得合法預約資料連線錯誤");
                // Network errors leave the timer running, so polling retries on the next tick.
                if (callback != null) {
                    callback.onError(ValbevelErrorCodeEnum._100701.getCode(), ValbevelErrorCodeEnum._100701.getMsg());
                }
            } else {
                logger.info("ValbevelThread", "取得合法預約資料失敗" + response.getStatus() + "_" + response.getMessage());
                logger.writeLogFile(LogLevel.I.getVal(), "取得合法預約資料失敗" + response.getStatus() + "_" + response.getMessage());
                if(callback!=null){
                    // The payload text is used as the error code, or an empty string when there is
                    // none; polling continues.
                    String responseStr = "";
                    if(response.getResponse()!=null){
                        responseStr = response.getResponse().toString();
                    }
                    callback.onError(responseStr,response.getMessage());
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
