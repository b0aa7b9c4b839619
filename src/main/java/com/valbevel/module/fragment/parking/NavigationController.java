/*
 * Runs the indoor parking navigation screen. A background init task indexes lane nodes and bay
 * records from local stores, waits until the Bluetooth service exists and the car is no longer out
 * of the lot, then downloads the floor SVG and renders it with bay colors or per-area occupancy
 * styles. A Bluetooth NavigationListener then feeds walking positions, route paths, floor changes
 * and map reloads into the SVGImageView, switching between the area layer and the bay layer when
 * macro/micro map mode is on. Three timers poll bay and floor status from the server, flash the
 * reserved or tracked bay, and blink the confirm-parking button, each created under its own lock.
 * The views should be bound before startInitData, because the init task and the map-ready
 * callbacks use them without null checks, and release stops the timers and detaches the listener.
 */
package com.valbevel.module.fragment.parking;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valbevel.androidsvg.SVGImageView;
import com.valbevel.background.ParkingMapLoader;
import com.valbevel.broadcast.BroadcastReceiver;
import com.valbevel.broadcast.BroadcastAction.AppAction;
import com.valbevel.broadcast.BroadcastAction.MenuAction;
import com.valbevel.module.R;
import com.valbevel.module.activity.BaseActivity;
import com.valbevel.module.activity.parking.NavergationActivity;
import com.valbevel.module.http.GarageClient;
import com.valbevel.network.WifiStatusChecker;
import com.valbevel.pcore.Valbevel;
import com.valbevel.services.BluetoothService;
import com.valbevel.services.NetworkStateService;
import com.valbevel.tools.AppContext;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.SpeechManager;
import com.valbevel.tools.ToolUtils;
import com.valbevel.tools.ui.HorizontalListView;
import com.valbevel.tools.ui.MyButton;
import com.valbevel.tools.ui.dialog.MessageDialog;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.database.FloorAreaDao;
import com.valbevel.utils.database.FloorStatusDao;
import com.valbevel.utils.database.ParkingLaneStore;
import com.valbevel.utils.database.ParkingSpaceDetailDao;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.DatePattern;
import com.valbevel.utils.enums.DoorType;
import com.valbevel.utils.enums.FloorLevel;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.MapMode;
import com.valbevel.utils.enums.ModeCode;
import com.valbevel.utils.enums.NSEnum;
import com.valbevel.utils.enums.OccupancyLevel;
import com.valbevel.utils.enums.ParkingSpaceStatus;
import com.valbevel.utils.enums.ResultStatus;
import com.valbevel.utils.enums.StepLevel;
import com.valbevel.utils.enums.YesNo;
import com.valbevel.utils.model.ApiResponse;
import com.valbevel.utils.model.AreaData;
import com.valbevel.utils.model.AreaData2;
import com.valbevel.utils.model.BaySensor;
import com.valbevel.utils.model.CarRecord;
import com.valbevel.utils.model.FloorStatus;
import com.valbevel.utils.model.ParkingSpot;
import com.valbevel.utils.model.ReserveInfo;
import com.valbevel.utils.model.SensorBayStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets menu broadcasts through onReceive once registerNavReceiver has run. Apart from that,
 * callers drive it through the public bind, start, stop and release methods and the static isReady
 * flag.
 */
public class NavigationController implements BroadcastReceiver.OnReceiveListener{
    private FileLogger logger = new FileLogger();
    // 連點計數器
    private int clickCount = 0;
    private int orientation = 0;
    private FragmentManager fragmentManager;
    /**
     * Last lane node reached, set during free-browsing init and by onNodeReached. Its sensor id is
     * what SpaceStatusTask sends in the bay status request.
     */
    private ParkingSpot currentSensor;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs this controller. mapClickListener posts 13 and 14 with a delay and 15 at
     * once. Whichever message still arrives after the click interval decides between
     * onSingleClick, onDoubleClick and onTripleClick. Message 9 clears busy.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // isDestroyed is static and is set by release, so delayed click messages that arrive
            // after teardown are dropped instead of touching released views. InitDataTask clears
            // it again on the next start.
            if (isDestroyed) {
                return;
            }
            switch (msg.what) {
                case 9:
                    busy = false;
                    break;
                case 13:
                    onSingleClick();
                    break;
                case 14:
                    onDoubleClick();
                    break;
                case 15:
                    // Triple clicks cancel routes or step back to the area layer, so they are
                    // ignored while the tracking-insert flag is set.
                    if (!navConfig.getTrackingInsert())
                        onTripleClick();
                    break;
            }
        }
    };
    /**
     * Scratch reference. InitDataTask points it at the bay list of whichever floor it is filling,
     * and later at the current floor's list while it builds the start colors.
     */
    private ArrayList<BaySensor> floorBays = null;
    /**
     * Parsed from the stored enter-reserve JSON by loadReservedSpace, and null when none is
     * stored. While it is set and the car is in the lot, bay colors are drawn at 0.3 alpha, the
     * reserved bay is left out of status coloring, and MarkerRefreshTask flashes it instead.
     */
    private ReserveInfo reservedSpace;
    /**
     * Loading overlay hidden by each map-ready callback. The reload listeners keep reloading the
     * map while it is still visible and stop once it is hidden.
     */
    private RelativeLayout loadingLayout;
    /**
     * Shown by the map-ready callbacks while the ringing flag is set, and hidden by a tap on its
     * mask.
     */
    private RelativeLayout hintLayout;
    private TextView titleView;
    private TextView walkTimeView;
    /**
     * confirmDialogBuilder and backDialog are set together in handleBack and cleared together by
     * dismissBackDialog. A non-null backDialog is what stops a second dialog from being built.
     */
    private MessageDialog confirmDialogBuilder;
    private Dialog backDialog;
    public WifiStatusChecker wifiStatusChecker = null;
    /**
     * Static, so it is shared by every controller instance. Each image-ready callback sets it
     * true, and release and onSpaceUpdate set it false. While it is false, bay flashing, walk
     * positions and paths go to the view's queue methods instead of being drawn at once.
     */
    private static boolean mapReady = false;
    /**
     * startInitData creates a new task only when this is null, cancelled or finished. release
     * cancels it.
     */
    private InitDataTask initTask;
    //巡邏線和停車格資料
    private HashMap<String, BaySensor> baysBySensor;
    /**
     * Lane nodes keyed by trimmed sensor id. When two rows share an id, the first one read is
     * kept. Used to find an N-type target's coordinates and area.
     */
    private HashMap<String, ParkingSpot> sensorsById;
    /**
     * Bay records grouped by trimmed floor. onNavigate reads the first entry of the current floor
     * to size its search radius.
     */
    private HashMap<String, ArrayList<BaySensor>> baysByFloor;
    /**
     * All lane nodes of each floor, duplicates included, in store order.
     */
    private HashMap<String, ArrayList<ParkingSpot>> sensorsByFloor;
    /**
     * For each floor, lane nodes keyed by seq id. The first node read with a given seq id is kept.
     */
    private HashMap<String, HashMap<Integer, ParkingSpot>> sensorsBySeqByFloor;
    /**
     * Runs StatusPollTask every getSpaceUpdateTime. Created and cleared under statusLock.
     */
    private Timer pollTimer;
    /**
     * Drives MarkerRefreshTask every getSpaceFlashTime. Created and cleared under pollLock.
     */
    private Timer parkingPollTimer;
    /**
     * The latest SpaceStatusTask. StatusPollTask checks it so only one request pair runs at a
     * time, and stopPoll cancels it.
     */
    private SpaceStatusTask statusTask;
    /**
     * Drives BlinkTask. Created and cleared under blinkLock.
     */
    private Timer blinkTimer;
    /**
     * Flip-flop kept across MarkerRefreshTask ticks. True means the flashed bay was just drawn
     * white, so the next tick draws it in the reserve color.
     */
    private boolean blinkOn = false;
    //服務
    private BluetoothService.NavigationListener bluetoothListener;
    //UI
    private FloorListAdapter floorAdapter;
    private HorizontalListView floorList;
    //api
    private GarageClient spaceApi = null;
    /**
     * API payloads are serialized back to JSON with this instance and then re-read into typed
     * models.
     */
    private Gson gson = new Gson();
    /**
     * Parsed from the stored space-tracking JSON by InitDataTask. A non-null value means the
     * screen is navigating to a chosen car or space rather than free browsing.
     */
    private CarRecord navTarget = null;
    private boolean busy = false;
    //setting
    private PreferencesDao navConfig;
    /**
     * Lets onMapReady ask the Bluetooth service to start at most once per controller.
     */
    private boolean firstLoad = true;
    /**
     * Set for the length of one MarkerRefreshTask tick. A tick that finds it already set does
     * nothing.
     */
    private boolean refreshing = false;
    // 取消路線
    private RecommendCancelTask recommendCancelTask;
    /**
     * Created lazily by whichever step first needs a map download, floor load or reload. Each
     * callback clears its own listener once it fires, and pauseMap stops all three kinds of work.
     */
    private ParkingMapLoader svgMapLoader;
    private SVGImageView svgView;
    /**
     * Area the walker currently stands in, used by LayerLvChangeListener to center the view. An
     * empty AreaData2 means no area is current.
     */
    private AreaData2 currentArea = new AreaData2();
    /**
     * Bay chosen for a custom route, either from a long press through onNavigate or from the
     * recommend API. It is cleared by RecommendCancelTask, by a failed recommendation, when
     * SpaceStatusTask finds it taken in normal mode, and when a path update reports an empty sid.
     */
    private BaySensor recommendedSpace = null;
    /**
     * Set by RecommendCancelTask and cleared at the end of the next onPathUpdate. That path update
     * therefore does not treat its empty sid as arrival.
     */
    private boolean recommendRunning = false;
    private RecommendSpaceTask recommendSpaceTask;
    /**
     * Last walker position in map coordinates, updated by highlightRoute and onPathUpdate. The
     * area hit-tests compare it against the area rectangles.
     */
    private PointF currentPoint;
    /**
     * Destination recorded by onPathUpdate when the walker and the path end lie in the same area.
     * The map-ready callbacks use it to open the bay layer directly, and RecommendCancelTask
     * clears it.
     */
    private PointF destPoint;
    /**
     * Only controls a one-time timing log on the first colored status result.
     */
    private boolean firstSpaceLoad = true;

    /**
     * context must be assigned before initState, which builds the preference store, the API client
     * and the click listener from it.
     */
    public NavigationController(Context context, int orientation, FragmentManager fragmentManager) {
        this.context = context;
        this.logger.debugEnabled = AppConfig.isDebugModel();
        this.orientation = orientation;
        this.fragmentManager = fragmentManager;
        initState();
    }

    /**
     * Tapping the mask hides the hint and clears the ringing flag. The map-ready callbacks show
     * the hint only while that flag is set, so it does not come back.
     */
    public void bindHintLayout(RelativeLayout layout, RelativeLayout layoutMask) {
        hintLayout = layout;
        layoutMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout.setVisibility(View.GONE);
                navConfig.setIsRinging(false);
            }
        });
    }

    /**
     * Stores the loading overlay that the map-ready callbacks hide, and installs a fresh adapter.
     * The floor list is hidden when a target or stored tracking data exists. It is also hidden
     * when the target floor text, with the FloorLevel.FLOOR marker removed, is exactly "0".
     */
    public void initFloorList(HorizontalListView floorList, RelativeLayout layout) {
        loadingLayout = layout;
        this.floorList = floorList;
        if (navTarget != null || !"".equals(navConfig.getSpaceTracking())) {
            this.floorList.setVisibility(View.GONE);
        }
        if (navTarget != null && navTarget.getFloor().contains(FloorLevel.FLOOR.getVal()) && navTarget.getFloor().replace(FloorLevel.FLOOR.getVal(), "").equals("0")) {
            this.floorList.setVisibility(View.GONE);
        }
        floorAdapter = new FloorListAdapter(context);
        floorList.setAdapter(floorAdapter);
    }

    /**
     * Also shows or hides the button right away from the current preferences. A tap records a
     * confirm-parking entry through saveWalkTime.
     */
    public void initWalkButton(TextView titleView, final TextView walkTimeView){
        this.titleView = titleView;
        this.walkTimeView = walkTimeView;
        updateWalkButton();
        walkTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.writeLogFile(LogLevel.I.getVal(),"---按下確定停車按鈕---");
                saveWalkTime();
            }
        });
    }

    /**
     * Appends one entry, {"count": -1, "time": today's seconds as a string}, to the JSON array
     * kept in the walk-time preference, and starts a new array when the preference is empty. It
     * then saves the array and calls ToolUtils.handleSpaceEnter with false. Example: a stored
     * one-element array becomes a two-element array.
     */
    private void saveWalkTime() {
        logger.writeLogFile(LogLevel.I.getVal(),"確定停車按鈕 IsScanP: " + navConfig.getIsScanP());
        Log.i("NavergationListener","確定停車按鈕 IsScanP: " + navConfig.getIsScanP());
        // The restart flag is cleared, with a log line, only when a walk-time list already exists.
        // The nested if has no else.
        if (!navConfig.getWalkTime().equals(""))
            if (navConfig.getRestartWalkTime()) {
                Log.i("NavergationListener","---spaceEnter---");
                logger.writeLogFile(LogLevel.I.getVal(),"---spaceEnter---");
                navConfig.setRestartWalkTime(false);
            }
        JSONArray data = null;
        // JSON errors are logged under the setWalkTime tag.
        try {
            if (!navConfig.getWalkTime().equals("")) {
                data = new JSONArray(navConfig.getWalkTime().toString());
            } else {
                data = new JSONArray();
            }
            JSONObject values = new JSONObject();
            values.put("count",-1);
            values.put("time",""+ToolUtils.getTodaySeconds(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));
            data.put(values);
        } catch (JSONException e) {
            logger.writeLogFile(LogLevel.E.getVal(),"setWalkTime()："+e.getMessage());
        }
        navConfig.setWalkTime(data.toString());
        ToolUtils.handleSpaceEnter(context, false);
    }

    /**
     * Decides whether the confirm-parking button shows. Under the new parking rule it needs the
     * parking flag, scan-P and no tracking insert. Under the old rule, scan-P and no tracking
     * insert are enough. Example: under the new rule, getIsParking false hides the button even
     * when scan-P is true. Visibility changes are posted with runOnUiThread, so calls from other
     * threads still reach the UI thread.
     */
    private void updateWalkButton() {
        boolean needStart = (navConfig.getIsParking() && navConfig.getIsScanP() && !navConfig.getTrackingInsert() && AppConfig.isNewParkingRule())
                || (!AppConfig.isNewParkingRule() && navConfig.getIsScanP() && !navConfig.getTrackingInsert());

        if (needStart) {
            ((NavergationActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    walkTimeView.setVisibility(View.VISIBLE);
                    startBlink();
                }
            });
        } else {
            ((NavergationActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    walkTimeView.setVisibility(View.GONE);
                }
            });
            // Under the new rule, hiding the button leaves any blink timer running. Only the old
            // rule stops it here.
            if (!AppConfig.isNewParkingRule()) {
                stopBlink();
            }
        }

    }

    /**
     * Under the new rule, every call cancels the running timer and starts a new BlinkTask, so the
     * flash count restarts. Under the old rule, a timer starts only when the button is visible and
     * none is running. Both schedule the first tick at once and repeat every
     * getSpaceEnterFlickerIntervalTime.
     */
    private void startBlink() {
        synchronized (blinkLock) {
            if (AppConfig.isNewParkingRule()) {
                if (blinkTimer != null) {
                    blinkTimer.cancel();
                }
                blinkTimer = new Timer();
                blinkTimer.schedule(new BlinkTask(), 0, AppConfig.getSpaceEnterFlickerIntervalTime());
            } else {
                if (walkTimeView != null && walkTimeView.getVisibility() == View.VISIBLE) {
                    if (blinkTimer == null) {
                        if (blinkTimer == null) {
                            blinkTimer = new Timer();
                            blinkTimer.schedule(new BlinkTask(), 0, AppConfig.getSpaceEnterFlickerIntervalTime());
                        }
                    }
                }
            }
        }

    }

    /**
     * Does nothing when no timer is running. Otherwise it cancels the timer and restores the
     * rounded background on the UI thread, so the button does not stay in its transparent phase.
     */
    private void stopBlink() {
        synchronized (blinkLock) {
            if (blinkTimer != null) {
                blinkTimer.cancel();
                blinkTimer = null;
                ((NavergationActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        walkTimeView.setBackground(ToolUtils.getDrawable(context, R.drawable.valbevel_fillet));
                    }
                });
            }
        }
    }

    /**
     * Flashes the button by switching, tick by tick, between a transparent background and the
     * rounded drawable. countdown starts at getSpaceEnterFlickerTime and drops only on ticks that
     * restore the drawable, so it counts full cycles. Example: 3 gives clear, restore (2), clear,
     * restore (1), clear, restore (0), and stopBlink runs on the sixth tick.
     */
    private class BlinkTask extends TimerTask {
        //倒數時間
        private int countdown;
        //閃爍切換判斷值
        private boolean blink;

        public BlinkTask() {
            countdown = AppConfig.getSpaceEnterFlickerTime();
            blink = false;
        }

        @Override
        public void run() {
            // UI changes are posted to the UI thread because a TimerTask runs on the Timer's own
            // thread.
            if (blink == false) {
                blink = true;
                ((NavergationActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        walkTimeView.setBackgroundColor(0);
                    }
                });
            } else {
                blink = false;
                ((NavergationActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        walkTimeView.setBackground(ToolUtils.getDrawable(context, R.drawable.valbevel_fillet));
                    }
                });
            }
            // The check uses the value of blink just set, so it is true only after a restore tick.
            if (!blink) {
                countdown--;
                if (countdown <= 0) {
                    stopBlink();
                }
            }
        }
    }

    /**
     * Creates the preference store, the empty lookup maps, the Wi-Fi checker and the API client.
     * The map tap listener is installed only for non-outdoor parks. For OUT_DOOR, mapClickListener
     * stays null and the map loads pass null as their click listener.
     */
    private void initState() {
        navConfig = new PreferencesDao(context);
        //巡邏線和停車格資料
        baysBySensor = new HashMap<>();
        sensorsById = new HashMap<>();
        sensorsBySeqByFloor = new HashMap<>();
        sensorsByFloor = new HashMap<>();
        baysByFloor = new HashMap<>();
        //api
        wifiStatusChecker = new WifiStatusChecker(context);
        spaceApi = new GarageClient(context);
        DoorType doorType = DoorType.get(navConfig.getCarParkType());
        switch (doorType) {
            case OUT_DOOR:
                break;
            default:
                // Counts taps into one pending click event. The first tap posts 13 after
                // getClickIntervalTime. A second tap before that posts 14 after the interval and
                // removes 13. A third tap sends 15 at once, removes 14 and resets the count. Each
                // click handler resets clickCount to zero, so a pause longer than the interval
                // starts a new sequence.
                this.mapClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickCount++;
                        logger.writeLogFile(LogLevel.I.getVal(),"clickNumber：" + clickCount);
                        // When the view reports a long click, this tap is taken back and the flag
                        // is cleared, so the long press does not count toward the tap sequence.
                        if (SVGImageView.getisLongClick()) {
                            clickCount--;
                            SVGImageView.setLongClick(false);
                            return;
                        }
                        if (clickCount > 2) {
                            clickCount = 0;
                            mHandler.sendEmptyMessage(15);
                            cancelDoubleClick();
                        } else if (clickCount > 1) {
                            mHandler.sendEmptyMessageDelayed(14, AppConfig.getClickIntervalTime());
                            cancelSingleClick();
                        } else {
                            mHandler.sendEmptyMessageDelayed(13, AppConfig.getClickIntervalTime());
                        }
                    }
                };
                break;
        }
    }

    /**
     * The hardware back key and the on-screen button in setBackButton both go through handleBack.
     */
    public void registerBackListener() {
        ((NavergationActivity) context).setBackKeyListener(new BaseActivity.BackKeyListener() {
            @Override
            public void onBackKey() {
                logger.writeLogFile(LogLevel.I.getVal(),"回首頁 setOnBackListener isReserveEnter : " + navConfig.getIsReserveEnter());
                handleBack();
            }
        });
    }

    public void setBackButton(MyButton btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.writeLogFile(LogLevel.I.getVal(), "回首頁 setBackListener isReserveEnter : " + navConfig.getIsReserveEnter());
                handleBack();
            }
        });
    }

    /**
     * Asks for confirmation only when the user did not enter through a reservation and the car
     * position state is in-lot. Otherwise the activity finishes straight away. Confirming sets the
     * car position state to out-of-lot through Valbevel before finishing, and either button drops
     * the dialog references.
     */
    private void handleBack() {
        if (!navConfig.getIsReserveEnter() && navConfig.getCarPositionState() == NSEnum.InLot.getVal()) {
            // The dialog is built only while backDialog is null, so repeated back presses do not
            // build another one until dismissBackDialog clears it.
            if (backDialog == null) {
                confirmDialogBuilder = new MessageDialog(context,
                        "",
                        ToolUtils.getLocalizedString(context, navConfig.getLanguage(),R.string.valbevel_navigation_non_booking_back_msg),
                        ToolUtils.getLocalizedString(context, navConfig.getLanguage(),R.string.valbevel_navigation_non_booking_ok),
                        ToolUtils.getLocalizedString(context, navConfig.getLanguage(),R.string.valbevel_navigation_non_booking_cancel));
                confirmDialogBuilder.setPositiveListener(new MessageDialog.OnPositiveListener() {
                    @Override
                    public void onPositiveClick() {
                        Valbevel.getInstance().setCarPositionState(NSEnum.OutLot.getVal());
                        ((NavergationActivity) context).finish();
                        dismissBackDialog();

                    }
                });
                confirmDialogBuilder.setNegativeListener(new MessageDialog.OnNegativeListener() {
                    @Override
                    public void onNegativeClick() {
                        dismissBackDialog();
                    }
                });
                backDialog = confirmDialogBuilder.dialog;
            }
        } else {
            ((NavergationActivity) context).finish();
        }
    }

    /**
     * Sends the navigation-start broadcast on every call. A new InitDataTask starts on
     * AppConfig.executor only when none exists or the previous one was cancelled or has finished,
     * so a running init is not duplicated.
     */
    public void startInitData() {
        sendNavStartBroadcast();
        if (initTask == null || initTask.isCancelled() || initTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            initTask = new InitDataTask();
            initTask.executeOnExecutor(AppConfig.executor);
            logger.info("--Time Nev--","--NavergationThread initDataAsyncTask--:" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));
        }
    }

    /**
     * Reads the stored enter-reserve JSON into reservedSpace, or clears it when the text is empty,
     * and passes the opposite boolean to svgView.setUSN. svgView must be bound, because
     * InitDataTask and onTrackingStop call this without a check.
     */
    private void loadReservedSpace() {
        if (!"".equals(navConfig.getEnterReserveData())) {
            reservedSpace = gson.fromJson(navConfig.getEnterReserveData(), new TypeToken<ReserveInfo>() {
            }.getType());
            svgView.setUSN(false);
        } else {
            reservedSpace = null;
            svgView.setUSN(true);
        }
    }

    /**
     * Called by every image-ready callback after mapReady is set. With tracking insert finished,
     * it prepares car search. With tracking insert off, it starts bay flashing when a reservation
     * exists and asks the Bluetooth service to start once. Tracking insert on but unfinished does
     * nothing.
     */
    public void onMapReady() {
        if (navConfig.getTrackingInsert() && navConfig.getTrackingInsertFinish()) {
            ((NavergationActivity) context).getBluetoothService().initCarSearchData();
        } else if (!navConfig.getTrackingInsert()) {
            if (reservedSpace != null) {
                startParkingPoll();
            }
            if (firstLoad) {
                firstLoad = false;
                ((NavergationActivity) context).getBluetoothService().requestStart();
            }
        }
    }

    /**
     * Creates the status timer once under statusLock, and further calls while it runs do nothing.
     * The first tick runs at once.
     */
    public void startPoll() {
        synchronized (statusLock) {
            if (pollTimer == null) {
                pollTimer = new Timer();
                pollTimer.schedule(new StatusPollTask(), 0, AppConfig.getSpaceUpdateTime());
            }
        }
    }

    /**
     * Same create-once pattern for the bay-flash timer under pollLock, ticking every
     * getSpaceFlashTime.
     */
    public void startParkingPoll() {
        synchronized (pollLock) {
            if (parkingPollTimer == null) {
                parkingPollTimer = new Timer();
                parkingPollTimer.schedule(new MarkerRefreshTask(), 0, AppConfig.getSpaceFlashTime());
            }
        }
    }


    /**
     * Puts the SVG view on a hardware layer. For OUT_DOOR parks, the map of the first floor in
     * FloorStatusDao is downloaded at once and shown without bay colors. Other parks get
     * long-press, area-tap and layer-change listeners, and their map is loaded later by
     * InitDataTask or onSpaceUpdate.
     */
    public void bindSvgView(final SVGImageView view) {
        this.svgView = view;
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        DoorType doorType = DoorType.get(navConfig.getCarParkType());
        switch (doorType) {
            case OUT_DOOR:
                view.setOnImageAssetReadyListener(new SVGImageView.ImageReadyListener() {
                    @Override
                    public void onReady() {
                        logger.writeLogFile(LogLevel.I.getVal(), "地圖準備完成監聽點三");
                        view.clearReadyListener();
                        mapReady = true;
                        logger.info("NavergationListener", "地圖準備完成監聽點三" + " isReady:" + mapReady);
                        onMapReady();
                        // 顯示導航內容
                        if (loadingLayout.getVisibility() == View.VISIBLE)
                            loadingLayout.setVisibility(View.GONE);
                    }
                });
                // nodes.get(0) expects at least one stored floor row.
                List<FloorStatus> nodes = new FloorStatusDao(context).getAll();
                if (svgMapLoader == null)
                    svgMapLoader = new ParkingMapLoader(context);
                // The file name is the garage id, an underscore, the floor and ".svg". No colors,
                // zero coordinates and an empty floor are passed.
                svgMapLoader.setDownloadListener(new MapReadyCallback(navConfig.getGarageId() + "_" + nodes.get(0).getFloor() + ".svg", null, 0, 0, 0, 0, "", false));
                svgMapLoader.startMapDownload();
                break;
            default:
                view.setOnLongClickListener(new MapGestureListener());
                view.setOnAreaClickListener(new AreaClickListener());
                view.setOnLayerLvChangeListener(new LayerLvChangeListener());
                break;
        }
    }

    /**
     * Carries the arguments of a pending map render across an asynchronous download. The loader or
     * the Bluetooth service calls onMapDownloaded once the SVG is available.
     */
    private class MapReadyCallback implements ParkingMapLoader.DownloadListener {
        String svgFile;
        Map<String, Integer> spaceColors;
        float startX, startY, endX, endY;
        String floor;
        boolean floorLoading;

        public MapReadyCallback(String svgFile, Map<String, Integer> spaceColors, float startX, float startY, float endX, float endY, String floor, boolean floorLoading) {
            this.svgFile = svgFile;
            this.spaceColors = spaceColors;
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
            this.floor = floor;
            this.floorLoading = floorLoading;
        }

        /**
         * Chooses the map mode first: macro/micro when AppConfig macro mode is on and the floor
         * has more than one area, normal otherwise. It then detaches itself from both the loader
         * and the Bluetooth service so it runs once. On success it renders one of three ways:
         * macro free browsing loads floor area data first, normal free browsing loads the map with
         * bay colors, and target navigation loads it with target-area styling. On failure an error
         * dialog is posted.
         */
        @Override
        public void onMapDownloaded(boolean isFinshLoad) {
            FloorStatusDao dao = new FloorStatusDao(context);
            if (AppConfig.isMacroMode() && dao.getAreaQty(floor) > 1) {
                navConfig.setMapModel(MapMode.MACRO_MICRO.getVal());
            } else {
                navConfig.setMapModel(MapMode.NORMAL.getVal());
            }
            if (svgMapLoader != null) {
                svgMapLoader.clearDownloadListener();
            }
            if (BluetoothService.getInstance() != null) {
                BluetoothService.getInstance().clearDownloadListener();
            }
            if (isFinshLoad) {
                svgView.setMapModel(navConfig.getMapModel());
                if ("".equals(navConfig.getSpaceTracking()) && navTarget == null) {
                    // In macro mode the map waits for per-area availability. When the Bluetooth
                    // service is already loading floor data, the callback is attached there
                    // instead of starting a second load.
                    if (navConfig.getMapModel() == MapMode.MACRO_MICRO.getVal()) {
                        //開始下載資料
                        if (BluetoothService.getInstance() != null && BluetoothService.getInstance().isFloorLoading()) {
                            BluetoothService.getInstance().setFloorListener(new ArrayMapCallback(svgFile, spaceColors, startX, startY, endX, endY, floor));
                        } else {
                            if (svgMapLoader == null)
                                svgMapLoader = new ParkingMapLoader(context);
                            svgMapLoader.setFloorListener(new ArrayMapCallback(svgFile, spaceColors, startX, startY, endX, endY, floor));
                            svgMapLoader.startFloorLoad(floor, floorLoading);
                        }
                    } else {
                        // A reservation dims the other bays to 0.3 alpha.
                        float alpha = (reservedSpace != null) ? 0.3f : 1.0f;
                        if (svgMapLoader == null)
                            svgMapLoader = new ParkingMapLoader(context);
                        // Keeps reloading the map with the same arguments while the loading
                        // overlay is still visible. The first reload that finds the overlay hidden
                        // detaches the listener and stops further reloads. The direct loadMapAsset
                        // below is the first attempt.
                        svgMapLoader.setReloadListener(new ParkingMapLoader.ReloadListener() {
                            @Override
                            public void onReload(String svgFile, Map<String, Integer> spaceColors, float startX, float startY, float endX, float endY, View.OnClickListener listener, float alpha, Map areaStyles) {
                                if (loadingLayout.getVisibility() == View.VISIBLE) {
                                    logger.writeLogFile(LogLevel.I.getVal(), "重置地圖啟動.....");
                                    logger.info("NavergationListener", "重置地圖啟動.....");
                                    svgView.loadMapAsset(svgFile, spaceColors, startX, startY, endX, endY, listener, alpha, areaStyles, 0.0F, 0.0F);
                                } else {
                                    logger.writeLogFile(LogLevel.I.getVal(), "重置地圖關閉.....");
                                    logger.info("NavergationListener", "重置地圖關閉.....");
                                    svgMapLoader.clearReloadListener();
                                    svgMapLoader.stopReload();
                                }
                            }
                        });
                        svgMapLoader.startReload(svgFile, spaceColors, startX, startY, endX, endY, mapClickListener, alpha, null);

                        svgView.loadMapAsset(svgFile, spaceColors, startX, startY, endX, endY, mapClickListener, alpha, null, 0.0F, 0.0F);

                    }
                } else {
                    // 有選定區域
                    Map<String, Map> areaStyles = new HashMap<>();
                    // The walker's location from the Bluetooth service. It may be null, which
                    // skips the in-area test and later falls back to an empty spot.
                    ParkingSpot initLocation = ((NavergationActivity) context).getBluetoothService().getCurrentLocation();

                    if (navConfig.getMapModel() == MapMode.MACRO_MICRO.getVal()) {
                        float x, y;
                        String area;
                        // An N-type target takes its point from the lane node with the target's
                        // device id, and its area from the walker's location. Any other type uses
                        // the related node fields, with unparsable numbers read as zero.
                        if (navTarget.getParking_type().equals(ModeCode.N.getVal())) {
                            ParkingSpot spot = sensorsById.get(navTarget.getDevice_id());
                            x = spot.getX();
                            y = spot.getY();
                            area = initLocation.getArea();
                        } else {
                            x = ToolUtils.parseFloatOrZero(navTarget.getRelatedN_x());
                            y = ToolUtils.parseFloatOrZero(navTarget.getRelatedN_y());
                            area = navTarget.getRelatedN_area();
                        }
                        logger.writeLogFile(LogLevel.I.getVal(), "車位：" + navTarget.getSpace_name() + " 區域位置：" + area);
                        // Rectangle test with inclusive edges. The walker counts as inside when x
                        // lies within [X, X + W], y lies within [Y, Y + H], and the area id
                        // matches the target area. Example: an area at X 100 with W 50 accepts x
                        // 150 but not 150.5.
                        boolean inArea = false;
                        if (initLocation != null) {
                            List<AreaData2> data = new FloorAreaDao(context).getByGarageFloor(navConfig.getGarageId(), ((NavergationActivity) context).getBluetoothService().getCurrentFloor());
                            for (int index = 0; index < data.size(); index++) {
                                AreaData2 areaData2 = data.get(index);
                                if (initLocation.getX() >= areaData2.getAreaPicCoordinateX() &&
                                        initLocation.getX() <= (areaData2.getAreaPicCoordinateX() + areaData2.getMacroW()) &&
                                        initLocation.getY() >= areaData2.getAreaPicCoordinateY() &&
                                        initLocation.getY() <= (areaData2.getAreaPicCoordinateY() + areaData2.getMacroH()) &&
                                        area.equals(areaData2.getAreaId())) {
                                    inArea = true;
                                    // Inside the target area, a P-type target has its bay queued
                                    // in red at 0.7 alpha.
                                    if (navTarget.getParking_type().equals(ModeCode.P.getVal())) {
                                        List<Class> elementTypes = new ArrayList<>();
                                        elementTypes.add(com.valbevel.androidsvg.SVG.RectElement.class);
                                        elementTypes.add(com.valbevel.androidsvg.SVG.PolygonElement.class);
                                        HashMap<String, Integer> color = new HashMap<>();
                                        color.put(navTarget.getSpace_name(), Color.RED);
                                        svgView.queueCarColor(elementTypes, color, 0.7f);
                                    }
                                    break;
                                }
                            }
                        }
                        // 目前位置不在目標區域時標示目標
                        if (!inArea) {
                            // Outside the target area, a marker is queued at the target point and
                            // the target area is styled with the LV4 color and alpha. Its size and
                            // position entries are zero.
                            svgView.queueParkingSpot(new com.valbevel.androidsvg.SVG.Length(x), new com.valbevel.androidsvg.SVG.Length(y));
                            Map<String, Object> map = new HashMap<>();
                            map.put("color", ContextCompat.getColor(context, OccupancyLevel.LV4.getColor()));
                            map.put("alpha", OccupancyLevel.LV4.getAlpha());
                            map.put("w", 0);
                            map.put("h", 0);
                            map.put("x", 0);
                            map.put("y", 0);
                            areaStyles.put(area, map);
                        }
                    }
                    // A missing location becomes a default ParkingSpot, so its coordinates can
                    // still be passed as the initial position.
                    if (initLocation == null) {
                        initLocation = new ParkingSpot();
                    }
                    svgView.loadMapAsset(svgFile, spaceColors, startX, startY, endX, endY, mapClickListener, 1.0f, areaStyles, initLocation.getX(), initLocation.getY());
                }
                logger.info("NavergationListener", "setIsSVGMapReady" + " isReady:" + mapReady);
                // BLE scanning is switched on after a successful download has been handed to the
                // view.
                BluetoothService.setBleScanning(true);
            } else {
                // DownloadErrorTask only serves to show the error dialog from onPostExecute.
                new DownloadErrorTask().executeOnExecutor(AppConfig.executor);
            }
        }
    }

    /**
     * Turns floor status nodes into per-area style maps for macro mode, then loads the map with
     * them.
     */
    private class ArrayMapCallback implements ParkingMapLoader.FloorListener {
        String svgFile;
        Map<String, Integer> spaceColors;
        float startX, startY, endX, endY;
        String floor;

        public ArrayMapCallback(String svgFile, Map<String, Integer> spaceColors, float startX, float startY, float endX, float endY, String floor) {
            this.svgFile = svgFile;
            this.spaceColors = spaceColors;
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
            this.floor = floor;
        }

        /**
         * Detaches from both sources so it runs once. Each area of the current-floor node gets a
         * style keyed by area id, holding color, alpha, free count, size and position. On the area
         * layer the color comes from OccupancyLevel for the free ratio. On the bay layer areas are
         * transparent with a zero count, and the area containing currentPoint becomes currentArea.
         * A null list gives an empty style map.
         */
        @Override
        public void onFloorInfo(List<FloorStatus> nodes) {
            if (svgMapLoader != null)
                svgMapLoader.clearFloorListener();
            if (BluetoothService.getInstance() != null)
                BluetoothService.getInstance().clearFloorListener();
            Map<String, Map> arrMap = new HashMap<>();
            if (nodes != null) {
                for (int index = 0; index < nodes.size(); index++) {
                    // Only the first node whose current-floor flag is YES is styled. The break
                    // after it skips later nodes.
                    if (nodes.get(index).getCurrentFloor().equals(YesNo.YES.getFormat1())) {
                        AreaData2 newData2;
                        FloorAreaDao dao = new FloorAreaDao(context);
                        for (AreaData areaData : nodes.get(index).getArea_data()) {
                            newData2 = dao.getByGarageFloorArea(navConfig.getGarageId(), nodes.get(index).getFloor(), areaData.getAreaId());
                            // Area availability ratio as a float. 12 free of 48 bays gives 0.25. An
                            // area with no bays counts as one, so the ratio stays a level
                            // OccupancyLevel.getLv knows.
                            float percent = (float) areaData.getAreaAvailableCount() / Math.max(1, newData2.getABayQty());
                            Map<String, Object> areaStyle = new HashMap<>();
                            if (svgView.getLayerLv() == StepLevel.LV_1.getVal()) {
                                logger.writeLogFile(LogLevel.I.getVal(), "目前圖層：1");
                                OccupancyLevel mapColor = OccupancyLevel.getLv(percent);
                                areaStyle.put("color", ContextCompat.getColor(context, mapColor.getColor()));
                                areaStyle.put("alpha", mapColor.getAlpha());
                                areaStyle.put("space", areaData.getAreaAvailableCount());
                                areaStyle.put("w", newData2.getMacroW());
                                areaStyle.put("h", newData2.getMacroH());
                                areaStyle.put("x", newData2.getAreaPicCoordinateX());
                                areaStyle.put("y", newData2.getAreaPicCoordinateY());
                                arrMap.put(areaData.getAreaId(),areaStyle);
                            } else {
                                logger.writeLogFile(LogLevel.I.getVal(), "目前圖層：2");
                                areaStyle.put("color", ContextCompat.getColor(context, R.color.valbevel_transparent));
                                areaStyle.put("alpha", 0f);
                                areaStyle.put("space", 0);
                                areaStyle.put("w", newData2.getMacroW());
                                areaStyle.put("h", newData2.getMacroH());
                                areaStyle.put("x", newData2.getAreaPicCoordinateX());
                                areaStyle.put("y", newData2.getAreaPicCoordinateY());
                                arrMap.put(areaData.getAreaId(),areaStyle);
                                // currentArea changes only on the bay layer and only when
                                // currentPoint is known.
                                if (currentPoint != null && currentPoint.x >= newData2.getAreaPicCoordinateX() &&
                                        currentPoint.x <= newData2.getAreaPicCoordinateX() + newData2.getMacroW() &&
                                        currentPoint.y >= newData2.getAreaPicCoordinateY() &&
                                        currentPoint.y <= newData2.getAreaPicCoordinateY() + newData2.getMacroH()) {
                                    currentArea = newData2;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            logger.writeLogFile(LogLevel.I.getVal(), "NavergationListener arrMap：" + gson.toJson(arrMap));
            // The 0.3 reservation dim applies only on the bay layer, with a reservation, while the
            // car is not out of the lot.
            float alpha = (svgView.getLayerLv() != StepLevel.LV_1.getVal() && reservedSpace != null && navConfig.getCarPositionState() != NSEnum.OutLot.getVal()) ? 0.3f : 1.0f;
            // A loader created here is marked floor-loaded, which onSpaceUpdate reads when
            // deciding whether the next download must load floor data.
            if (svgMapLoader == null) {
                svgMapLoader = new ParkingMapLoader(context);
                svgMapLoader.setFloorLoaded(true);
            }
            // Same reload-while-overlay-visible loop as in MapReadyCallback, now carrying the area
            // styles.
            svgMapLoader.setReloadListener(new ParkingMapLoader.ReloadListener() {
                @Override
                public void onReload(String svgFile, Map<String, Integer> spaceColors, float startX, float startY, float endX, float endY, View.OnClickListener listener, float alpha, Map areaStyles) {
                    if (loadingLayout.getVisibility() == View.VISIBLE) {
                        logger.writeLogFile(LogLevel.I.getVal(), "重置地圖啟動.....");
                        svgView.loadMapAsset(svgFile, spaceColors, startX, startY, endX, endY, listener, alpha, areaStyles, 0.0F, 0.0F);
                    } else {
                        logger.writeLogFile(LogLevel.I.getVal(), "重置地圖關閉.....");
                        svgMapLoader.clearReloadListener();
                        svgMapLoader.stopReload();
                    }
                }
            });
            svgMapLoader.startReload(svgFile, spaceColors, startX, startY, endX, endY, mapClickListener, alpha, arrMap);
            logger.writeLogFile(LogLevel.I.getVal(), "area_map3：" + arrMap.toString());
            svgView.loadMapAsset(svgFile, spaceColors, startX, startY, endX, endY, mapClickListener, alpha, arrMap, 0.0F, 0.0F);
        }
    }

    /**
     * Cancels the timer and interrupts the running status task, then clears pollTimer so startPoll
     * can create a new one.
     */
    public void stopPoll() {
        synchronized (statusLock) {
            if (pollTimer != null) {
                pollTimer.cancel();
                if (statusTask != null)
                    statusTask.cancel(true);
                pollTimer = null;
            }
        }
    }

    /**
     * Clears the reference so startParkingPoll can start a new timer.
     */
    public void stopParkingPoll() {
        synchronized (pollLock) {
            if (parkingPollTimer != null) {
                parkingPollTimer.cancel();
                parkingPollTimer = null;
            }
        }
    }

    /**
     * Announces the start of navigation with the AppAction.NAVERGATION_START action on each
     * startInitData.
     */
    private void sendNavStartBroadcast() {
        Intent intent = new Intent(AppAction.NAVERGATION_START.getVal());
        context.sendBroadcast(intent);
    }

    /**
     * 釋放資源
     */
    public void release() {
        // Teardown. The static isDestroyed flag makes the handler drop pending clicks. The init
        // task is cancelled, car search is reset when tracking insert is on, and the navigation
        // listener is removed from the Bluetooth service. View tasks are cancelled only when a map
        // finished loading, and then the blink, status and bay-flash timers stop. Receivers are
        // left to unregisterNavReceiver.
        isDestroyed = true;
        if (initTask != null) {
            initTask.cancel(true);
        }
        if (((NavergationActivity) context).getBluetoothService() != null) {
            if (navConfig.getTrackingInsert()) {
                ((NavergationActivity) context).getBluetoothService().resetCarSearch();
            }
            ((NavergationActivity) context).getBluetoothService().setNavigationListener(null, true);
        }

        //重置地圖
        if (svgView != null && mapReady) {
            // mapReady is static, so clearing it also changes what isReady reports.
            svgView.cancelAllTasks();
            mapReady = false;
        }
        //停止閃爍
        stopBlink();
        //停止巡邏
        stopPoll();
        //停止重新渲染車位顏色
        stopParkingPoll();
    }

    //查詢車位狀態
    class SpaceStatusTask extends AsyncTask<Object, Void, ApiResponse> {
        /**
         * Fields are captured on the thread that creates the task, so a floor change during the
         * request does not change which floor is queried.
         */
        private String memberID = "";
        private String garage_id = "";
        private String currentFloor = "";
        private String sensor_id = "";
        private boolean trackingInsert = false;
        private BaySensor baySensor;
        private ArrayList<SensorBayStatus> sensorStatuses;
        private SensorBayStatus sensorStatus;
        private Map<String, Integer> map;
        private List<Class> elementTypes = new ArrayList<>();
        private String responseJson = "";
        private ApiResponse response = new ApiResponse();
        private HashMap<String, Map> floorAreaColors = null;
        private boolean floorListUpdated = false;
        private boolean areaColorsUpdated = false;
        private int floorSelection = 0;

        /**
         * sensor_id stays empty while no node has been reached. That skips the bay request and
         * leaves only the floor request.
         */
        public SpaceStatusTask() {
            this.memberID = navConfig.getMemberID();
            this.garage_id = navConfig.getGarageId();
            this.currentFloor = ((NavergationActivity) context).getBluetoothService().getCurrentFloor();
            if (currentSensor != null)
                this.sensor_id = currentSensor.getSensor_id();
            this.trackingInsert = navConfig.getTrackingInsert();
            elementTypes.add(com.valbevel.androidsvg.SVG.RectElement.class);
            elementTypes.add(com.valbevel.androidsvg.SVG.PolygonElement.class);
        }

        /**
         * Sends two requests in sequence with the fast timeouts: bay status around the current
         * sensor, then free counts per floor. Each catches and logs its own exceptions, so the
         * second runs even if the first fails. The returned response is from the last request
         * made, and onPostExecute applies the floor list and area colors only when its status is
         * success.
         */
        @Override
        protected ApiResponse doInBackground(Object... params) {
            // Out of the lot, in tracking-insert mode, or without Wi-Fi, no request is sent and
            // the untouched response is returned. onPostExecute returns early when its status is
            // null.
            if (navConfig.getCarPositionState() == NSEnum.OutLot.getVal() || trackingInsert || !NetworkStateService.isWifiAvailable()) {
                return response;
            }
            if (!this.sensor_id.equals("")) {
                try {
                    spaceApi.setConnectTimeout(AppConfig.getConneTimeoutFast());
                    spaceApi.setReadTimeout(AppConfig.getConneTimeoutFast());
                    response = spaceApi.floorAreaSpaceLite(this.memberID, this.sensor_id);
                    if (response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {


                        ParkingSpaceDetailDao detail = new ParkingSpaceDetailDao(context);
                        // The untyped payload is serialized back to JSON and re-read as a list of
                        // SensorBayStatus. A null result becomes an empty list.
                        sensorStatuses = gson.fromJson(gson.toJson(response.getResponse()), new TypeToken<ArrayList<SensorBayStatus>>() {
                        }.getType());

                        if (null == sensorStatuses)
                            sensorStatuses = new ArrayList<>();
                        map = new HashMap<>();

                        for (int i = 0; i < sensorStatuses.size(); i++) {
                            // A bay is colored only when it is not the reserved bay and its sensor
                            // id is in baysBySensor. Every status, colored or not, is still
                            // written to the detail store below.
                            sensorStatus = sensorStatuses.get(i);
                            //排除預約車位
                            if ((reservedSpace == null || !reservedSpace.getDevice_id().equals(sensorStatus.getSensorID()))
                                    && baysBySensor.containsKey(sensorStatus.getSensorID())) {
                                // The custom-route bay on the current floor may turn occupied,
                                // blocked or unfit while a location is selected. In that case the
                                // route is dropped and announced: macro mode asks for a new bay in
                                // the same area, and normal mode just clears the target.
                                if (recommendedSpace != null && recommendedSpace.getFloor().equals(((NavergationActivity) context).getBluetoothService().getCurrentFloor()) &&
                                        recommendedSpace.getSensorID().equals(sensorStatus.getSensorID()) && ((NavergationActivity) context).getBluetoothService().getSelectedLocation() != null) {
                                    if (sensorStatus.getBayStatus() == ParkingSpaceStatus.USEING.getVal().intValue() || sensorStatus.getIsBlock().equals(YesNo.YES.getFormat1()) || recommendedSpace.getIsFitSize() == YesNo.NO.getFormat2()) {
                                        ((NavergationActivity) context).getBluetoothService().selectLocation(null, null);
                                        SpeechManager.getInstance().speakResource(R.string.valbevel_occupied);
                                        if (navConfig.getMapModel() == MapMode.MACRO_MICRO.getVal()) {
                                            loadRecommendSpace(navConfig.getGarageId(), recommendedSpace.getFloor(), recommendedSpace.getArea());
                                        } else {
                                            recommendedSpace = null;
                                        }
                                    }
                                }
                                // Updates the cached bay in place, then colors it by priority:
                                // blocked, then reservation type (skipped for the reserved bay's
                                // own name), then unfit size (drawn as used), then open, and
                                // otherwise used.
                                baySensor = baysBySensor.get(sensorStatus.getSensorID());
                                baySensor.setBayStatus(sensorStatus.getBayStatus());
                                baySensor.setIsBlock(sensorStatus.getIsBlock());
                                String sensorId = baySensor.getSpace_name();
                                if (baySensor.getIsBlock().equals(YesNo.YES.getFormat1())) {
                                    //Block
                                    map.put(sensorId, ContextCompat.getColor(context, ParkingSpaceStatus.BLOCK.getColor()));
                                } else if (baySensor.getReservationType().equals(YesNo.YES.getFormat3())) {
                                    //保留車位
                                    if (reservedSpace == null || !sensorId.equals(reservedSpace.getSpace_name()))
                                        map.put(sensorId, ContextCompat.getColor(context, R.color.valbevel_space_used));
                                } else if (baySensor.getIsFitSize() == YesNo.NO.getFormat2()) {
                                    map.put(sensorId, ContextCompat.getColor(context, ParkingSpaceStatus.USEING.getColor()));
                                } else if (sensorStatus.getBayStatus() == ParkingSpaceStatus.OPEN.getVal().intValue()) {
                                    //啟用中車位
                                    map.put(sensorId, ContextCompat.getColor(context, ParkingSpaceStatus.OPEN.getColor()));
                                } else {
                                    //車位已使用
                                    map.put(sensorId, ContextCompat.getColor(context, ParkingSpaceStatus.USEING.getColor()));
                                }
                            }
                            // Persists the raw status for every entry, including bays not colored
                            // above.
                            detail.updateStatus(sensorStatus);

                        }

                        // An empty color map sends nothing to the view.
                        if (map.size() > 0) {
                            if (firstSpaceLoad) {
                                firstSpaceLoad = false;
                                logger.info("--Time Nev--", "--NavergationThread setColroToElementsByTagName--:" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));
                            }
                            // Colors apply only on the bay layer or in normal mode, at 0.3 alpha
                            // while a reservation is active in the lot.
                            if (svgView.getLayerLv() != StepLevel.LV_1.getVal() || navConfig.getMapModel() == MapMode.NORMAL.getVal()) {
                                if(reservedSpace != null && navConfig.getCarPositionState() != NSEnum.OutLot.getVal()){
                                    svgView.loadCarColor(elementTypes, map, 0.3f);
                                } else {
                                    svgView.loadCarColor(elementTypes, map, 1f);
                                }
                            }
                        }
                    } else if (response.getStatus().equals(ResultStatus.NETWORK_FAIL.getVal())) {
                        logger.writeLogFile(LogLevel.E.getVal(), "floor_area_space_lite : " + ResultStatus.NETWORK_FAIL.getVal());
                    }
                } catch (Exception ex) {
                    logger.writeLogFile(LogLevel.E.getVal(), "FASAsyncTask：" + ex.getMessage());
                }
            }
            // Needs both a garage id and the floor captured at creation. Its response replaces the
            // bay response.
            if (!this.garage_id.equals("") && !this.currentFloor.equals("")) {
                try {
                    spaceApi.setConnectTimeout(AppConfig.getConneTimeoutFast());
                    spaceApi.setReadTimeout(AppConfig.getConneTimeoutFast());
                    response = spaceApi.garageFloorAvailable(this.memberID, this.garage_id, this.currentFloor);
                    responseJson = gson.toJson(response.getResponse());
                    if (response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                        // Without a bound floor adapter there is no list to refresh, so the floor
                        // data is neither parsed nor stored.
                        if (floorAdapter == null) {
                            return response;
                        }
                        List<FloorStatus> nodes = new ArrayList<>();

                        // Stores the floor statuses and flags the adapter for refresh in
                        // onPostExecute.
                        if (responseJson != null && !"".equals(responseJson)) {
                            nodes = gson.fromJson(responseJson, new TypeToken<List<FloorStatus>>() {
                            }.getType());
                            FloorStatusDao dao = new FloorStatusDao(context);
                            dao.batchUpdate(nodes);
                            floorListUpdated = true;
                        }

                        // Area statistics are computed only in macro mode, once a map is ready and
                        // the view is bound.
                        if (!mapReady || svgView == null || navConfig.getMapModel() != MapMode.MACRO_MICRO.getVal()) {
                            return response;
                        }
                        AreaData2 newData2 = null;
                        FloorAreaDao dao1 = new FloorAreaDao(context);
                        // For each floor and area, the free ratio and free count are stored, using
                        // the same ratio as ArrayMapCallback. For the node flagged as current
                        // floor, area styles are rebuilt from the stored rows and handed to
                        // onPostExecute.
                        for (int index = 0; index < nodes.size(); index++) {
                            for (AreaData areaData : nodes.get(index).getArea_data()) {
                                newData2 = dao1.getByGarageFloorArea(garage_id, nodes.get(index).getFloor(), areaData.getAreaId());
                                float percent = (float) areaData.getAreaAvailableCount() / Math.max(1, newData2.getABayQty());
                                newData2.setAvailablePercent(percent);
                                newData2.setAvailableCount(areaData.getAreaAvailableCount());
                                dao1.updateFloorArea(newData2);
                            }
                            // floorSelection keeps the index of the current-floor node so
                            // onPostExecute can select it in the floor list.
                            if (nodes.get(index).getCurrentFloor().equals(YesNo.YES.getFormat1())) {
                                floorSelection = index;
                                logger.info("NavergationListener", "區域狀態" + " isReady:" + mapReady);
                                // Styles are built only while the area layer is shown. Otherwise
                                // areaColorsUpdated stays false.
                                if (svgView != null && navConfig.getMapModel() == MapMode.MACRO_MICRO.getVal() && svgView.getLayerLv() == StepLevel.LV_1.getVal() && mapReady) {
                                    Map<String, Object> map;
                                    HashMap<String, Map> areaStyles = new HashMap<>();
                                    List<AreaData2> data = dao1.getByGarageFloor(garage_id, currentFloor);
                                    for (AreaData2 data2 : data) {
                                        // 渲染顏色
                                        map = new HashMap<>();
                                        OccupancyLevel mapColor = OccupancyLevel.getLv(data2.getAvailablePercent());
                                        map.put("color", ContextCompat.getColor(context, mapColor.getColor()));
                                        map.put("alpha", mapColor.getAlpha());
                                        map.put("space", data2.getAvailableCount());
                                        map.put("w", data2.getMacroW());
                                        map.put("h", data2.getMacroH());
                                        map.put("x", data2.getAreaPicCoordinateX());
                                        map.put("y", data2.getAreaPicCoordinateY());
                                        areaStyles.put(data2.getAreaId(), map);
                                    }
                                    floorAreaColors = areaStyles;
                                    areaColorsUpdated = true;
                                    logger.writeLogFile(LogLevel.I.getVal(), "area_map1：" + areaStyles.toString());
                                }
                            }
                        }
                    } else {
                        logger.writeLogFile(LogLevel.E.getVal(), "NavergationListener garage_floor_available : " + ResultStatus.NETWORK_FAIL.getVal());
                    }
                } catch (Exception ex) {
                    logger.info("NavergationListener", "FAS exc: " + ex.getMessage());
                    logger.writeLogFile(LogLevel.E.getVal(), "FAS exc: " + ex.getMessage());
                }
            }
            return this.response;
        }

        /**
         * Runs on the UI thread. The flags set by doInBackground are consumed once and reset.
         */
        @Override
        protected void onPostExecute(ApiResponse result) {
            if (result.getStatus() == null) {
                return;
            }
            if (result.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                if (floorListUpdated) {
                    floorListUpdated = false;
                    floorAdapter.refresh();
                    floorList.setSelection(floorSelection);
                }
                if (areaColorsUpdated) {
                    areaColorsUpdated = false;
                    svgView.loadAreaColor(floorAreaColors, null, null, 0.0F);
                }
                logger.info("NavergationListener", "FASAsyncTask set UI finish" + " floor:" + this.currentFloor);
            }
        }

        /**
         * Discards pending UI updates when the task is cancelled before onPostExecute.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (floorListUpdated) {
                floorListUpdated = false;
            }
            if (areaColorsUpdated) {
                areaColorsUpdated = false;
            }
        }
    }

    /**
     * Static view of mapReady for other classes.
     */
    public static boolean isReady() {
        return mapReady;
    }

    /**
     * TimerTask：重複繪製P區域
     */
    private class MarkerRefreshTask extends TimerTask {
        /**
         * Flashes one bay at 0.7 alpha, switching between the reserve color and white on each
         * tick. The bay is the tracked target's when tracking data exists, else the reserved bay
         * while the car is in the lot. It must be on the service's current floor, and the work
         * runs only on the bay layer or in normal mode. colors is kept across ticks, keyed by bay
         * name.
         */
        private HashMap<String, Integer> colors = new HashMap<>();
        private List<Class> elementTypes = new ArrayList<>();

        public MarkerRefreshTask() {
            elementTypes.add(com.valbevel.androidsvg.SVG.RectElement.class);
            elementTypes.add(com.valbevel.androidsvg.SVG.PolygonElement.class);
        }

        @Override
        public void run() {
            if (!refreshing) {
                refreshing = true;

                // Runs when the view shows the bay layer, or in normal mode.
                if ((svgView != null && svgView.getLayerLv() == StepLevel.LV_2.getVal()) || navConfig.getMapModel() == MapMode.NORMAL.getVal()) {
                    if (navTarget != null && !"".equals(navConfig.getSpaceTracking())) {
                        if (navTarget.getFloor().equals(((NavergationActivity) context).getBluetoothService().getCurrentFloor())) {
                            String code = navTarget.getSpace_name();
                            if (blinkOn) {
                                blinkOn = false;
                                colors.put(code, ContextCompat.getColor(context, R.color.valbevel_reserve_bay));
                            } else {
                                blinkOn = true;
                                colors.put(code, Color.WHITE);
                            }
                        }
                    } else {
                        // Without tracking data, the reserved bay flashes only while the car is
                        // not out of the lot and the service's floor matches the reservation.
                        if (reservedSpace != null && navConfig.getCarPositionState() != NSEnum.OutLot.getVal()) {
                            if (reservedSpace.getFloor().equals(((NavergationActivity) context).getBluetoothService().getCurrentFloor())) {

                                String code = reservedSpace.getSpace_name();
                                if (blinkOn) {
                                    blinkOn = false;
                                    colors.put(code, ContextCompat.getColor(context, R.color.valbevel_reserve_bay));
                                } else {
                                    blinkOn = true;
                                    colors.put(code, Color.WHITE);
                                }
                            }
                        }
                    }
                    if (colors.size() > 0) {
                        logger.info("NavergationListener", "setColroToElementsByTagName" + " isReady:" + mapReady);
                        // Before the map is ready, the colors are queued on the view instead.
                        if (mapReady) {
                            svgView.loadCarColor(elementTypes, colors, 0.7f);
                        } else {
                            svgView.queueCarColor(elementTypes, colors, 0.7f);
                        }
                    }
                }

                if (refreshing) {
                    refreshing = false;
                }
            }
        }
    }

    /**
     * TimerTask：巡邏週期
     */
    private class StatusPollTask extends TimerTask {


        public StatusPollTask() {
        }

        /**
         * Each tick with Wi-Fi starts a new SpaceStatusTask only if none exists or the last one
         * was cancelled or has finished, so slow requests do not pile up. Without Wi-Fi the tick
         * does nothing.
         */
        @Override
        public void run() {
            if (NetworkStateService.isWifiAvailable()) {
                if (statusTask == null || statusTask.isCancelled() || statusTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    statusTask = new SpaceStatusTask();
                    statusTask.executeOnExecutor(AppConfig.executor);
                }
            }
        }
    }

    /**
     * Only CHANGE_TO_MENU_TAG is handled. It finishes the navigation activity.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        MenuAction action = MenuAction.get(intent.getAction());
        switch (action) {
            case CHANGE_TO_MENU_TAG:
                if (this.context != null) {
                    ((NavergationActivity) this.context).finish();
                }
                break;
        }
    }

    /**
     * Registers for all MenuAction values on the application context, with this controller as the
     * listener. Pair it with unregisterNavReceiver, which uses the stored receiver.
     */
    public void registerNavReceiver() {
        navReceiver = new BroadcastReceiver(AppContext.getAppContext(), MenuAction.getEnumeration());
        navReceiver.setListener(this);
    }

    /**
     * Expects registerNavReceiver to have run, since it uses navReceiver directly.
     */
    public void unregisterNavReceiver() {
        navReceiver.unregister();
    }

    private BroadcastReceiver navReceiver;
    /**
     * The three lock objects are static, so timer start and stop are serialized across all
     * controller instances.
     */
    public static final Object pollLock = new Object();
    public static final Object blinkLock = new Object();
    public static final Object statusLock = new Object();
    /**
     * Static teardown flag checked by mHandler. release sets it, and InitDataTask clears it at its
     * start.
     */
    private static boolean isDestroyed;
    public BroadcastReceiver navReceiverPublic = null;
    private Context context;
    /**
     * Null for outdoor parks, as set up in initState.
     */
    private View.OnClickListener mapClickListener;

    /**
     * Without a reservation, it first announces the cancellation when a custom location is
     * selected on the area layer or in normal mode while scanning. In macro mode, a recommended
     * bay on the area layer starts a single RecommendCancelTask and returns; otherwise the view
     * steps back to the area layer. In normal mode the selected location is cleared. With a
     * reservation, only the macro-mode step back to the area layer happens.
     */
    private void onTripleClick() {
        clickCount = 0;
        logger.writeLogFile(LogLevel.I.getVal(),"觸發三次點擊");
        if (reservedSpace == null) {
            if(((NavergationActivity) context).getBluetoothService().getSelectedLocation() != null){
                if(navConfig.getMapModel() == MapMode.NORMAL.getVal() || svgView.getLayerLv() == StepLevel.LV_1.getVal()){
                    if(BluetoothService.isBleScanning()){
                        SpeechManager.getInstance().speakResource(R.string.valbevel_cancel_self_nav);
                    }
                }
            }
            if (navConfig.getMapModel() == MapMode.MACRO_MICRO.getVal()) {
                if (svgView.getLayerLv() == StepLevel.LV_1.getVal() && recommendedSpace != null) {
                    // A cancel already in flight is not repeated. The code then falls through to
                    // the layer check below.
                    if (recommendCancelTask == null || recommendCancelTask.isCancelled() || recommendCancelTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        logger.writeLogFile(LogLevel.I.getVal(), "取消自訂導航");
                        recommendCancelTask = new RecommendCancelTask(recommendedSpace.getSensorID());
                        recommendCancelTask.executeOnExecutor(AppConfig.executor);
                        return;
                    }
                }
                if (svgView != null && svgView.getLayerLv() != StepLevel.LV_1.getVal()) {
                    svgView.updateLayerLv(0.0F, StepLevel.LV_1.getVal());
                }
            } else {
                ((NavergationActivity) context).getBluetoothService().selectLocation(null, null);
            }
        } else {
            if (svgView != null && svgView.getLayerLv() != StepLevel.LV_1.getVal() && navConfig.getMapModel() == MapMode.MACRO_MICRO.getVal())
                svgView.updateLayerLv(0.0F, StepLevel.LV_1.getVal());
        }

    }

    /**
     * A double tap refits the whole map, in normal mode only.
     */
    private void onDoubleClick() {
        clickCount = 0;
        logger.writeLogFile(LogLevel.I.getVal(),"觸發兩次點擊");
        if (navConfig.getMapModel() == MapMode.NORMAL.getVal()) {
            svgView.fitToView();
        }

    }

    /**
     * A single tap in macro mode on the area layer asks the view to resolve the tap into an area.
     */
    private void onSingleClick() {
        clickCount = 0;
        logger.writeLogFile(LogLevel.I.getVal(), "oneClick：" + svgView.getLayerLv());
        if (svgView != null) {
            if (svgView.getLayerLv() == StepLevel.LV_1.getVal() && navConfig.getMapModel() == MapMode.MACRO_MICRO.getVal()) {
                logger.writeLogFile(LogLevel.I.getVal(), "觸發一次點擊");
                svgView.notifyAreaClick();
            }
        }
    }

    // 取消待處理的單擊
    private void cancelSingleClick() {
        // Removes the delayed single-click message so a double tap is not also handled as a single
        // one.
        if (mHandler.hasMessages(13)) {
            mHandler.removeMessages(13);
        }
    }

    // 取消待處理的雙擊
    private void cancelDoubleClick() {
        // Removes the pending double click once a third tap arrives.
        if (mHandler.hasMessages(14)) {
            mHandler.removeMessages(14);
        }
    }

    // 區域點擊監聽
    class AreaClickListener implements SVGImageView.AreaClickListener {

        /**
         * In macro mode without tracking, finds the first area on the current floor whose
         * rectangle holds the tapped point. It opens the bay layer only when the walker's
         * currentPoint is in that same area and the area's free ratio is above zero. currentPoint
         * must already be set. Taps outside every area do nothing.
         */
        @Override
        public void onAreaClick(PointF point) {
            AreaData2 newData2 = null;
            logger.writeLogFile(LogLevel.I.getVal(), "進入區域點擊監聽");
            if (navConfig.getMapModel() == MapMode.MACRO_MICRO.getVal() && "".equals(navConfig.getSpaceTracking())) {
                FloorAreaDao dao = new FloorAreaDao(context);
                List<AreaData2> data = dao.getByGarageFloor(navConfig.getGarageId(), ((NavergationActivity) context).getBluetoothService().getCurrentFloor());
                for (int index = 0; index < data.size(); index++) {
                    newData2 = data.get(index);
                    if (point.x >= newData2.getAreaPicCoordinateX() &&
                            point.x <= (newData2.getAreaPicCoordinateX() + newData2.getMacroW()) &&
                            point.y >= newData2.getAreaPicCoordinateY() &&
                            point.y <= (newData2.getAreaPicCoordinateY() + newData2.getMacroH())) {
                        logger.writeLogFile(LogLevel.I.getVal(), "point：" + point.toString() + " 點擊區域：" + newData2.getAreaId());
                        if (currentPoint.x >= newData2.getAreaPicCoordinateX() &&
                                currentPoint.x <= (newData2.getAreaPicCoordinateX() + newData2.getMacroW()) &&
                                currentPoint.y >= newData2.getAreaPicCoordinateY() &&
                                currentPoint.y <= (newData2.getAreaPicCoordinateY() + newData2.getMacroH()) &&
                                newData2.getAvailablePercent() > 0f) {
                            svgView.updateLayerLv(0.0F, StepLevel.LV_2.getVal());
                        }
                        break;
                    }
                }
            }
        }
    }

    // 地圖點擊監聽
    class MapGestureListener implements SVGImageView.NavigationListener {

        public MapGestureListener() {
        }

        /**
         * A long press on the area layer in macro mode, with no custom route and no tracking,
         * requests a recommended bay for the pressed area when its free ratio is below 1. Example:
         * 0.25 requests one, while 1.0 requests nothing. Only the first matching area is checked.
         */
        @Override
        public void onTargetSelected(PointF point) {
            if (navConfig.getMapModel() == MapMode.MACRO_MICRO.getVal() && recommendedSpace == null && "".equals(navConfig.getSpaceTracking()) && svgView.getLayerLv() == StepLevel.LV_1.getVal()) {
                FloorAreaDao dao = new FloorAreaDao(context);
                List<AreaData2> data = dao.getByGarageFloor(navConfig.getGarageId(), ((NavergationActivity) context).getBluetoothService().getCurrentFloor());
                for (int index = 0; index < data.size(); index++) {
                    AreaData2 newData2 = data.get(index);
                    if (point.x >= newData2.getAreaPicCoordinateX() &&
                            point.x <= (newData2.getAreaPicCoordinateX() + newData2.getMacroW()) &&
                            point.y >= newData2.getAreaPicCoordinateY() &&
                            point.y <= (newData2.getAreaPicCoordinateY() + newData2.getMacroH())) {
                        if (newData2.getAvailablePercent() < 1) {
                            loadRecommendSpace(newData2.getGarage_id(), newData2.getFloor(), newData2.getAreaId());
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Converts the screen point into map coordinates with (point - s) / scale; for example,
         * point (500, 300), offset (100, 50) and scale 2 give (200, 125). The radius comes from
         * the first bay of the current floor: width is corner 1 to corner 2, and height is corner
         * 1 to corner 3. r is the length from the origin to (w/2, h) when the bay is wider than
         * tall, else to (w, h/2). A 40 by 20 bay is measured to (20, 20). The bay getNearSpace
         * returns becomes the custom-route target.
         */
        @Override
        public void onNavigate(PointF point, PointF s, float scale) {
            String floor = ((NavergationActivity) context).getBluetoothService().getCurrentFloor();
            if (baysByFloor.containsKey(floor)) {
                double r;
                double spaceW = 0, spaceH = 0;
                List<BaySensor> spaceData = baysByFloor.get(floor);
                ParkingSpaceDetailDao dao = new ParkingSpaceDetailDao(context);
                for (BaySensor space : spaceData) {
                    spaceW = ToolUtils.distance(space.getPoint_x1(), space.getPoint_y1(), space.getPoint_x2(), space.getPoint_y2());
                    spaceH = ToolUtils.distance(space.getPoint_x1(), space.getPoint_y1(), space.getPoint_x3(), space.getPoint_y3());
                    break;
                }
                // An empty bay list leaves both sides at zero, so r is zero.
                r = (spaceW > spaceH) ? ToolUtils.distance(spaceW / 2, spaceH, 0, 0) : ToolUtils.distance(spaceW, spaceH / 2, 0, 0);
                recommendedSpace = dao.getNearSpace(floor, new PointF((point.x - s.x) / scale, (point.y - s.y) / scale), r);
                startCustomRoute();
            }
        }
    }

    /**
     * Detaches and stops the loader's download, floor-load and reload work. Nothing happens when
     * no loader exists yet.
     */
    public void pauseMap() {
        if (svgMapLoader != null) {
            svgMapLoader.clearDownloadListener();
            svgMapLoader.clearFloorListener();
            svgMapLoader.clearReloadListener();

            svgMapLoader.stopMapDownload();
            svgMapLoader.stopFloorLoad();
            svgMapLoader.stopReload();
        }
    }

    //进入导航画面
    private class InitDataTask extends AsyncTask<Object, Void, String> {
        /**
         * spots and spotsBySeq are scratch references pointed at the per-floor collections while
         * lane nodes are indexed.
         */
        private ArrayList<ParkingSpot> spots;
        /**
         * Start colors for the bays on the walker's floor, filled only in normal mode.
         */
        private HashMap<String, Integer> spaceColors = new HashMap<>();
        /**
         * True only when indoor free browsing starts with a known location. It is passed on to
         * setNavigationListener.
         */
        private boolean hasCurrentSpot = false;
        private HashMap<Integer, ParkingSpot> spotsBySeq = new HashMap<>();

        public InitDataTask() {
        }

        /**
         * Runs the whole start-up off the UI thread. It reads the tracking target, indexes lane
         * nodes, waits for the Bluetooth service and an in-lot state, indexes bays and loads the
         * reservation. It then starts either free browsing around the current location or
         * navigation to the target, and finally attaches the Bluetooth listener. Any exception is
         * logged and ends the task without the listener attached.
         */
        @Override
        protected String doInBackground(Object... params) {
            try {
                logger.writeLogFile(LogLevel.I.getVal(), "InitDataAsyncTask start");
                // An empty tracking string leaves navTarget as it was.
                String navigationData = navConfig.getSpaceTracking();
                if (!navigationData.equals(""))
                    navTarget = gson.fromJson(navigationData, CarRecord.class);
                //导航重置
                isDestroyed = false;
                //載入路線
                {
                    logger.info("--Time Nev--", "--start load N data--:" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));
                    List<ParkingSpot> spotsData = new ParkingLaneStore(context).getAll();
                    // Each node is added to its floor's list. The id map and the seq map keep the
                    // first node per key.
                    for (ParkingSpot spot : spotsData) {
                        if (sensorsById.get(spot.getSensor_id().trim()) == null)
                            sensorsById.put(spot.getSensor_id().trim(), spot);
                        if (!sensorsBySeqByFloor.containsKey(spot.getFloor())) {
                            spots = new ArrayList<ParkingSpot>();
                            spotsBySeq = new HashMap<Integer, ParkingSpot>();
                            sensorsBySeqByFloor.put(spot.getFloor(), spotsBySeq);
                            sensorsByFloor.put(spot.getFloor(), spots);
                        } else {
                            spotsBySeq = sensorsBySeqByFloor.get(spot.getFloor());
                            spots = sensorsByFloor.get(spot.getFloor());
                        }
                        spots.add(spot);
                        if (!spotsBySeq.containsKey(spot.getSeq_id()))
                            spotsBySeq.put(spot.getSeq_id(), spot);
                    }
                }
                // The loop below polls every 50 ms until the Bluetooth service exists and the car
                // is no longer out of the lot. It returns null when the task is cancelled, for
                // example by release.
                logger.info("--Time Nev--", "--getBluetoothService--:" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));
                //获取蓝牙定位定位服务
                while ((((NavergationActivity) context).getBluetoothService() == null || navConfig.getCarPositionState() == NSEnum.OutLot.getVal())) {
                    if (isCancelled()) {
                        return null;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        logger.writeLogFile(LogLevel.E.getVal(), "InitDataAsyncTask：" + e.getMessage());
                    }
                }
                logger.info("--Time Nev--", "--start load P data--:" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));
                //載入車位
                ParkingSpaceDetailDao dao = new ParkingSpaceDetailDao(context);
                List<BaySensor> spaceData = dao.getAll();
                if (spaceData.size() > 0) {
                    // A repeated sensor id skips the whole record, so each bay appears once in
                    // both maps.
                    for (BaySensor sensor : spaceData) {
                        if (baysBySensor.get(sensor.getSensorID().trim()) == null) {
                            baysBySensor.put(sensor.getSensorID().trim(), sensor);
                        } else {
                            continue;
                        }
                        if (baysByFloor.get(sensor.getFloor().trim()) == null) {
                            floorBays = new ArrayList<>();
                            baysByFloor.put(sensor.getFloor().trim(), floorBays);
                        } else {
                            floorBays = baysByFloor.get(sensor.getFloor().trim());
                        }
                        floorBays.add(sensor);
                    }
                }
                // Needs svgView bound by now.
                loadReservedSpace();
                logger.info("--Time Nev--", "--getBluetoothService finish--:" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));
                // Free browsing starts only in indoor parks with a known current location. With
                // neither a target nor a location, nothing is loaded here and only the listener is
                // attached.
                if ("".equals(navConfig.getSpaceTracking()) && navTarget == null) {
                    if (navConfig.getCarParkType() == DoorType.IN_DOOR.getVal() && ((NavergationActivity) context).getBluetoothService().getCurrentLocation() != null) {
                        hasCurrentSpot = true;
                        currentSensor = ((NavergationActivity) context).getBluetoothService().getCurrentLocation();
                        float x = currentSensor.getX();
                        float y = currentSensor.getY();
                        logger.writeLogFile(LogLevel.I.getVal(), "InitDataAsyncTask runFAS()");
                        // Status polling starts before the map finishes loading. Its results color
                        // the map once they are available.
                        startPoll();
                        FloorStatusDao dao1 = new FloorStatusDao(context);
                        // Same mode rule as in MapReadyCallback, evaluated on the walker's floor.
                        if (AppConfig.isMacroMode() && dao1.getAreaQty(currentSensor.getFloor()) > 1) {
                            navConfig.setMapModel(MapMode.MACRO_MICRO.getVal());
                        } else {
                            navConfig.setMapModel(MapMode.NORMAL.getVal());
                        }
                        // In normal mode, each bay on the floor except the reserved one starts
                        // open-colored when its status is OPEN and its reservation type is NO, and
                        // used-colored otherwise. Macro mode starts without bay colors.
                        if (baysByFloor != null && baysByFloor.containsKey(currentSensor.getFloor())) {
                            if (navConfig.getMapModel() == MapMode.NORMAL.getVal()) {
                                floorBays = baysByFloor.get(currentSensor.getFloor());
                                for (int index = 0; index < floorBays.size(); index++) {
                                    BaySensor sensor = floorBays.get(index);
                                    //排除預約車位
                                    if (reservedSpace != null && reservedSpace.getDevice_id().equals(floorBays.get(index).getSensorID()))
                                        continue;
                                    String sensorId = sensor.getSpace_name();
                                    if (sensor.getBayStatus() == ParkingSpaceStatus.OPEN.getVal() && sensor.getReservationType().equals(YesNo.NO.getFormat3())) {
                                        spaceColors.put(sensorId, ContextCompat.getColor(context, ParkingSpaceStatus.OPEN.getColor()));
                                    } else {
                                        spaceColors.put(sensorId, ContextCompat.getColor(context, ParkingSpaceStatus.USEING.getColor()));
                                    }
                                }
                            }
                        }
                        logger.info("--Time Nev--", "--NavergationThread setImageAsset--:" + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));
                        //更新UI
                        ((NavergationActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The ready listener is installed on the UI thread before the
                                // download begins. It sets mapReady, calls onMapReady, positions
                                // the first view and hides the loading overlay.
                                svgView.setOnImageAssetReadyListener(new SVGImageView.ImageReadyListener() {
                                    @Override
                                    public void onReady() {
                                        logger.writeLogFile(LogLevel.I.getVal(), "地圖準備完成監聽點一");
                                        svgView.clearReadyListener();
                                        mapReady = true;
                                        logger.info("NavergationListener", "地圖準備完成監聽點一" + " isReady:" + mapReady);
                                        onMapReady();
                                        //初始地圖定位
                                        if (navConfig.getMapModel() == MapMode.MACRO_MICRO.getVal()) {
                                            // On the reserved bay's floor, the bay layer opens
                                            // directly when the walker and the recorded
                                            // destination share an area.
                                            if(reservedSpace != null){
                                                if (((NavergationActivity) context).getBluetoothService().getCurrentFloor().equals(reservedSpace.getFloor())) {
                                                    if (destPoint != null && currentPoint != null) {
                                                        List<AreaData2> data = new FloorAreaDao(context).getByGarageFloor(navConfig.getGarageId(), ((NavergationActivity) context).getBluetoothService().getCurrentFloor());
                                                        for (AreaData2 areaData2 : data) {
                                                            if (currentPoint.x >= areaData2.getAreaPicCoordinateX() &&
                                                                    currentPoint.x <= (areaData2.getAreaPicCoordinateX() + areaData2.getMacroW()) &&
                                                                    currentPoint.y >= areaData2.getAreaPicCoordinateY() &&
                                                                    currentPoint.y <= (areaData2.getAreaPicCoordinateY() + areaData2.getMacroH()) &&
                                                                    destPoint.x >= areaData2.getAreaPicCoordinateX() &&
                                                                    destPoint.x <= (areaData2.getAreaPicCoordinateX() + areaData2.getMacroW()) &&
                                                                    destPoint.y >= areaData2.getAreaPicCoordinateY() &&
                                                                    destPoint.y <= (areaData2.getAreaPicCoordinateY() + areaData2.getMacroH())) {
                                                                    svgView.updateLayerLv(0.0F, StepLevel.LV_2.getVal());
                                                                }
                                                        }
                                                    }
                                                }
                                            } else{
                                                // Without a reservation, the hint shows while the
                                                // ringing flag is set.
                                                if (navConfig.getIsRinging())
                                                    hintLayout.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        // 顯示導航內容
                                        if (loadingLayout.getVisibility() == View.VISIBLE) {
                                            loadingLayout.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        });
                        // currentPoint starts at the walker's location, so the area tests work
                        // before the first position update.
                        currentPoint = new PointF(x, y);
                        if (svgMapLoader == null)
                            svgMapLoader = new ParkingMapLoader(context);
                        // The walker's coordinates go in as the start point, and the walker's
                        // floor decides the file name.
                        svgMapLoader.setDownloadListener(new MapReadyCallback(navConfig.getGarageId() + "_" + ((NavergationActivity) context).getBluetoothService().getCurrentFloor() + ".svg", spaceColors, x, y, 0, 0, ((NavergationActivity) context).getBluetoothService().getCurrentFloor(), false));
                        svgMapLoader.startMapDownload();
                    }
                } else {
                    //自訂導航與搜車導航
                    currentArea = new AreaData2();
                    ((NavergationActivity) context).runOnUiThread(new Runnable() {
                        // Target navigation. The ready listener opens the bay layer when the
                        // walker already stands in the target area. For an N-type target it also
                        // draws the target point through the Bluetooth listener.
                        @Override
                        public void run() {
                            svgView.setOnImageAssetReadyListener(new SVGImageView.ImageReadyListener() {
                                @Override
                                public void onReady() {
                                    logger.writeLogFile(LogLevel.I.getVal(), "地圖準備完成監聽點二");
                                    svgView.clearReadyListener();
                                    mapReady = true;
                                    logger.info("NavergationListener", "isReady:" + mapReady);
                                    onMapReady();
                                    if (navConfig.getMapModel() == MapMode.MACRO_MICRO.getVal()) {
                                        ParkingSpot spot = ((NavergationActivity) context).getBluetoothService().getCurrentLocation();
                                        logger.writeLogFile(LogLevel.I.getVal(), "n：" + ((spot == null) ? "is null" : "not null"));
                                        if (spot != null) {
                                            String area;

                                            // N targets read their area from the lane node with
                                            // the target's device id. Other targets use the
                                            // related node area.
                                            if (navTarget.getParking_type().equals(ModeCode.N.getVal())) {
                                                area = sensorsById.get(navTarget.getDevice_id()).getArea();
                                            } else {
                                                area = navTarget.getRelatedN_area();
                                            }
                                            List<AreaData2> data = new FloorAreaDao(context).getByGarageFloor(navConfig.getGarageId(), ((NavergationActivity) context).getBluetoothService().getCurrentFloor());
                                            for (AreaData2 areaData2 : data) {
                                                if (spot.getX() >= areaData2.getAreaPicCoordinateX() &&
                                                        spot.getX() <= (areaData2.getAreaPicCoordinateX() + areaData2.getMacroW()) &&
                                                        spot.getY() >= areaData2.getAreaPicCoordinateY() &&
                                                        spot.getY() <= (areaData2.getAreaPicCoordinateY() + areaData2.getMacroH()) &&
                                                        area.equals(areaData2.getAreaId())) {
                                                    svgView.updateLayerLv(0.0F, StepLevel.LV_2.getVal());
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // bluetoothListener is assigned by setBluetoothListener at the
                                    // end of this task, so the call is skipped while it is still
                                    // null.
                                    if (navTarget != null && navTarget.getParking_type().equals(ModeCode.N.getVal())) {
                                        if (bluetoothListener != null) {
                                            bluetoothListener.onRouteUpdate(new com.valbevel.androidsvg.SVG.Length(Float.parseFloat(navTarget.getPoint_x1())), new com.valbevel.androidsvg.SVG.Length(Float.parseFloat(navTarget.getPoint_y1())));
                                        }
                                    }
                                    // 顯示導航內容
                                    if (loadingLayout.getVisibility() == View.VISIBLE) {
                                        loadingLayout.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
                    if (svgMapLoader == null)
                        svgMapLoader = new ParkingMapLoader(context);
                    // The target floor decides the file, and no colors or coordinates are passed.
                    svgMapLoader.setDownloadListener(new MapReadyCallback(navConfig.getGarageId() + "_" + navTarget.getFloor() + ".svg", null, 0, 0, 0, 0, navTarget.getFloor(), false));
                    svgMapLoader.startMapDownload();
                    //搜車
                    if (navTarget.getParking_type().equals(ModeCode.P.getVal())) {
                        startParkingPoll();
                    }
                }
                // The listener is attached last, after the map download has been requested.
                setBluetoothListener(hasCurrentSpot);
                return null;
            } catch (Exception ex) {
                logger.writeLogFile(LogLevel.E.getVal(), ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            logger.writeLogFile(LogLevel.I.getVal(), "InitDataAsyncTask finish");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    //藍牙服務
    private void setBluetoothListener(boolean hasCurrentSpot) {
        // Bridges Bluetooth positioning events into the map. Position and path updates move the
        // walker and switch layers, space updates trigger map reloads, and floor and device events
        // start or stop status polling. It is registered with hasCurrentSpot at the end.
        bluetoothListener = new BluetoothService.NavigationListener() {
            @Override
            public void onNavigationStart() {
                ((NavergationActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            // Re-evaluates the confirm-parking button when navigation stops.
            @Override
            public void onNavigationStop() {
                updateWalkButton();
            }

            // Starts the button flash on the UI thread when the service reports the car as parked.
            @Override
            public void onAlreadyParked() {
                ((NavergationActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startBlink();
                    }
                });
            }

            // The reached node becomes currentSensor, which the next SpaceStatusTask uses for its
            // bay request.
            @Override
            public void onNodeReached(ParkingSpot spot) {
                currentSensor = spot;
            }

            // After a floor change, polling restarts for indoor parks outside tracking insert once
            // a node is known. startPoll ignores the call while its timer is still running.
            @Override
            public void onFloorChanged() {
                if (currentSensor != null && !navConfig.getTrackingInsert() && navConfig.getCarParkType() == DoorType.IN_DOOR.getVal())
                    startPoll();
            }

            // Polling resumes on the next qualifying floor change.
            @Override
            public void onDeviceFound() {
                stopPoll();
            }

            // Works for indoor parks only. In macro mode with a target and a ready map, the bay
            // layer shows while the walker's position lies in the target's area, and the area
            // layer shows otherwise. The position is drawn at once when the map is ready and
            // queued on the view before that.
            @Override
            public void highlightRoute(com.valbevel.androidsvg.SVG.Length x, com.valbevel.androidsvg.SVG.Length y) {
                logger.writeLogFile(LogLevel.I.getVal(), "目前走路位置：" + x + "," + y);
                if (navConfig.getCarParkType() != DoorType.IN_DOOR.getVal())
                    return;
                if (navConfig.getMapModel() == MapMode.MACRO_MICRO.getVal()) {
                    currentPoint = new PointF(x.floatValue(), y.floatValue());
                    if (navTarget != null && mapReady) {
                        FloorAreaDao areaDao = new FloorAreaDao(context);
                        List<AreaData2> data = areaDao.getByGarageFloor(navConfig.getGarageId(), ((NavergationActivity) context).getBluetoothService().getCurrentFloor());
                        String area;
                        // Same area choice as at map load: the lane node's area for N targets, the
                        // related node area otherwise.
                        if (navTarget.getParking_type().equals(ModeCode.N.getVal())) {
                            ParkingSpot target = sensorsById.get(navTarget.getDevice_id());
                            area = target.getArea();
                        } else {
                            area = navTarget.getRelatedN_area();
                        }

                        boolean inTargetArea = false;
                        for (AreaData2 areaData : data) {
                            if (x.floatValue() >= areaData.getAreaPicCoordinateX() &&
                                    x.floatValue() <= (areaData.getAreaPicCoordinateX() + areaData.getMacroW()) &&
                                    y.floatValue() >= areaData.getAreaPicCoordinateY() &&
                                    y.floatValue() <= (areaData.getAreaPicCoordinateY() + areaData.getMacroH()) &&
                                    area.equals(areaData.getAreaId())) {
                                inTargetArea = true;
                                break;
                            }
                        }

                        if (inTargetArea) {
                            if (svgView.getLayerLv() != StepLevel.LV_2.getVal())
                                svgView.updateLayerLv(0.0F, StepLevel.LV_2.getVal());
                        } else {
                            if (svgView.getLayerLv() != StepLevel.LV_1.getVal())
                                svgView.updateLayerLv(0.0F, StepLevel.LV_1.getVal());
                        }
                    }
                }
                if (!mapReady) {
                    svgView.queueWalkLocation(x, y);
                    return;
                }
                svgView.runWalkLocation(x, y);
            }

            @Override
            public void onRouteUpdate(final com.valbevel.androidsvg.SVG.Length x, final com.valbevel.androidsvg.SVG.Length y) {
                ((NavergationActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        svgView.loadCarSpot(x, y);
                    }
                });
            }

            // Acts only during free browsing. It marks the map not ready, installs a ready
            // listener and downloads the new SVG. The width and height arguments fill the
            // callback's startX and startY slots, and x and y fill its endX and endY slots. When
            // the Bluetooth service is already downloading, the callback joins that download
            // instead of starting another.
            @Override
            public void onSpaceUpdate(String svg, Map<String, Integer> colors, String floor, float width, float height, float x, float y) {
                if ("".equals(navConfig.getSpaceTracking()) && navTarget == null) {
                    mapReady = false;
                    logger.info("NavergationListener", "開始下載地圖" + " isReady:" + mapReady);
                    logger.writeLogFile(LogLevel.I.getVal(), "-------------開始下載地圖" + " 檔名：" + svg + " 樓層：" + floor + "------------");
                    // On ready, in macro mode indoors, the bay layer opens when the loaded floor
                    // is the reserved or recommended bay's floor and the walker and destination
                    // share an area. The recommended floor wins when both match. The hint shows
                    // when no reservation data is stored and the ringing flag is set.
                    svgView.setOnImageAssetReadyListener(new SVGImageView.ImageReadyListener() {
                        @Override
                        public void onReady() {
                            logger.writeLogFile(LogLevel.I.getVal(), "地圖準備完成監聽點四");
                            svgView.clearReadyListener();
                            mapReady = true;
                            logger.info("NavergationListener", "地圖準備完成監聽點四" + " isReady:" + mapReady);
                            onMapReady();
                            if (navConfig.getMapModel() == MapMode.MACRO_MICRO.getVal() && navConfig.getCarParkType() == DoorType.IN_DOOR.getVal()) {
                                String nowFloor = "";
                                // 預約車位所在樓層
                                if (reservedSpace != null && floor.equals(reservedSpace.getFloor())) {
                                    nowFloor = reservedSpace.getFloor();
                                }

                                // 是否有自訂路線
                                if (recommendedSpace != null && recommendedSpace.getFloor().equals(floor)) {
                                    nowFloor = recommendedSpace.getFloor();
                                }

                                if (floor.equals(nowFloor)) {
                                    if (destPoint != null && currentPoint != null) {
                                        List<AreaData2> data = new FloorAreaDao(context).getByGarageFloor(navConfig.getGarageId(), floor);
                                        for (AreaData2 areaData2 : data) {
                                            if (currentPoint.x >= areaData2.getAreaPicCoordinateX() &&
                                                    currentPoint.x <= (areaData2.getAreaPicCoordinateX() + areaData2.getMacroW()) &&
                                                    currentPoint.y >= areaData2.getAreaPicCoordinateY() &&
                                                    currentPoint.y <= (areaData2.getAreaPicCoordinateY() + areaData2.getMacroH()) &&
                                                    destPoint.x >= areaData2.getAreaPicCoordinateX() &&
                                                    destPoint.x <= (areaData2.getAreaPicCoordinateX() + areaData2.getMacroW()) &&
                                                    destPoint.y >= areaData2.getAreaPicCoordinateY() &&
                                                    destPoint.y <= (areaData2.getAreaPicCoordinateY() + areaData2.getMacroH())) {
                                                svgView.updateLayerLv(0.0F, StepLevel.LV_2.getVal());
                                            }
                                        }
                                    }
                                }
                                String enterReserveData = navConfig.getEnterReserveData();
                                if ((enterReserveData == null || "".equals(enterReserveData)) && navConfig.getIsRinging())
                                    hintLayout.setVisibility(View.VISIBLE);
                            }
                            // 顯示導航內容
                            if (loadingLayout.getVisibility() == View.VISIBLE)
                                loadingLayout.setVisibility(View.GONE);
                        }
                    });
                    // floorLoading is true only when neither the Bluetooth service nor the loader
                    // reports floor data as loaded. It is passed through to startFloorLoad.
                    boolean floorLoading = (BluetoothService.getInstance() == null || !BluetoothService.getInstance().getFloorLoaded())
                            && (svgMapLoader == null || !svgMapLoader.getFloorLoaded());
                    if (BluetoothService.getInstance() != null && BluetoothService.getInstance().isMapDownloading()) {
                        BluetoothService.getInstance().setDownloadListener(new MapReadyCallback(svg, colors, width, height, x, y, floor, floorLoading));
                    } else {
                        if (svgMapLoader == null)
                            svgMapLoader = new ParkingMapLoader(context);
                        svgMapLoader.setDownloadListener(new MapReadyCallback(svg, colors, width, height, x, y, floor, floorLoading));
                        svgMapLoader.startMapDownload();
                    }
                }
            }

            // posX is cloned before anything else, and the clone goes to the view. Works for
            // indoor parks only. In macro mode it chooses between the bay layer and the area
            // layer, then draws the path, or queues it when the map is not ready.
            @Override
            public void onPathUpdate(float x, float y, String sid, float x1, float y1, byte[] pathData, ArrayList<Float> posX, ArrayList<Float> posY) {
                logger.writeLogFile(LogLevel.I.getVal(), "目前汽車位置1：" + x + ", " + y);
                ArrayList<Float> posX1 = (ArrayList<Float>) posX.clone();
                if (navConfig.getCarParkType() != DoorType.IN_DOOR.getVal())
                    return;
                if (navConfig.getMapModel() == MapMode.MACRO_MICRO.getVal()) {
                    // 判斷是否走入路線目標
                    boolean isAutoNavi = false;
                    currentPoint = new PointF(x, y);

                    // A position of (0, 0) is treated as unknown and leaves isAutoNavi false,
                    // which drops the view to the area layer.
                    if (currentPoint.x != 0 || currentPoint.y != 0) {
                        List<AreaData2> data = new FloorAreaDao(context).getByGarageFloor(navConfig.getGarageId(), ((NavergationActivity) context).getBluetoothService().getCurrentFloor());
                        // First case: no custom route, the bay layer shown, and currentArea on
                        // this floor. The bay layer stays while the walker is still inside
                        // currentArea.
                        if (recommendedSpace == null && svgView.getLayerLv() == StepLevel.LV_2.getVal() && currentArea.getAreaId() != null && ((NavergationActivity) context).getBluetoothService().getCurrentFloor().equals(currentArea.getFloor())) {
                            for (AreaData2 areaData2 : data) {
                                if (currentPoint.x >= areaData2.getAreaPicCoordinateX() &&
                                        currentPoint.x <= (areaData2.getAreaPicCoordinateX() + areaData2.getMacroW()) &&
                                        currentPoint.y >= areaData2.getAreaPicCoordinateY() &&
                                        currentPoint.y <= (areaData2.getAreaPicCoordinateY() + areaData2.getMacroH()) &&
                                        currentArea.getAreaId().equals(areaData2.getAreaId())) {
                                    isAutoNavi = true;
                                    break;
                                }
                            }
                        } else {

                            // Second case: a reserved or recommended bay on this floor. The bay
                            // layer opens when the walker and the path end (x1, y1) fall in one
                            // area, and that end is kept as destPoint.
                            if ((reservedSpace != null && ((NavergationActivity) context).getBluetoothService().getCurrentFloor().equals(reservedSpace.getFloor())) || (recommendedSpace != null && ((NavergationActivity) context).getBluetoothService().getCurrentFloor().equals(recommendedSpace.getFloor()))) {
                                for (AreaData2 areaData2 : data) {
                                    if (currentPoint.x >= areaData2.getAreaPicCoordinateX() &&
                                            currentPoint.x <= (areaData2.getAreaPicCoordinateX() + areaData2.getMacroW()) &&
                                            currentPoint.y >= areaData2.getAreaPicCoordinateY() &&
                                            currentPoint.y <= (areaData2.getAreaPicCoordinateY() + areaData2.getMacroH()) &&
                                            x1 >= areaData2.getAreaPicCoordinateX() &&
                                            x1 <= (areaData2.getAreaPicCoordinateX() + areaData2.getMacroW()) &&
                                            y1 >= areaData2.getAreaPicCoordinateY() &&
                                            y1 <= (areaData2.getAreaPicCoordinateY() + areaData2.getMacroH())) {
                                        isAutoNavi = true;
                                        destPoint = new PointF(x1, y1);
                                        break;
                                    }
                                }

                                // An empty sid while a recommended bay exists and no cancel is
                                // running counts as arrival. The recommendation is cleared and the
                                // bay layer is kept.
                                if ("".equals(sid) && recommendedSpace != null
                                        && !recommendRunning) {
                                    isAutoNavi = true;
                                    recommendedSpace = null;
                                }
                            }
                        }
                    }
                    if (isAutoNavi) {
                        logger.writeLogFile(LogLevel.I.getVal(), "model：Micro x：" + currentPoint.x + " y：" + currentPoint.y + " destX：" + x1 + " destY：" + y1 + " reserveSpaceData：" + ((reservedSpace != null) ? "not null" : "is null clickPSD：") + ((recommendedSpace != null) ? "not null" : "is null") + " Lv：" + svgView.getLayerLv() + " nowArea：" + currentArea.getAreaId());
                        if (svgView.getLayerLv() != StepLevel.LV_2.getVal())
                            svgView.updateLayerLv(0.0F, StepLevel.LV_2.getVal());
                    } else {
                        logger.writeLogFile(LogLevel.I.getVal(), "model：Macro x：" + currentPoint.x + " y：" + currentPoint.y + " destX：" + x1 + " destY：" + y1 + " reserveSpaceData：" + ((reservedSpace != null) ? "not null" : "is null clickPSD：") + ((recommendedSpace != null) ? "not null" : "is null") + " Lv：" + svgView.getLayerLv() + " nowArea：" + currentArea.getAreaId());
                        if (svgView.getLayerLv() != StepLevel.LV_1.getVal())
                            svgView.updateLayerLv(0.0F, StepLevel.LV_1.getVal());
                    }
                }
                // Cleared after every path update, which ends the window opened by
                // RecommendCancelTask.
                recommendRunning = false;
                if (svgView != null) {
                    logger.info("NavergationListener", "svgImg.setNavergationTemp" + " isReady:" + mapReady);
                    if (mapReady) {
                        svgView.runNavigation(x, y, sid, x1, y1, pathData, posX1, posY);
                    } else {
                        svgView.queueNavigation(x, y, sid, x1, y1, pathData, posX1, posY);
                    }
                }
            }

            // When tracking ends, the bay flash stops, the reservation is reloaded from
            // preferences, and the title goes back to the space title with a transparent
            // background.
            @Override
            public void onTrackingStop() {
                stopParkingPoll();
                loadReservedSpace();
                ((NavergationActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        titleView.setText(ToolUtils.getLocalizedString(context, navConfig.getLanguage(),R.string.valbevel_navergation_space_title));
                        titleView.setBackgroundColor(0);
                    }
                });
            }

        };
        ((NavergationActivity) context).getBluetoothService().setNavigationListener(bluetoothListener, hasCurrentSpot);
    }

    /**
     * Both references are cleared so the next back press builds a fresh dialog, and cancel is
     * called on the builder.
     */
    private void dismissBackDialog() {
        if (backDialog != null)
            backDialog = null;
        if (confirmDialogBuilder != null) {
            confirmDialogBuilder.cancel();
            confirmDialogBuilder = null;
        }

    }

    class LayerLvChangeListener implements SVGImageView.LayerLvListener {

        /**
         * Restyles the map on each layer change in macro mode, then centers on currentArea. When
         * browsing, the area layer gets per-area occupancy colors, bays drawn in the NONE color
         * and no current area. The bay layer gets transparent areas, open or used bay colors, and
         * records the walker's area. When navigating, only the target's related area is styled.
         */
        @Override
        public void onLayerLvChanged(int level) {
            if (navConfig.getMapModel() == MapMode.MACRO_MICRO.getVal()) {
                Map<String, Map> areaStyles = new HashMap<>();
                Map<String, Object> map;
                FloorAreaDao dao = new FloorAreaDao(context);
                List<AreaData2> data;
                if (navTarget == null) {
                    data = dao.getByGarageFloor(navConfig.getGarageId(), ((NavergationActivity) context).getBluetoothService().getCurrentFloor());
                    for (AreaData2 areaData2 : data) {
                        map = new HashMap<>();
                        if (level == StepLevel.LV_1.getVal()) {
                            logger.writeLogFile(LogLevel.I.getVal(), "目前圖層lv1");
                            OccupancyLevel mapColor = OccupancyLevel.getLv(areaData2.getAvailablePercent());
                            map.put("color", ContextCompat.getColor(context, mapColor.getColor()));
                            map.put("alpha", mapColor.getAlpha());
                            map.put("space", areaData2.getAvailableCount());
                            map.put("w", areaData2.getMacroW());
                            map.put("h", areaData2.getMacroH());
                            map.put("x", areaData2.getAreaPicCoordinateX());
                            map.put("y", areaData2.getAreaPicCoordinateY());
                            // On the area layer no area is current.
                            currentArea = new AreaData2();
                        } else {
                            logger.writeLogFile(LogLevel.I.getVal(), "目前圖層lv2");
                            map.put("color", ContextCompat.getColor(context, R.color.valbevel_transparent));
                            map.put("alpha", 0f);
                            map.put("space", 0);
                            map.put("w", areaData2.getMacroW());
                            map.put("h", areaData2.getMacroH());
                            map.put("x", areaData2.getAreaPicCoordinateX());
                            map.put("y", areaData2.getAreaPicCoordinateY());
                            //紀錄目前區域
                            if (currentPoint != null && currentPoint.x >= areaData2.getAreaPicCoordinateX() &&
                                    currentPoint.x <= (areaData2.getAreaPicCoordinateX() + areaData2.getMacroW()) &&
                                    currentPoint.y >= areaData2.getAreaPicCoordinateY() &&
                                    currentPoint.y <= (areaData2.getAreaPicCoordinateY() + areaData2.getMacroH())) {
                                // On the bay layer, the area containing currentPoint becomes
                                // current. With no match, the previous value stays.
                                currentArea = areaData2;
                            }
                        }
                        areaStyles.put(areaData2.getAreaId(), map);
                    }
                    List<BaySensor> spaceData = new ParkingSpaceDetailDao(context).getAll();
                    Map<String, Integer> colors = new HashMap<>();
                    for (BaySensor space : spaceData) {
                        // Bay colors come from the stored detail records, not from the last status
                        // response.
                        if (level != StepLevel.LV_1.getVal()) {
                            if (space.getReservationType().equals(YesNo.NO.getFormat3()) && space.getBayStatus() == ParkingSpaceStatus.OPEN.getVal()) {
                                colors.put(space.getSpace_name(), ContextCompat.getColor(context, ParkingSpaceStatus.OPEN.getColor()));
                            } else {
                                colors.put(space.getSpace_name(), ContextCompat.getColor(context, ParkingSpaceStatus.USEING.getColor()));
                            }
                        } else {
                            colors.put(space.getSpace_name(), ContextCompat.getColor(context, ParkingSpaceStatus.NONE.getColor()));
                        }
                    }

                    // 0.3 alpha applies only on the bay layer with an active in-lot reservation.
                    float alpha = (level != StepLevel.LV_1.getVal() && reservedSpace != null && navConfig.getCarPositionState() != NSEnum.OutLot.getVal()) ? 0.3f : 1.0f;
                    List<Class> elementTypes = new ArrayList<>();
                    elementTypes.add(com.valbevel.androidsvg.SVG.RectElement.class);
                    elementTypes.add(com.valbevel.androidsvg.SVG.PolygonElement.class);
                    // Without a ready map these styles are neither applied nor queued.
                    if (svgView != null && mapReady) {
                        logger.writeLogFile(LogLevel.I.getVal(),"area_map2：" + gson.toJson(data));
                        svgView.loadAreaColor(areaStyles, elementTypes, colors, alpha);
                    }
                } else {
                    map = new HashMap<>();
                    if (level == StepLevel.LV_1.getVal()) {
                        logger.writeLogFile(LogLevel.I.getVal(), "目前圖層lv1");
                        map.put("color", ContextCompat.getColor(context, OccupancyLevel.LV4.getColor()));
                        map.put("alpha", OccupancyLevel.LV4.getAlpha());
                        currentArea = new AreaData2();
                        areaStyles.put(navTarget.getRelatedN_area(), map);
                        // Clears the bay colors and marks the target point from the related node
                        // coordinates, reading unparsable values as zero.
                        svgView.loadCarColor(null, null, 1f);
                        svgView.loadParkingSpot(new com.valbevel.androidsvg.SVG.Length(ToolUtils.parseFloatOrZero(navTarget.getRelatedN_x()).floatValue()), new com.valbevel.androidsvg.SVG.Length(ToolUtils.parseFloatOrZero(navTarget.getRelatedN_y()).floatValue()));
                    } else {
                        logger.writeLogFile(LogLevel.I.getVal(), "目前圖層lv2");
                        map.put("color", ContextCompat.getColor(context, R.color.valbevel_transparent));
                        map.put("alpha", 0f);
                        areaStyles.put(navTarget.getRelatedN_area(), map);
                        // currentArea becomes the target's area, so the view centers on it.
                        currentArea = dao.getByGarageFloorArea(navConfig.getGarageId(), navTarget.getFloor(), navTarget.getRelatedN_area());
                        svgView.loadCurrentSvg();
                    }
                    if (svgView != null && mapReady) {
                        svgView.loadAreaColor(areaStyles, null, null, 0.0F);
                    }
                }
                // 處理地圖縮放置中
                if (svgView != null)
                    svgView.fitAsset(currentArea.getAreaPicCoordinateX(), currentArea.getAreaPicCoordinateY(), currentArea.getMacroW(), currentArea.getMacroH(), currentArea.getX_Shift(), currentArea.getY_Shift(), currentPoint);
            }
        }
    }

    // 自訂導航規劃 發送路線
    private void startCustomRoute() {
        // Asks the Bluetooth service for the sentinel node nearest the chosen bay and selects it
        // with the bay as destination. No node means no route.
        if (recommendedSpace != null) {
            logger.writeLogFile(LogLevel.I.getVal(), "開始自訂導航路線");
            ParkingSpot nearestSpot = ((NavergationActivity) context).getBluetoothService().findNearestSentinel(recommendedSpace);
            if (nearestSpot != null) {
                ((NavergationActivity) context).getBluetoothService().selectLocation(nearestSpot, recommendedSpace);
            }
        }
    }

    // 取消自訂導航
    class RecommendCancelTask extends AsyncTask<Object, Void, ApiResponse> {
        /**
         * Sensor id of the bay whose recommendation is cancelled.
         */
        private String device_id;

        public RecommendCancelTask(String device_id) {
            this.device_id = device_id;
        }

        /**
         * Clears recommendedSpace, destPoint and the selected location before calling the API, so
         * the local route is gone whatever the server answers. An exception becomes a FAIL
         * response.
         */
        @Override
        protected ApiResponse doInBackground(Object... params) {
            // recommendRunning stays set until the next onPathUpdate.
            recommendRunning = true;
            recommendedSpace = null;
            destPoint = null;
            ((NavergationActivity) context).getBluetoothService().selectLocation(null, null);
            ApiResponse response = new ApiResponse();
            try {
                response = spaceApi.cancelRecommend(device_id);
            } catch (Exception ex) {
                response.setMessage(ex.getMessage());
                response.setStatus(ResultStatus.FAIL.getVal());
                logger.writeLogFile(LogLevel.E.getVal(),"LoadRecommendCancel：" + ex.getMessage());
                logger.info("NavergationListener", ex.getMessage() + "");
            }
            return response;
        }

        /**
         * The view returns to the area layer whatever the result status.
         */
        @Override
        protected void onPostExecute(ApiResponse result) {
            onRecommendCancelResult(result);
        }

        protected void onRecommendCancelResult(ApiResponse response) {
            if (svgView != null && svgView.getLayerLv() != StepLevel.LV_1.getVal())
                svgView.updateLayerLv(0.0F, StepLevel.LV_1.getVal());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

    // 申請自訂導航
    class RecommendSpaceTask extends AsyncTask<Object, Void, ApiResponse> {
        /**
         * Requests a recommended bay for one garage, floor and area. loadRecommendSpace starts it.
         */
        private String garage_id;
        private String floor;
        private String area;

        public RecommendSpaceTask(String garage_id, String floor, String area) {
            this.garage_id = garage_id;
            this.floor = floor;
            this.area = area;
        }

        /**
         * On success, the bay is parsed and routed here in the background, and
         * onRecommendSpaceResult parses and routes again on the UI thread. Exceptions become a
         * FAIL response, which sends the result handler down its failure branch.
         */
        @Override
        protected ApiResponse doInBackground(Object... params) {
            ApiResponse response = new ApiResponse();
            try {
                logger.writeLogFile(LogLevel.I.getVal(), "取得自訂導航車位");
                response = spaceApi.recommendParkingSpace(garage_id, floor, area);
                if (response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                    recommendedSpace = gson.fromJson(gson.toJson(response.getResponse()), BaySensor.class);
                    logger.writeLogFile(LogLevel.I.getVal(), response.getResponse().toString());
                    startCustomRoute();
                }
            } catch (Exception ex) {
                response.setMessage(ex.getMessage());
                response.setStatus(ResultStatus.FAIL.getVal());
                logger.writeLogFile(LogLevel.E.getVal(),"LoadRecommendParkingSpace：" + ex.getMessage());
                logger.info("NavergationListener", ex.getMessage() + "");
            }
            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            onRecommendSpaceResult(result);
        }

        /**
         * On failure, the recommendation is cleared and the view returns to the area layer.
         */
        protected void onRecommendSpaceResult(ApiResponse response) {
            if (response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                recommendedSpace = gson.fromJson(gson.toJson(response.getResponse()), BaySensor.class);
                logger.writeLogFile(LogLevel.I.getVal(), response.getResponse().toString());
                startCustomRoute();
            } else {
                recommendedSpace = null;
                logger.writeLogFile(LogLevel.E.getVal(),"取得自訂導航車位失敗");
                if (svgView.getLayerLv() != StepLevel.LV_1.getVal())
                    svgView.updateLayerLv(0.0F, StepLevel.LV_1.getVal());
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

    /**
     * Starts a recommendation request only when none exists or the last one was cancelled or has
     * finished. A request made while one is running is dropped.
     */
    private void loadRecommendSpace(String garage_id, String floor, String area) {
        if (recommendSpaceTask == null || recommendSpaceTask.isCancelled() || recommendSpaceTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            recommendSpaceTask = new NavigationController.RecommendSpaceTask(garage_id, floor, area);
            recommendSpaceTask.executeOnExecutor(AppConfig.executor);
        }
    }

    /**
     * The background step returns false without doing any work. onPostExecute, on the UI thread,
     * builds the localized download-error dialog, whose confirm button finishes the activity.
     */
    private class DownloadErrorTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result = false;
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showDownloadError(result);
        }

        protected void showDownloadError(Boolean result) {
            new MessageDialog(context, "", ToolUtils.getLocalizedString(context, navConfig.getLanguage(),R.string.valbevel_navergation_download_error), ToolUtils.getLocalizedString(context, navConfig.getLanguage(),R.string.valbevel_confirm), "")
                    .setPositiveListener(new MessageDialog.OnPositiveListener() {
                        @Override
                        public void onPositiveClick() {
                            ((NavergationActivity) context).finish();
                        }
                    });
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }

}
