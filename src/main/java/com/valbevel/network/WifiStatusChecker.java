/*
 * Reports whether Wi-Fi is on and whether the device is connected to the SSID configured in
 * AppConfig. GarageClient uses it to choose between local and internet servers.
 */
package com.valbevel.network;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.valbevel.tools.FileLogger;
import com.valbevel.utils.AppConfig;

import java.util.List;

/**
 * wifi 相关确定
 */
public class WifiStatusChecker {

    /**
     * Shared by all instances; each constructor call resets debugEnabled from the current debug
     * setting.
     */
    private static FileLogger logger = new FileLogger();

    private List<ScanResult> scanResults = null;
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;
    private Context context;

    public WifiStatusChecker(Context context){
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
        this.context = context;
        logger.debugEnabled = AppConfig.isDebugModel();
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * 是否已经连到指定的wifi
     * @return
     */
    public boolean isConnectedToTargetWifi() {
        // Connection info is read fresh here, not from the wifiInfo captured in the constructor,
        // so a network change after construction is seen.
        WifiInfo info = wifiManager.getConnectionInfo();
        if(info != null){
            String ssid = info.getSSID();
            if(ssid != null){
                // Android reports SSIDs wrapped in double quotes, so "\"Lot\"" becomes Lot before
                // comparing. The match is exact and case-sensitive.
                ssid = ssid.trim().replaceAll("\"","");     //取出所有引号再对比
                if(AppConfig.getLocalWifiSsid().equals(ssid)){
                    return true;
                }
            }
        }
        return false;
    }
}
