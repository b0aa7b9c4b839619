/*
 * Keeps app-wide state in static fields: the member result, a shop-name lookup by id, the device
 * registration result and an update-alert flag. Setters overwrite and getters read these from
 * anywhere in the process; the object getters return null until their setter has run.
 */
package com.dradavex.miraplace.api;

import java.util.ArrayList;
import java.util.HashMap;

public class ApiDataManager {
    static HashMap<String, ApiResultClass.ShopNamesObject> mapShopNames;
    static ApiResultClass.MiraMemberResult member;
    static ApiResultClass.RegisterDeviceResult registerDeviceResult;
    static boolean showdUpdateAlertBox = false;

    public static ApiResultClass.MiraMemberResult getMemberInfo(){
        return member;
    }

    public static ApiResultClass.MiraMemberData getMemberData(){
        // Returns member.result.data, or null if member or its result is missing.
        if(member != null && member.result != null){
            return member.result.data;
        }
        return null;
    }

    public static void setMemberInfo(ApiResultClass.MiraMemberResult member){
        ApiDataManager.member = member;
    }

    /**
     * Merges into the map, so ids absent from data keep old entries and a repeated id keeps its
     * last object; null or empty data changes nothing.
     */
    public static void setAllShopNames(ArrayList<ApiResultClass.ShopNamesObject> data){
        if(mapShopNames == null){
            mapShopNames = new HashMap<>();
        }

        if(data == null || data.size() == 0){
            return;
        }

        for(int i=0; i<data.size(); ++i){
            mapShopNames.put(data.get(i).id, data.get(i));
        }
    }

    public static ApiResultClass.ShopNamesObject getShopNames(String id){
        // Null or empty ids, or lookups before setAllShopNames, give null.
        if(mapShopNames != null && id != null && id.length()>0){
            return mapShopNames.get(id);
        }

        return null;
    }

    public static void setRegisterDeviceInfo(ApiResultClass.RegisterDeviceResult registerDeviceResult){
        ApiDataManager.registerDeviceResult = registerDeviceResult;
    }

    public static void setShowdUpdateAlertBox(boolean showdUpdateAlertBox){
        ApiDataManager.showdUpdateAlertBox = showdUpdateAlertBox;
    }

    public static boolean getShowdUpdateAlertBox(){
        return ApiDataManager.showdUpdateAlertBox;
    }

    public static ApiResultClass.RegisterDeviceResult getRegisterDeviceResult(){
        if(ApiDataManager.registerDeviceResult != null){
            return ApiDataManager.registerDeviceResult;
        }

        return null;
    }

    public interface GetShopNamesCallback{
        public ApiResultClass.ShopNamesObject onGetShopNameSuccess();
    }
}
