/*
 * Central static access to deployment settings and a shared thread pool. Every setting getter
 * reads one key through PropertyConfig. A missing or malformed value therefore comes back as the
 * empty string, -1 or false rather than an exception. getServiceApi alone chooses between two
 * keys. The executor and its queue are created once when the class loads and are shared by all
 * code that submits to them.
 */
package com.valbevel.utils;

import com.valbevel.module.ModuleConfig;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 全局变量配置类
 */
public class AppConfig {

    private static String TAG = "Config";

    /**
     * 线程池配置参数
     */
    private final static int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Worked example for 4 processors: 5 core threads, and up to 9 threads in total.
     */
    public final static int corePoolSize = cpuCount + 1;
    private final static int maxPoolSize = cpuCount * 2 + 1;
    /**
     * Bounded at 128 tasks. ThreadPoolExecutor starts threads beyond the core count only once this
     * queue is full.
     */
    public final static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(128);

    /**
     * A keep-alive of 0 seconds lets idle threads above the core count stop at once. When the
     * queue holds 128 tasks and maxPoolSize threads are busy, DiscardOldestPolicy drops the
     * longest-waiting task and queues the new one. A submission can therefore replace older work
     * without any error.
     */
    public static Executor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 0, TimeUnit.SECONDS, workQueue,
            Executors.defaultThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * 系统配置参数
     */
    public static boolean isReleaseModel() {
        // Unboxes the Boolean from getBoolean. It is false for a missing key or for any value
        // other than true in any letter case.
        return PropertyConfig.getBoolean("release.model");
    }

    public static boolean isDebugModel() {
        return PropertyConfig.getBoolean("debug.model");
    }

    public static String getServiceApi() {
        // The rd address is used only when release.model is off and ModuleConfig.DEBUG is on. Any
        // other combination gets service.api.
        if (!isReleaseModel() && ModuleConfig.DEBUG) {
            return PropertyConfig.getString("service.api.rd");
        } else {
            return PropertyConfig.getString("service.api");
        }
    }

    public static String getLocalApi() {
        return PropertyConfig.getString("local.api");
    }

    /**
     * The cube text replaces the placeholder configured under param.replace.key within the
     * internet.api value.
     */
    public static String getInternetApi(String cube) {
        return PropertyConfig.getStringWithReplace("internet.api", cube);
    }

    public static String getLogFilePath() {
        return PropertyConfig.getString("log.file.path");
    }

    public static boolean isMacroMode() {
        return PropertyConfig.getBoolean("macro.mode");
    }

    public static Integer getLongClickTime() {
        // Integer getters come back as -1 when the key is absent or is not a decimal integer, so
        // -1 here means the setting is unavailable.
        return PropertyConfig.getInt("long.click.time");
    }

    public static String getLocalWifiSsid() {
        return PropertyConfig.getString("local.wifi.ssid");
    }

    public static String getLocalWifiPwd() {
        return PropertyConfig.getString("local.wifi.pwd");
    }

    public static String getLockerPort() {
        return PropertyConfig.getString("locker.port");
    }

    public static String getWifiNetworkType() {
        return PropertyConfig.getString("network.type.wifi");
    }

    public static String getLocalGateLockerApi() {
        return PropertyConfig.getString("local.api.gate.locker");
    }

    public static String getMobileNetworkType() {
        return PropertyConfig.getString("network.type.mobile");
    }

    /**
     * Uses the same placeholder substitution as getInternetApi, applied to the gate-locker key.
     */
    public static String getInternetGateLockerApi(String cube) {
        return PropertyConfig.getStringWithReplace("internet.api.gate.locker", cube);
    }

    public static String getPingTestUrl() {
        return PropertyConfig.getString("ping.test.url");
    }

    public static Integer getConneTimeout() {
        return PropertyConfig.getInt("conne.timeout");
    }

    public static Integer getSocTimeout() {
        return PropertyConfig.getInt("soc.timeout");
    }

    public static Integer getRetryTimes() {
        return PropertyConfig.getInt("retry.times");
    }

    public static Integer getConneTimeoutFast() {
        return PropertyConfig.getInt("conne.timeout.fast");
    }

    public static Integer getSpaceEnterWaitTime() {
        return PropertyConfig.getInt("space.enter.wait.time");
    }

    public static Integer getCheckBleScanTrackingInsertTime() {
        return PropertyConfig.getInt("check.ble.scan.tracking.insert.time");
    }

    public static Integer getCheckBleScanAliveTime() {
        return PropertyConfig.getInt("check.ble.scan.alive.time");
    }

    public static boolean isNewParkingRule() {
        return PropertyConfig.getBoolean("is.new.parking.rule");
    }

    public static Integer getSecondTime() {
        return PropertyConfig.getInt("second.time");
    }

    public static Integer getOneSpaceUpdateTime() {
        return PropertyConfig.getInt("one.space.update.time");
    }

    public static Integer getRetryPostTime() {
        return PropertyConfig.getInt("retry.post.time");
    }

    public static Integer getSpaceSearchBackMenuTime() {
        return PropertyConfig.getInt("space.search.back.menu.time");
    }

    public static Integer getLockerOutdoorDelayOpenTime() {
        return PropertyConfig.getInt("locker.outdoor.delay.open.time");
    }

    public static Integer getLockerDelayOpenTime() {
        return PropertyConfig.getInt("locker.delay.open.time");
    }

    public static Integer getConneTrackingInsertTimeout() {
        return PropertyConfig.getInt("conne.tracking.insert.timeout");
    }

    public static Integer getSpaceEnterFilterTime() {
        return PropertyConfig.getInt("space.enter.filter.time");
    }

    public static Integer getLogSurviveDay() {
        return PropertyConfig.getInt("log.survive.day");
    }

    public static Integer getSpaceEnterFlickerIntervalTime() {
        return PropertyConfig.getInt("space.enter.flicker.interval.time");
    }

    public static Integer getSpaceEnterFlickerTime() {
        return PropertyConfig.getInt("space.enter.flicker.time");
    }

    public static Integer getSpaceUpdateTime() {
        return PropertyConfig.getInt("space.update.time");
    }

    public static Integer getSpaceFlashTime() {
        return PropertyConfig.getInt("space.flash.time");
    }

    public static Integer getClickIntervalTime() {
        return PropertyConfig.getInt("click.interval.time");
    }

    public static Integer getSearchCarWaitScanTime() {
        return PropertyConfig.getInt("search.car.wait.scan.time");
    }

    public static Integer getReserveTipsTime() {
        return PropertyConfig.getInt("reserve.tips.time");
    }

    public static Integer getPushLogRetryTimes() {
        return PropertyConfig.getInt("push.log.retry.times");
    }
}
