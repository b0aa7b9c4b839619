/*
 * Sends a passenger opinion to the service API as a POST with three form fields, through the
 * request helper inherited from BaseApi. The method returns whatever that helper returns.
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

public class FeedbackClient extends BaseApi {

    public FeedbackClient(Context context) {
        super(context);
    }

    /**
     * 提交乘客意见
     * @param memberID
     * @param opinion
     * @param logFile
     * @return
     */
    public ApiResponse submitOpinion(String memberID, String opinion, String logFile){
        // Always posts to the service API rather than a local server, whatever the current
        // network.
        String url = AppConfig.getServiceApi() + "/app.php?page=user_opinion";

        HttpPost request = new HttpPost(url);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("memberID", memberID));
        params.add(new BasicNameValuePair("opinion", opinion));
        params.add(new BasicNameValuePair("logFile", logFile));

        // Passes null as the third argument, so no error map is supplied for this call.
        return request(request, params, null);
    }
}
