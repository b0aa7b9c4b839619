/*
 * Builds form-encoded POST requests to the service base URL for garage data and for the
 * parking-space list, and returns whatever BaseApi.request produces. Each call blocks the calling
 * thread until a reply, an error or a timeout.
 */
package com.valbevel.module.http;

import android.content.Context;

import com.valbevel.module.remote.base.BaseApi;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.model.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ParkingApi extends BaseApi {

    public ParkingApi(Context context) {
        super(context);
    }

    public ApiResponse getGarageData(String memberID, String container_id, float dataVer) {

        HttpPost request = new HttpPost(AppConfig.getServiceApi() + "/app.php?page=get_garage_data");
        List<NameValuePair> param = new ArrayList<>();
        param.add(new BasicNameValuePair("memberID", memberID));
        // The container_id argument is sent under the garage_id key.
        param.add(new BasicNameValuePair("garage_id", container_id));
        // The float goes out in its Java string form, so 2f becomes "2.0" and 1.5f becomes "1.5".
        param.add(new BasicNameValuePair("dataVer", dataVer + ""));
        // No tolerated error codes are passed, so any FAIL reply is also written to the error log.
        ApiResponse pojo = request(request, param, null);

        return pojo;

    }

    public ApiResponse getParkingSpaceList(String memberID, String garage_id) {
        HttpPost request = new HttpPost(AppConfig.getServiceApi() + "/app.php?page=parking_space_list");
        List<NameValuePair> param = new ArrayList<>();
        param.add(new BasicNameValuePair("memberID", memberID));
        param.add(new BasicNameValuePair("garage_id", garage_id));
        ApiResponse pojo = request(request, param, null);

        return pojo;
    }

}
