/*
 * Posts the member ID to the service's valid-reservation page and returns the ApiResponse from
 * BaseApi.request, blocking the calling thread until it completes.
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

public class ReserveApi extends BaseApi {

    public ReserveApi(Context context) {
        super(context);
    }

    public ApiResponse getValidReserveRecord(String memberID) {
        HttpPost request = new HttpPost(AppConfig.getServiceApi() + "/app.php?page=sdk_valid_reserve_record");
        List<NameValuePair> param = new ArrayList<>();
        param.add(new BasicNameValuePair("memberID", memberID));
        // With a null tolerated-code map, a FAIL reply is still returned but is also written to
        // the error log.
        ApiResponse pojo = request(request, param, null);

        return pojo;
    }

}
