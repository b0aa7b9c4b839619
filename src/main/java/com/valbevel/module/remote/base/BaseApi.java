/*
 * Sends form-encoded POST requests with Apache HttpClient and turns each outcome into an
 * ApiResponse for the API subclasses, which build the HttpPost and parameter list and then call
 * request. A parsed SUCCESS reply, or a FAIL reply whose code is in the caller's tolerated-code
 * map, is returned directly. Other replies and caught exceptions get a status filled in, are
 * written to the error log, and are returned.
 */
package com.valbevel.module.remote.base;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valbevel.broadcast.BroadcastAction;
import com.valbevel.services.NetworkStateService;
import com.valbevel.tools.AppContext;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.DatePattern;
import com.valbevel.utils.enums.ErrorCode;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.ResultStatus;
import com.valbevel.utils.model.ApiResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Shared HTTP POST helper for the API classes. request() always hands back a ApiResponse and
 * never throws: every failure is turned into a status value and a log line.
 */
public class BaseApi {
    protected FileLogger logger = new FileLogger();
    /**
     * Timeouts are in milliseconds; request skips a value of zero or less, leaving the client's
     * default in place.
     */
    protected Integer connectTimeout = AppConfig.getConneTimeout();
    protected Integer readTimeout = AppConfig.getSocTimeout();
    protected Gson gson = new Gson();
    protected Context context;
    protected PreferencesDao session;

    public BaseApi(Context context) {
        logger.debugEnabled = AppConfig.isDebugModel();
        this.context = context;
        session = new PreferencesDao(context);

        // The thread policy applies only to the thread that builds this object, and permitAll
        // after the detect calls lets disk and network access proceed there; the VM policy is
        // process-wide and is replaced each time an API object is built.
        StrictMode.setThreadPolicy(
                new StrictMode.ThreadPolicy.Builder()
                        .detectDiskReads()
                        .detectDiskWrites()
                        .detectNetwork()
                        .permitAll()
                        .penaltyLog()
                        .build());

        StrictMode.setVmPolicy(
                new StrictMode.VmPolicy.Builder()
                        .detectLeakedSqlLiteObjects()
                        .detectLeakedClosableObjects()
                        .penaltyLog()
                        .build());

    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }

    public ApiResponse request(HttpPost request, List<NameValuePair> param, Map<String, String> pretendErrCode) {
        String responseString = "";
        ToolUtils.logNetworkInfo();
        String uri = request.getURI().toASCIIString();
        // Shortens the URI for logging only, e.g. "<base>/app.php?page=parking_space_list" becomes
        // "<base> parking_space_list"; the request itself keeps the full URI.
        uri = uri.replace("/app.php?page=", " ");
        uri = uri.replace("/local.php?page=", " ");

        logger.writeLogFile(LogLevel.I.getVal(), "Uri:" + uri + " , param: " + param.toString() + " start");
        ApiResponse responsePojo = new ApiResponse();
        // A new client is created for each call, and the finally block shuts its connection
        // manager down on every path, including the early return of a good reply.
        HttpClient httpClient = new DefaultHttpClient();
        try {
            request.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
            //设置取得HttpResponse的连线timeout
            BasicHttpParams httpParameters = new BasicHttpParams();
            if (connectTimeout > 0) {
                HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
            }

            //设置读取json的timeout
            if (readTimeout > 0) {
                HttpConnectionParams.setSoTimeout(httpParameters, readTimeout);
            }
            //执行http
            request.setParams(httpParameters);
            HttpResponse httpResponse = httpClient.execute(request);
            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
            // Starts true, so a non-200 status, a missing entity, an empty body, a null status, a
            // FAIL without a response code or any status other than SUCCESS and FAIL all take the
            // error path below.
            boolean pretendErrFlag = true;
            if (httpStatusCode == HttpStatus.SC_OK && httpResponse != null && httpResponse.getEntity() != null) {
                responseString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                logger.writeLogFile(LogLevel.I.getVal(), "Uri:" + uri + " , responseStr: " + responseString);
                if (responseString != null && !responseString.equals("")) {
                    responsePojo = gson.fromJson(responseString, ApiResponse.class);
                    if (responsePojo != null && responsePojo.getStatus() != null) {
                        if (responsePojo.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                            pretendErrFlag = false;
                        } else if (responsePojo.getStatus().equals(ResultStatus.FAIL.getVal())) {
                            if (responsePojo.getResponse() != null) {
                                // The server's message on a FAIL reply is replaced with the
                                // localized text for its response code, in the saved language.
                                responsePojo.setMessage(ErrorCode.getMsg(AppContext.getAppContext(), responsePojo.getResponse().toString(), session.getLanguage()));
                                if (pretendErrCode != null) {
                                    // Codes listed in pretendErrCode count as expected outcomes:
                                    // such a FAIL reply is returned without an error log line.
                                    if (responsePojo.getResponse() != null && pretendErrCode.containsKey(responsePojo.getResponse())) {
                                        pretendErrFlag = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (pretendErrFlag) {
                try {

                    // gson.fromJson returns null for a body of "null", so a fresh response is
                    // created to carry the status.
                    if (responsePojo == null) {
                        responsePojo = new ApiResponse();
                    }
                    // Only a missing status becomes OTHER_FAIL; a FAIL or unknown status from the
                    // server is kept.
                    if (responsePojo.getStatus() == null) {
                        responsePojo.setStatus(ResultStatus.OTHER_FAIL.getVal());
                    }
                    String errorLogInfo = "";
                    if (responsePojo.getMessage() != null) {
                        errorLogInfo = responsePojo.getMessage() + " ";
                    }
                    errorLogInfo = errorLogInfo + ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat());
                    // These diagnostic pairs are appended to the caller's list after the request
                    // was sent, so they appear only in the log line, and the caller's list keeps
                    // them afterwards.
                    param.add(new BasicNameValuePair("hasNetwork", NetworkStateService.isWifiAvailable() + ""));
                    param.add(new BasicNameValuePair("Network Type", NetworkStateService.getNetworkType() + ""));
                    param.add(new BasicNameValuePair("httpStatusCode", httpStatusCode + ""));
                    param.add(new BasicNameValuePair("Uri", uri + ""));
                    param.add(new BasicNameValuePair("responseStr", responseString + ""));
                    // Thrown only to reach the catch right below, which writes the error log line;
                    // control then leaves the outer try and the response is returned at the end of
                    // the method.
                    throw new Exception(errorLogInfo);
                } catch (Exception err) {
                    logger.writeLogFile(LogLevel.E.getVal(), Build.MODEL + ":" + session.getMemberID() + "，" + param.toString() + "，" + err.getMessage());
                }
            } else {
                return responsePojo;
            }
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is an IOException, so this branch must stay ahead of
            // the IOException one or encoding failures would be reported as network failures.
            logger.writeLogFile(LogLevel.E.getVal(), ResultStatus.POST_ENCODE_FAIL.getVal() + " ,msg:" + e.getMessage() + " , uri:" + uri);
            responsePojo.setStatus(ResultStatus.POST_ENCODE_FAIL.getVal());
            responsePojo.setMessage(e.getMessage());
        } catch (JsonSyntaxException e) {
            // JsonSyntaxException is unchecked; malformed JSON in a 200 reply arrives here with
            // the raw body logged.
            logger.writeLogFile(LogLevel.E.getVal(), ResultStatus.JSON_SYNTAX.getVal() + " ,msg:" + e.getMessage() + " , uri:" + uri + " ,responseString:" + responseString);
            responsePojo.setStatus(ResultStatus.JSON_SYNTAX.getVal());
            responsePojo.setMessage(e.getMessage());
        } catch (IOException e) {
            // Connection errors and timeouts land here; a WIFI_PING broadcast goes out before the
            // NETWORK_FAIL status is set.
            Intent intent = new Intent(BroadcastAction.WifiAction.WIFI_PING.getVal());
            context.sendBroadcast(intent);
            logger.writeLogFile(LogLevel.E.getVal(), ResultStatus.NETWORK_FAIL.getVal() + " ,msg:" + e.getMessage() + " , uri:" + uri + " ,responseString:" + responseString);
            responsePojo.setStatus(ResultStatus.NETWORK_FAIL.getVal());
            responsePojo.setMessage(e.getMessage());
        } catch (Exception e) {
            logger.writeLogFile(LogLevel.E.getVal(), ResultStatus.EXC_FAIL.getVal() + " ,msg:" + e.getMessage() + " , uri:" + uri + " ,responseString:" + responseString + " ," + e.getMessage());
            responsePojo.setStatus(ResultStatus.EXC_FAIL.getVal());
            responsePojo.setMessage(e.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return responsePojo;
    }

}
