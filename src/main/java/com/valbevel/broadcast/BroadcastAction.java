/*
 * Groups broadcast action strings into enums, one per feature area, each mapping a constant to its
 * intent action string. getEnumeration turns an enum into a name-to-action map, which is the form
 * BroadcastReceiver takes to build its IntentFilter. get maps an incoming action string back to
 * its constant. Some strings appear in more than one enum, so receivers registered from two groups
 * can both get the same broadcast.
 */
package com.valbevel.broadcast;

import android.util.ArrayMap;

public interface BroadcastAction {

    /**
     * Enums nested in an interface are implicitly public and static, so callers reach them as
     * BroadcastAction.AppAction.
     */
    enum AppAction implements BroadcastAction{

        NAVERGATION_START("com.pt.broadcast.NAVERGATION_START"),

        NAVERGATION_STOP("com.pt.broadcast.NAVERGATION_STOP"),

        DELAY_SHOW_LOCKER("com.pt.broadcast.DELAY_SHOW_LOCKER"),

        NETWORK_FAIL_DELAY_SHOW_LOCKER("com.pt.broadcast.NETWORK_FAIL_DELAY_SHOW_LOCKER"),

        CHANGE_TO_MENU_TAG("com.pt.broadcast.CHANGE_TO_MENU_TAG"),

        LOCKER_DOWN_SUCCESS("com.pt.broadcast.LOCKER_DOWN_SUCCESS"),

        LOCKER_DOWN_FAIL("com.pt.broadcast.LOCKER_DOWN_FAIL"),

        SPCAE_ENTER_BTN_DISABLE("com.pt.broadcast.SPCAE_ENTER_BTN_DISABLE"),

        SPACE_TRACKING("com.pt.broadcast.SPACE_TRACKING"),

        ACTION_RESERVE_WARNING("com.pt.broadcast.ACTION_RESERVE_WARNING"),

        ACTION_RESERVE_RELEASE("com.pt.broadcast.ACTION_RESERVE_RELEASE"),

        SDK_RESET_BLE_LISTENER("com.pt.broadcast.SDK_RESET_BLE_LISTENER");

        /**
         * This field is package-private so that MenuAction and ListenerAction can copy AppAction
         * values directly. The constructor always replaces the "" initializer.
         */
        String val = "";

        /**
         * 取的动作值
         * @return
         */
        public String getVal() {
            return val;
        }

        AppAction(String val){
            this.val = val;
        }

        /**
         * 枚举转列表
         * @return
         */
        public static ArrayMap<String, String> getEnumeration(){
            // Keys are constant names, so they are unique, while values repeat only if two
            // constants share an action. A new map is built on each call, so a caller may modify
            // its copy.
            ArrayMap<String, String> broadcastAction = new ArrayMap<>();
            for(AppAction e: AppAction.values()){
                broadcastAction.put(e.name(), e.val);
            }
            return broadcastAction;
        }

        /**
         * 根据val获取枚举
         * @param val
         * @return
         */
        public static AppAction get(String val){
            // Scans in declaration order and returns null when no constant matches. A null
            // argument also returns null, since val.equals(null) is false.
            for(AppAction e: AppAction.values()){
                if(e.val.equals(val)){
                    return e;
                }
            }
            return null;
        }
    }

    enum WifiAction implements BroadcastAction{

        /**
         * Uses the same string as DataAction.CONNECTIVITY_ACTION, so get on either enum resolves
         * this action, each to its own constant.
         */
        CONNECTIVITY_ACTION("android.net.conn.CONNECTIVITY_CHANGE"),

        CONNECT_TO_LOCAL_WIFI("com.pt.broadcast.CONNECT_TO_LOCAL_WIFI"),

        WIFI_PING("com.pt.broadcast.WIFI_PING"),

        DISCONNECT_WIFI("com.pt.broadcast.DISCONNECT_WIFI"),

        /**
         * Like CONNECTIVITY_ACTION, this is a platform-defined action name rather than one under
         * the app's own com.pt.broadcast prefix.
         */
        WIFI_STATE_CHANGED_ACTION("android.net.wifi.WIFI_STATE_CHANGED");

        String val = "";

        public String getVal() {
            return val;
        }

        WifiAction(String val){
            this.val = val;
        }

        /**
         * 枚举转列表
         * @return
         */
        public static ArrayMap<String, String> getEnumeration(){
            // Same shape as AppAction.getEnumeration: a fresh map from each constant name to its
            // action.
            ArrayMap<String, String> broadcastAction = new ArrayMap<>();
            for(WifiAction e: WifiAction.values()){
                broadcastAction.put(e.name(), e.val);
            }
            return broadcastAction;
        }

        /**
         * 根据val获取枚举
         * @param val
         * @return
         */
        public static WifiAction get(String val){
            // Returns null for unknown actions. A connectivity-change action matches
            // CONNECTIVITY_ACTION here and also in DataAction.get.
            for(WifiAction e: WifiAction.values()){
                if(e.val.equals(val)){
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * WalkSensor 广播动作
     */
    enum WalkSensorAction implements BroadcastAction{

        /**
         * These values are plain lowercase strings without a package-style prefix, so senders must
         * use exactly these values for the receiver to match.
         */
        ACTION_WALK_SENSOR_REGISTER("action_walk_sensor_register"),    //注册walkSensor接收器

        ACTION_WALK_SENSOR_UNREGISTER("action_walk_sensor_unregister");         //释放walkSensor接收器

        String val = "";

        public String getVal() {
            return val;
        }

        WalkSensorAction(String val){
            this.val = val;
        }

        /**
         * 枚举转列表
         * @return
         */
        public static ArrayMap<String, String> getEnumeration(){
            ArrayMap<String, String> broadcastAction = new ArrayMap<>();
            for(WalkSensorAction e: WalkSensorAction.values()){
                broadcastAction.put(e.name(), e.val);
            }
            return broadcastAction;
        }

        /**
         * 根据val获取枚举
         * @param val
         * @return
         */
        public static WalkSensorAction get(String val){
            for(WalkSensorAction e: WalkSensorAction.values()){
                if(e.val.equals(val)){
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Mixes a platform connectivity action with the app's own data actions, so a receiver
     * registered for this group hears both kinds.
     */
    enum DataAction implements BroadcastAction{

        CONNECTIVITY_ACTION("android.net.conn.CONNECTIVITY_CHANGE"),      //网络状态广播

        ASYNC_DATA("com.pt.broadcast.ASYNC_DATA"),          //异步数据

        /**
         * The constant name PUSH_LOG differs from its action suffix PUSH_SDK_LOG. getEnumeration
         * keys by name, so the map entry is "PUSH_LOG" mapped to the full PUSH_SDK_LOG action.
         */
        PUSH_LOG("com.pt.broadcast.PUSH_SDK_LOG");          //传送Log

        String val = "";

        public String getVal() {
            return val;
        }

        DataAction(String val){
            this.val = val;
        }

        /**
         * 枚举转列表
         * @return
         */
        public static ArrayMap<String, String> getEnumeration(){
            ArrayMap<String, String> broadcastAction = new ArrayMap<>();
            for(DataAction e: DataAction.values()){
                broadcastAction.put(e.name(), e.val);
            }
            return broadcastAction;
        }

        /**
         * 根据val获取枚举
         * @param val
         * @return
         */
        public static DataAction get(String val){
            for(DataAction e: DataAction.values()){
                if(e.val.equals(val)){
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * A one-constant subset of AppAction. Its value is read from AppAction when the enum
     * initializes, so both enums always carry the same string.
     */
    enum MenuAction implements BroadcastAction{

        /**
         * The string matches AppAction.CHANGE_TO_MENU_TAG, so AppAction.get and MenuAction.get
         * both resolve this action, each to its own enum type.
         */
        CHANGE_TO_MENU_TAG(AppAction.CHANGE_TO_MENU_TAG.val);

        String val = "";

        public String getVal() {
            return val;
        }

        MenuAction(String val){
            this.val = val;
        }

        /**
         * 枚举转列表
         * @return
         */
        public static ArrayMap<String, String> getEnumeration(){
            ArrayMap<String, String> broadcastAction = new ArrayMap<>();
            for(MenuAction e: MenuAction.values()){
                broadcastAction.put(e.name(), e.val);
            }
            return broadcastAction;
        }

        /**
         * 根据val获取枚举
         * @param val
         * @return
         */
        public static MenuAction get(String val){
            for(MenuAction e: MenuAction.values()){
                if(e.val.equals(val)){
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Listener页面可使用的广播动作
     */
    enum ListenerAction implements BroadcastAction{

        /**
         * Like MenuAction, these constants copy AppAction strings. A receiver registered from
         * ListenerAction.getEnumeration() therefore hears the same two broadcasts as the matching
         * AppAction constants.
         */
        SDK_RESET_BLE_LISTENER(AppAction.SDK_RESET_BLE_LISTENER.val),

        CHANGE_TO_MENU_TAG(AppAction.CHANGE_TO_MENU_TAG.val);

        String val = "";

        public String getVal() {
            return val;
        }

        ListenerAction(String val){
            this.val = val;
        }

        /**
         * 枚举转列表
         * @return
         */
        public static ArrayMap<String, String> getEnumeration(){
            ArrayMap<String, String> broadcastAction = new ArrayMap<>();
            for(ListenerAction e: ListenerAction.values()){
                broadcastAction.put(e.name(), e.val);
            }
            return broadcastAction;
        }

        /**
         * 根据val获取枚举
         * @param val
         * @return
         */
        public static ListenerAction get(String val){
            // Returns null for any action outside these two, for example the NAVERGATION_START
            // value, even though AppAction.get would resolve it.
            for(ListenerAction e: ListenerAction.values()){
                if(e.val.equals(val)){
                    return e;
                }
            }
            return null;
        }
    }
}
