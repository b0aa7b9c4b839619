/*
 * Wraps the parking-lot server calls. Each public method picks a base URL, builds an HttpPost with
 * form fields and hands it to the inherited request helper, except controlGateAndLocker, which
 * runs its own HTTP client and returns the raw body. The base URL depends on shared state: the
 * session's garage database name and getIsLocalOnAWS value, the debug and release settings, and
 * the current network. Only a Wi-Fi link to the configured SSID selects the local server.
 * recommendParkingSpace and cancelRecommend skip that choice and always use the service API.
 */
package com.valbevel.module.http;

import android.content.Context;
import android.os.Build;

import com.valbevel.module.ModuleConfig;
import com.valbevel.module.remote.base.BaseApi;
import com.valbevel.network.WifiStatusChecker;
import com.valbevel.services.NetworkStateService;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.model.ApiResponse;
import com.valbevel.utils.enums.DatePattern;
import com.valbevel.utils.enums.ErrorCode;
import com.valbevel.utils.enums.GateStatus;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.ResultStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class GarageClient extends BaseApi {

    // 停车场
    public GarageClient(Context context) {
        super(context);
    }

    /**
       * 根据网络环境判断使用那个server
       */
    private String resolveServerUrl(String memberId){
        // Every path below replaces this empty default, so the result is empty only if an
        // AppConfig getter returns empty.
        String url = "";
        // Debug bypass: for member "000001" in a non-release debug build, the id gets a suffix, so
        // getInternetApi receives "000001RD" and no network checks run.
        if("000001".equals(memberId) && !AppConfig.isReleaseModel() && ModuleConfig.DEBUG){
            url = AppConfig.getInternetApi(memberId + "RD");
        }
        else if(NetworkStateService.isWifiAvailable()){
            // The local server is chosen only when three things hold: the network type equals the
            // Wi-Fi type, Wi-Fi is enabled, and the connected SSID matches the configured one.
            // Wi-Fi to any other network still uses the internet API.
            if(NetworkStateService.getNetworkType().equals(AppConfig.getWifiNetworkType())){
                WifiStatusChecker wifiStatusChecker = new WifiStatusChecker(context);
                if(wifiStatusChecker.isWifiEnabled() && wifiStatusChecker.isConnectedToTargetWifi()){
                    url = AppConfig.getLocalApi();
                }else{
                    url = AppConfig.getInternetApi(memberId);
                }
            }else if(NetworkStateService.getNetworkType().equals(AppConfig.getMobileNetworkType())){
                // Mobile data, like any other network type below, reaches the same internet API as
                // the final fallback.
                url = AppConfig.getInternetApi(memberId);
            }else{
                url = AppConfig.getInternetApi(memberId);
            }
        }else{
            url = AppConfig.getInternetApi(memberId);
        }

        return url;
    }

    /**
     * 取付bbb_dbName
     * @param memberId
     * @return
     */
    private String garageDbSuffix(String memberId){
         //部分停车场功能
        String bbbDbName = "";
        // The value is appended after the page parameter, so it begins with '&'. For member
        // "000123" with getIsLocalOnAWS() == 1 it yields "&garage_dbname=000123". The debug
        // member, or any other value of that flag, adds nothing.
        if("000001".equals(memberId) && !AppConfig.isReleaseModel() && ModuleConfig.DEBUG){
            bbbDbName = "";
        }else if(session.getIsLocalOnAWS() == 1){
            bbbDbName = "&garage_dbname=" + memberId;
        }
        return bbbDbName;
    }
    /**
     * 闸门和车锁是否有网路
     * @return
     */
    private String resolveGateUrl(){
        String gateUrl = "";
        // Network details are logged before any check, so each gate call leaves a record of the
        // state the choice was based on.
        ToolUtils.logNetworkInfo();
        // This debug case sets nothing and falls through to the internet gate API below; unlike
        // resolveServerUrl, it adds no "RD" suffix.
        if("000001".equals(session.getGarageDbName())
                    && !AppConfig.isReleaseModel()
                    && ModuleConfig.DEBUG){

        }else if(NetworkStateService.isWifiAvailable()) {
            if (NetworkStateService.getNetworkType().equals(AppConfig.getWifiNetworkType())) {
                WifiStatusChecker wifiStatusChecker = new WifiStatusChecker(context);
                if (wifiStatusChecker.isWifiEnabled() && wifiStatusChecker.isConnectedToTargetWifi()) {
                    gateUrl = AppConfig.getLocalGateLockerApi();
                    // This early return is the only way to get the local gate API. Every other
                    // path, including Wi-Fi to a different SSID and mobile data, ends at the
                    // internet gate API for the session's garage database name.
                    return gateUrl;
                }
            } else if (NetworkStateService.getNetworkType().equals(AppConfig.getMobileNetworkType())) {

            }
        }

        gateUrl = AppConfig.getInternetGateLockerApi(session.getGarageDbName());
        return gateUrl;
    }

   /**
    * 控制闸门和车锁（出入库使用）
    * @param ip
    * @return
    */
   public String controlGateAndLocker(String ip, String port, String status) {

       String gateUrl = resolveGateUrl();
       // ip, port and status go into the query as given, without encoding. A character not allowed
       // in a URI makes this constructor throw before the try block, so that exception reaches the
       // caller.
       HttpPost request = new HttpPost(gateUrl + "/socketclient.php?IP="+ip+"&Port="+port+"&Status="+status);
       String responseBody = "";
       // A new client is made per call, and the finally block shuts down its connection manager,
       // so no connection outlives the call.
       DefaultHttpClient httpClient = new DefaultHttpClient();
       String uri = request.getURI().toASCIIString().replace("/socketclient.php?", " ");
       try {
           //设置各种超时
           HttpParams params = new BasicHttpParams();
           // A timeout of zero or less leaves the client's default in place.
           if(this.connectTimeout > 0){
               HttpConnectionParams.setConnectionTimeout(params, this.connectTimeout);
           }
           if(this.readTimeout > 0){
               HttpConnectionParams.setSoTimeout(params, this.readTimeout);
           }

           request.setParams(params);
           //不允许重复请求
           httpClient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, false);
           HttpResponse response = httpClient.execute(request);

           boolean gateOk = false;
           // The body is read only for HTTP 200 with an entity. For any other status responseBody
           // stays "", and that empty string is returned.
           if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && response != null
                   && response.getEntity() != null) {
               responseBody = EntityUtils.toString(response.getEntity() , HTTP.UTF_8);

               logger.writeLogFile(LogLevel.I.getVal(), "controllGateAndLocker(String ip,String port, String status)："+"IP="+ip +" ,Port="+port +" ,Status="+status + " , responseString:" + responseBody );

               // Success is a substring test: any body that contains the GATE_OK value anywhere
               // counts as success.
               gateOk = responseBody.contains(GateStatus.GATE_OK.getVal());
           }

           // Diagnostics are gathered for a non-200 status, a missing entity, or a body without
           // the GATE_OK value.
           if (!gateOk) {      //with out response

               Map<String, String> httpInfo = new HashMap<>();
               try {
                   httpInfo.put("ip", ip);
                   httpInfo.put("port", port);
                   httpInfo.put("status", status);
                   httpInfo.put("httpStatusCode", ""+response.getStatusLine().getStatusCode());
                   httpInfo.put("hasNetwork", ""+NetworkStateService.isWifiAvailable());
                   httpInfo.put("NetworkType", ""+NetworkStateService.getNetworkType());
                   httpInfo.put("Uri", uri);
                   httpInfo.put("responseString", ""+responseBody);
                   String dt = ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat());
                   // The exception only carries the formatted timestamp into the catch below,
                   // whose log line ends with it. It never leaves this block, so the method still
                   // returns the body read so far.
                   throw new Exception(dt);

               }catch(Exception e){
                   logger.info(LogLevel.E.getVal(), "controllGateAndLocker(String ip,String port, String status)："+Build.MODEL + ":"+session.getMemberID() + "，"
                           + httpInfo.toString() + "，" +e.getMessage());
               }
           }

       } catch (IOException e) {
           // Connection and read failures, timeouts included, return a NETWORK_FAIL string instead
           // of throwing, so callers tell outcomes apart by the returned text.
           responseBody = ResultStatus.NETWORK_FAIL.getVal() + " ,msg:"+e.getMessage() + " , uri:" + uri;
            logger.writeLogFile(LogLevel.E.getVal(), "controllGateAndLocker(String ip,String port, String status) Down locker IOException: " + responseBody);
       }catch (Exception e) {
           // Any other exception returns the EXC_FAIL prefix with the same message and uri detail.
           responseBody = ResultStatus.EXC_FAIL.getVal() + " ,msg:"+e.getMessage() + " , uri:" + uri;
           logger.writeLogFile(LogLevel.E.getVal(), "controllGateAndLocker(String ip,String port, String status) Down locker Exception: " + responseBody + "，"+ e.getMessage());
       } finally {
           httpClient.getConnectionManager().shutdown();
       }

       return responseBody;
   }

    /**
     * 停车场楼层可用放车位数
     * @param memberId
     * @param garageId
     * @param floorId
     * @return
     */
    public ApiResponse garageFloorAvailable(String memberId, String garageId, String floorId){
        // Both the server choice and the suffix use the session's garage database name. The
        // memberId argument is sent only as the memberID field.
        String url = resolveServerUrl(session.getGarageDbName());

        HttpPost request = new HttpPost(url + "/local.php?page=garage_floor_available" + garageDbSuffix(session.getGarageDbName()));

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("memberID", memberId));
        params.add(new BasicNameValuePair("garage_id", garageId));
        params.add(new BasicNameValuePair("floor_id", floorId));
        // getAll is always sent as "yes".
        params.add(new BasicNameValuePair("getAll", "yes"));

        return request(request, params, null);
    }

    /**
     *  從停車場伺服器取檢查的空車位資料
     * @param memberId
     * @param deviceId
     * @return
     */
    public ApiResponse getOneSpaceStatus(String memberId, String deviceId){
        // Same URL rule as garageFloorAvailable: the session's garage database name sets the host
        // and suffix, and the arguments are used only as form fields.
        String url = resolveServerUrl(session.getGarageDbName());
        HttpPost request = new HttpPost(url + "/local.php?page=get_one_space_status" + garageDbSuffix(session.getGarageDbName()));
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("memberID", memberId));
        params.add(new BasicNameValuePair("device_id", deviceId));
        return request(request, params, null);
    }


    /**
     * 即時停車資訊上傳
     * @methodName parking_tracking_insert
     * @param memberID    用戶ID
     * @param N_data      Nata資料
     * @param P_data      Pdata資料
     * @param Pedometer_datetime Pedometerdatetime
     * @param Magnetometer_datetime Magnetometerdatetime
     * @param isTerminated Terminated
     * @param reserved_id Reserved_id 預約ID
     * @param reserved_device Reserved_device 預約車位
     * @param locker_ip Locker_ip ip地址
     * @param lockerOff Locker_off
     * @param enterDatetime enter_datetime
     * @param exitDatetime exit_datetime
     * @param memberIdForApi
     * @param isOutGate
     * @return
     */
    public ApiResponse insertParkingTracking(String memberID, String N_data, String P_data, String Pedometer_datetime, String Magnetometer_datetime,
                                             String isTerminated, String reserved_id, String reserved_device,
                                             String locker_ip, String lockerOff, String enterDatetime, String exitDatetime, String memberIdForApi,
                                             boolean isOutGate) {

        // The server is chosen from memberIdForApi, which is not itself posted. No garage database
        // suffix is appended, unlike the other local.php calls.
        String url = resolveServerUrl(memberIdForApi);
        HttpPost request = new HttpPost(url + "/local.php?page=parking_tracking_insert");

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("memberID", memberID));
        params.add(new BasicNameValuePair("N_data", N_data));
        params.add(new BasicNameValuePair("P_data", P_data));
        params.add(new BasicNameValuePair("Pedometer_datetime", Pedometer_datetime));
        params.add(new BasicNameValuePair("Magnetometer_datetime", Magnetometer_datetime));
        params.add(new BasicNameValuePair("isTerminated", isTerminated));
        params.add(new BasicNameValuePair("reserved_id", reserved_id));
        params.add(new BasicNameValuePair("reserved_device", reserved_device));
        params.add(new BasicNameValuePair("locker_ip", locker_ip));
        params.add(new BasicNameValuePair("locker_off", lockerOff));
        params.add(new BasicNameValuePair("enter_datetime", enterDatetime));
        params.add(new BasicNameValuePair("exit_datetime", exitDatetime));
        // The boolean is sent as the string "yes" or "no".
        if(isOutGate){
            params.add(new BasicNameValuePair("isOutGate", "yes"));
        }else{
            params.add(new BasicNameValuePair("isOutGate", "no"));
        }
        return request(request, params, null);
    }

    /**
     * 资料验证
     * @param memberId
     * @param lastUpdateDatetime
     * @return
     */
    public ApiResponse spaceTrackingLite(String memberId, String lastUpdateDatetime){
        String url = resolveServerUrl(session.getGarageDbName());
        HttpPost request = new HttpPost(url + "/local.php?page=space_tracking_lite" + garageDbSuffix(session.getGarageDbName()));

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("memberID", memberId));
        // The last-update time is posted under the recordID key.
        params.add(new BasicNameValuePair("recordID", lastUpdateDatetime));
        params.add(new BasicNameValuePair("now_datetime", ""+ToolUtils.getTodaySeconds(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat())));

        HashMap<String, String> error = new HashMap<>();
        // ErrorCode._102026's code, mapped to itself, is the only entry in the third argument to
        // request; the other calls in this class pass null there.
        error.put(ErrorCode._102026.getCode(), ErrorCode._102026.getCode());
        return request(request, params, error);
    }

    /**
     * 停车场历程停车卡资料验证
     * @param memberId
     * @param isFloorSensor
     * @return
     */
    public ApiResponse floorAreaSpaceLite(String memberId, String isFloorSensor){
        String url = resolveServerUrl(session.getGarageDbName());

        HttpPost request = new HttpPost(url + "/local.php?page=floor_area_space_lite" + garageDbSuffix(session.getGarageDbName()));

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("memberID", memberId));
        // The isFloorSensor argument is posted as floor_sensor_id.
        params.add(new BasicNameValuePair("floor_sensor_id", isFloorSensor));

        return request(request, params, null);
    }

   /**
    * 取得推荐车位
    *
    * @param garageId 停车场或卖场
    * @return
    */
   public ApiResponse recommendParkingSpace(String garageId, String floorId, String areaId) {

       // Always uses the service API; the network-based server choice is not applied here.
       String url = AppConfig.getServiceApi() + "/app.php?page=recommend_parking_space";
       HttpPost request = new HttpPost(url);
       HttpClient httpClient = new DefaultHttpClient();
       List<NameValuePair> params = new ArrayList<>();
       // memberID comes from the session, not from an argument.
       params.add(new BasicNameValuePair("memberID", session.getMemberID()));
       params.add(new BasicNameValuePair("garage_id", garageId));
       params.add(new BasicNameValuePair("floor", floorId));
       params.add(new BasicNameValuePair("area", areaId));

       return request(request, params, null);
   }

    /**
     * 取消推荐车位
     * @param deviceId
     * @return
     */
    public ApiResponse cancelRecommend(String deviceId){
       // Like recommendParkingSpace, this uses the service API and the session's member id.
       String url = AppConfig.getServiceApi() + "/app.php?page=recommend_cancel";
       HttpPost request = new HttpPost(url);

       List<NameValuePair> params = new ArrayList<>();
       params.add(new BasicNameValuePair("memberID", session.getMemberID()));
       params.add(new BasicNameValuePair("device_id", deviceId));
        return request(request, params, null);
    }
}
