/*
 * Sends form-encoded or JSON POST requests through one shared OkHttpClient and returns the
 * response body text. The public overloads build a RequestBody and log its parameters, then the
 * package-private overload runs the call synchronously. Any failure there is posted on the default
 * EventBus as a SplashActivityErrorMessage holding the stack trace, and null is returned.
 */
package com.dradavex.miraplace.api;

import androidx.core.util.Pair;

import com.dradavex.miraplace.BuildConfig;
import com.dradavex.miraplace.eventbus.SplashActivityErrorMessage;
import com.dradavex.miraplace.utils.Utility;
import com.ihsanbal.logging.Level;
import com.ihsanbal.logging.LoggingInterceptor;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

public class NetworkManager {
    static final String TAG = "NetworkManager";

    public static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.98 Safari/537.36";

    public static final int TIMEOUT_MS = 15000;

    /**
     * Logs full request and response bodies for every call made through this client in debug builds.
     */
    private static final LoggingInterceptor newLoggingInterceptor = new LoggingInterceptor.Builder()
            .setLevel(BuildConfig.DEBUG ? Level.BODY : Level.NONE)
            .log(2)
            .build();

    /**
     * Shared by every call so connection pooling carries across requests.
     */
    static OkHttpClient client = new OkHttpClient.Builder().addInterceptor(newLoggingInterceptor).build();

    public static String postToOkHttpClient(String host, List<Pair<String, String>> body) throws IOException {
        FormBody.Builder postData = new FormBody.Builder();

        // Fields are added in list order, and each name and value is logged.
        for(int i=0; i<body.size(); ++i) {
            postData.add(body.get(i).first, body.get(i).second);
            Utility.Log(TAG, "post param=" + body.get(i).first + ",value=" + body.get(i).second);
        }

        return postToOkHttpClient(host, postData.build());
    }

    public static String postToOkHttpClient(String url, String json) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, json);
        Utility.Log(TAG, "post param=" + json);
        return postToOkHttpClient(url, body);
    }

    static String postToOkHttpClient(String url, RequestBody body) {
        String resp = null;
        String errMsg;
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        try {
            // execute() blocks the calling thread, so this must run off Android's main thread; the
            // body is returned whatever the HTTP status.
            resp = client.newCall(request).execute().body().string();
        }catch(Exception ex){
            // Any exception, including a missing response body, is reported rather than rethrown.
            ex.printStackTrace();
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            errMsg = errors.toString();
            EventBus.getDefault().post(new SplashActivityErrorMessage(errMsg));
        }
        // Logged after the try, so a failed call logs result=null.
        Utility.Log(TAG, "okHttpClient url=" + url);
        Utility.Log(TAG, "okHttpClient result=" + resp);
        return resp;
    }
}
