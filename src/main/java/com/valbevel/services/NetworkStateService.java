/*
 * Bound Android service that tracks connectivity and manages a hidden WPA-PSK Wi-Fi network whose
 * SSID and password come from AppConfig. Connectivity and ping broadcasts refresh the static
 * availability and type values and shift the current SSID into previousSsid. A Wi-Fi-enabled event
 * adds the network configuration. A connect request runs WifiEnableTask, which turns Wi-Fi on and
 * joins the network. A disconnect request drops the local network and starts a repeating
 * WifiCheckTask that asks for a reconnect until the local SSID is seen. connectedSsid and the
 * timers are shared with the timer thread and guarded by two static locks. onDestroy unregisters
 * the receiver and stops the check timer and the enable task.
 */
package com.valbevel.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.valbevel.broadcast.BroadcastAction;
import com.valbevel.broadcast.BroadcastReceiver;
import com.valbevel.tools.AppContext;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.enums.LogLevel;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkStateService extends Service implements BroadcastReceiver.OnReceiveListener {
    private StateListener listener;
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;
    private BroadcastReceiver receiver;

    private WifiManager wifiManager = null;
    /**
     * Static so that other classes can read it through isWifiAvailable without binding. It stays
     * true until the first connectivity broadcast says otherwise.
     */
    private static boolean wifiAvailable = true;
    /**
     * Holds the active network's type name, or "Unknow" when neither Wi-Fi nor mobile is
     * connecting.
     */
    private static String networkType = "";
    /**
     * Stays -1 until addNetwork returns an id; a failed addNetwork also stores -1.
     */
    private int wifiConfigId = -1;
    private Timer wifiTimer;
    private Timer wifiCheckTimer = null;
    /**
     * Volatile because WifiCheckTask reads it on the Timer's thread. It holds WifiInfo.getSSID(),
     * which can come back wrapped in quotes, so callers test it with contains rather than equals.
     */
    private volatile String connectedSsid = "";
    /**
     * Snapshot of connectedSsid taken at the start of each connectivity refresh. It is used to
     * detect that the device has just left the local network.
     */
    private String previousSsid = "";
    /**
     * Guards wifiCheckTimer between scheduleWifiCheck, WifiCheckTask and onDestroy.
     */
    private static final Object wifiCheckLock = new Object();
    /**
     * Serializes connectivity refreshes so that the SSID pair and wifiTimer change together.
     */
    private static final Object networkLock = new Object();

    private Context appContext;
    private FileLogger log = new FileLogger();
    private LocalBinder binder = new LocalBinder();

    private WifiEnableTask wifiEnableTask = null;

    /**
     * The WifiManager is fetched here only if the app-wide context already exists. Otherwise
     * initServices fetches it later.
     */
    public NetworkStateService() {
        log.debugEnabled = AppConfig.isDebugModel();
        appContext = AppContext.getAppContext();
        if (wifiManager == null && appContext != null) {
            wifiManager = ((WifiManager)appContext.getSystemService(Context.WIFI_SERVICE));
        }
    }

    /**
     * 當service第一次被創建後會調用此方法，在這裡做一些初始化工作
     */
    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new BroadcastReceiver(this.getApplicationContext(), BroadcastAction.WifiAction.getEnumeration());
        receiver.setListener(this);
        log.info("NetworkStateService", "onCreate OK");
    }

    /**
     * 網路訊號是否可用
     */
    public static boolean isWifiAvailable() {
        return wifiAvailable;
    }

    /**
     * 網路類型
     */
    public static String getNetworkType() {
        return networkType;
    }

    /**
     * Saved configurations store the SSID in quotes, so the configured SSID is quoted before the
     * comparison. Returns true on the first match; a null list counts as no match.
     */
    private boolean isValbevelWifiConfigExist() {
        WifiConfiguration wifiConf = new WifiConfiguration();
        wifiConf.SSID = "\"" + AppConfig.getLocalWifiSsid() + "\"";
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        if (existingConfigs != null) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                if (existingConfig.SSID != null && existingConfig.SSID.equals(wifiConf.SSID)) {
                    log.info("NetworkStateService", "isValbevelWifiConfigExist：" + wifiConf.SSID);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the configuration only while Wi-Fi is on and no entry with that SSID exists, so
     * repeated events do not add duplicates. SSID and key are quoted as WifiConfiguration
     * requires. hiddenSSID makes the device probe for a network that is not broadcast.
     */
    private void addValbevelWifiConfig() {
        if (wifiManager.isWifiEnabled() && !isValbevelWifiConfigExist()) {
            WifiConfiguration wifiConf = new WifiConfiguration();
            wifiConf.SSID = "\"" + AppConfig.getLocalWifiSsid() + "\"";
            wifiConf.preSharedKey = "\"" + AppConfig.getLocalWifiPwd() + "\"";
            wifiConf.hiddenSSID = true;
            wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfigId = wifiManager.addNetwork(wifiConf);
            log.info("NetworkStateService", "--wifiConfId--:" + wifiConfigId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BroadcastAction.WifiAction action = BroadcastAction.WifiAction.get(intent.getAction());
        switch (action) {
            case CONNECTIVITY_ACTION:
            case WIFI_PING:
                ToolUtils.logNetworkInfo();
                log.info("NetworkStateService", "網路狀態改變了");
                // Fills in the managers in case the constructor ran before the app context was
                // available.
                initServices();
                activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                synchronized (networkLock) {
                    if (wifiTimer != null) {
                        wifiTimer.cancel();
                        wifiTimer = null;
                    }
                    // The current SSID moves into previousSsid and is then cleared, so an SSID
                    // from a lost connection does not carry over into the new state.
                    previousSsid = connectedSsid;
                    connectedSsid = "";
                    if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
                        wifiAvailable = false;
                    } else {
                        wifiAvailable = true;
                        if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
                            networkType = activeNetworkInfo.getTypeName();
                            WifiInfo connected = wifiManager.getConnectionInfo();
                            connectedSsid = connected.getSSID();
                            addValbevelWifiConfig();
                            if (connected != null && connected.getBSSID() != null
                                    && ToolUtils.intToIpAddress(connected.getIpAddress()).equals("0.0.0.0")) {
                                scheduleWifiCheck(false);
                            }
                        } else if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) {
                            networkType = activeNetworkInfo.getTypeName();
                        } else {
                            networkType = "Unknow";
                        }
                    }
                    // If the previous refresh saw the local SSID, this one does not, and Wi-Fi is
                    // still on, the local link was lost. A connect request is then sent at once.
                    if (previousSsid.contains(AppConfig.getLocalWifiSsid()) && !connectedSsid.contains(AppConfig.getLocalWifiSsid()) && wifiManager.isWifiEnabled()) {
                        scheduleWifiCheck(false);//内网断开,不需要延迟任务
                    }
                }
                break;
            case WIFI_STATE_CHANGED_ACTION:
                // A missing extra yields 0, which is WIFI_STATE_DISABLING, so it is only logged.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        log.info("NetworkStateService", "WIFI_STATE_DISABLED");
                        log.writeLogFile(LogLevel.I.getVal(), "WIFI_STATE_DISABLED");
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        log.info("NetworkStateService", "WIFI_STATE_DISABLING");
                        log.writeLogFile(LogLevel.I.getVal(), "WIFI_STATE_DISABLING");
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        log.info("NetworkStateService", "WIFI_STATE_ENABLED");
                        log.writeLogFile(LogLevel.I.getVal(), "WIFI_STATE_ENABLED");
                        // Once Wi-Fi is on, the local network is added if it is not already
                        // configured.
                        addValbevelWifiConfig();
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        log.info("NetworkStateService", "WIFI_STATE_ENABLING");
                        log.writeLogFile(LogLevel.I.getVal(), "WIFI_STATE_ENABLING");
                        break;
                }
                break;
            case CONNECT_TO_LOCAL_WIFI:
                initServices();
                log.writeLogFile(LogLevel.I.getVal(), "BROADCAST_CONNECT_TO_LOCAL_WIFI");
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // A missing extra counts as false, so a connect request without "enable" turns
                    // Wi-Fi off.
                    boolean enable = bundle.getBoolean("enable", false);
                    if (enable) {
                        // Nothing happens if the device is already on the local SSID. Only one
                        // enable task runs at a time, and a finished or cancelled task is replaced
                        // because an AsyncTask runs only once.
                        if (!connectedSsid.contains(AppConfig.getLocalWifiSsid())) {
                            if (wifiEnableTask == null || wifiEnableTask.isCancelled() || wifiEnableTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                                wifiEnableTask = new WifiEnableTask();
                                wifiEnableTask.executeOnExecutor(AppConfig.executor);
                            }
                        }
                    } else {
                        wifiManager.setWifiEnabled(false);
                    }
                }
                break;
            case DISCONNECT_WIFI:
                // Passing true makes scheduleWifiCheck start the repeating timer instead of
                // sending a single broadcast.
                scheduleWifiCheck(true); //需要延迟任务
                break;
            default:
                break;
        }
    }

    
    /**
     * First, if Wi-Fi is on and connected to the local SSID, it clears connectedSsid and
     * disconnects. With enabledWifi true it then restarts the repeating WifiCheckTask; with false
     * it sends one connect-Wi-Fi broadcast.
     */
    private void scheduleWifiCheck(boolean enabledWifi) {
        initServices();
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()
                    && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
                WifiInfo connected = wifiManager.getConnectionInfo();
                if (connected != null && connected.getSSID().contains(AppConfig.getLocalWifiSsid())) {
                    // 如果是内网环境则断开
                    connectedSsid = "";
                    wifiManager.disconnect();
                }
            }
        }
        if (enabledWifi) {
            try {
                synchronized (wifiCheckLock) {
                    // The old timer is cancelled first, so that two timers never send broadcasts
                    // at the same time.
                    if (wifiCheckTimer != null) {
                        wifiCheckTimer.cancel();
                        // a cancelled Timer cannot be scheduled again
                        wifiCheckTimer = null;
                    }

                    if (wifiCheckTimer == null) {
                        wifiCheckTimer = new Timer();
                    }
                    // The first check runs after 1000 ms and then every 4000 ms, until the task
                    // sees the local SSID and cancels the timer.
                    wifiCheckTimer.schedule(new WifiCheckTask(), 1000L, 4000L);//延迟任务
                }
            } catch (Exception exc) {
                log.writeLogFile(LogLevel.E.getVal(), exc.getMessage());
            }
        }else{
            ToolUtils.sendConnectWifiBroadcast();
        }
    }

    /**
     * 定時檢查網路配置
     */
    private class WifiCheckTask extends TimerTask {
        @Override
        public void run() {
            synchronized (wifiCheckLock) {
                // Cancels the timer once connected to the local SSID. Until then, each tick sends
                // another connect request.
                if (connectedSsid.contains(AppConfig.getLocalWifiSsid())) {
                    if (wifiCheckTimer != null) {
                        wifiCheckTimer.cancel();
                    }
                } else {
                    ToolUtils.sendConnectWifiBroadcast();
                }
            }
        }
    }

    /**
     * Looks up each manager lazily and only once, so later calls reuse the first instances.
     */
    private void initServices() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (wifiManager == null) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
    }

    /**
     * Runs off the main thread because it polls until Wi-Fi reports enabled and then calls
     * connectToLocalWifi. It returns false if enabling is refused or the thread is interrupted.
     */
    private class WifiEnableTask extends AsyncTask<Object, Object, Boolean> {

        protected Boolean doInBackground(Object... arg0) {
            boolean isEnable = true;
            // This polls every 100 ms, re-requesting enable each time, and moves on only once wifi
            // reports enabled. It gives up if the request is refused or the thread is interrupted.
            while (!wifiManager.isWifiEnabled()) {
                if (!wifiManager.setWifiEnabled(true)) {
                    return false;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            connectToLocalWifi();
            return isEnable;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Empty hook run on the main thread with the task's result.
         */
        protected void onConnectDone(Boolean isEnable) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onConnectDone(result);
        }
    }


    /**
     * Adds the local network's configuration and asks to connect to it; the result is only logged.
     * If addNetwork returns a negative id, it looks for a saved configuration whose SSID, with
     * quotes stripped, equals the local SSID and enables that one instead.
     */
    private void connectToLocalWifi() {
        boolean isEnable = false;
        try {
            WifiConfiguration wifiConf = new WifiConfiguration();
            wifiConf.SSID = "\"" + AppConfig.getLocalWifiSsid() + "\"";
            wifiConf.preSharedKey = "\"" + AppConfig.getLocalWifiPwd() + "\"";
            wifiConf.hiddenSSID = true;
            wifiConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfigId = wifiManager.addNetwork(wifiConf);
            if (wifiConfigId < 0) {
                for (WifiConfiguration i : wifiManager.getConfiguredNetworks()) {
                    if (i.SSID.trim().replaceAll("\"", "").equals(AppConfig.getLocalWifiSsid())) {
                        // Passing true as the second argument disables the other saved networks,
                        // so the device attempts this one.
                        isEnable =  wifiManager.enableNetwork(i.networkId, true);
                        break;
                    }
                }
            }else{
                isEnable = wifiManager.enableNetwork(wifiConfigId, true);
            }
        } catch (Exception e) {
            log.info("NetworkStateService", "setWifiConnectToLocalWifi exc: " + e.getMessage());
            log.writeLogFile(LogLevel.E.getVal(), "setWifiConnectToLocalWifi exc: " + e.getMessage());
        }
        log.info("NetworkStateService", "--isEnable--:" + isEnable);

    }


    /**
     * Stores the listener; StateListener declares no methods.
     */
    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public interface StateListener {
    }

    @Override
    public IBinder onBind(Intent arg0) {
        log.info("NetworkStateService", "start IBinder~~~");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log.info("NetworkStateService", "onUnbind OK");
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
    	public NetworkStateService getService(){
			return NetworkStateService.this;
		}
    }

    @Override
    public void onDestroy() {
        receiver.unregister();
        synchronized (wifiCheckLock) {
            if (wifiCheckTimer != null) {
                wifiCheckTimer.cancel();
                wifiCheckTimer = null;
            }
        }
        // cancel(true) interrupts the worker thread. That makes Thread.sleep in WifiEnableTask
        // throw InterruptedException and end the polling loop.
        if (wifiEnableTask != null) {
            wifiEnableTask.cancel(true);
        }
        super.onDestroy();
        log.info("NetworkStateService", "onDestroy OK");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

}
