/*
 * Sends files to and fetches files from the app's HTTP service, building a fresh Apache HttpClient
 * for each call with timeouts taken from the base class when positive. uploadLogFile posts a
 * member id and a file as a multipart form, reports progress through the upload listener, and
 * parses the JSON reply into an ApiResponse. saveFileFromURL streams a reply body into a file
 * under an app-private directory, reporting progress through the download listener. Both methods
 * turn failures inside their request blocks into an ApiResponse status, log them with network
 * state and device model, and shut the client down in finally.
 */
package com.valbevel.module.http;

import android.content.Context;
import android.os.Build;

import com.google.gson.JsonSyntaxException;
import com.valbevel.module.remote.base.BaseApi;
import com.valbevel.services.NetworkStateService;
import com.valbevel.tools.AppContext;
import com.valbevel.tools.CountingInputStream;
import com.valbevel.tools.ProgressHttpEntity;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.model.ApiResponse;
import com.valbevel.utils.enums.DatePattern;
import com.valbevel.utils.enums.ErrorCode;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.ResultStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class FileTransferClient extends BaseApi {

    /**
     * The listener set here is read on each progress event of saveFileFromURL; passing null stops
     * callbacks, since every call site checks for null first.
     */
    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Receives the upload's total, fixed at the file's length before sending, together with the
     * transferred count reported by ProgressHttpEntity.
     */
    public interface UploadListener {
        void onProgress(long totalBytes, long transferedBytes);
    }

    /**
     * Receives the reply's declared content length, which HttpEntity reports as negative when
     * unknown, plus the count reported by CountingInputStream.
     */
    public interface DownloadListener {
        void onProgress(long totalBytes, long transferedBytes);
    }

    /**
     * Read only inside the upload progress callback, where it is checked for null on each event.
     */
    private UploadListener uploadListener;
    private DownloadListener downloadListener;

    public FileTransferClient(Context context) {
        super(context);
    }

    /**
     * 上傳記錄檔到伺服器。
     */
    public ApiResponse uploadLogFile(String memberId, File file) {
        // Stays empty unless a 200 reply with a body is read, so error logs show an empty string
        // for every other outcome.
        String responseString = "";
        HttpPost httpPost = new HttpPost(AppConfig.getServiceApi() + "/app.php?page=uploadLog");
        HttpClient httpClient = new DefaultHttpClient();
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Captured once before sending and passed as the total to every upload progress callback,
        // so it reflects the file's length at this point.
        final long totalBytes = file.length();
        FileBody bin = new FileBody(file);
        // memberID is sent as UTF-8 plain text so non-ASCII ids keep their characters.
        builder.addTextBody("memberID", memberId, ContentType.TEXT_PLAIN.withCharset("UTF-8"));
        builder.addPart("fileToUpload", bin);
        HttpEntity httpEntity = builder.build();
        // Wrapping the built multipart entity lets the written bytes be reported through
        // uploadListener; the size passed on is whatever ProgressHttpEntity reports.
        ProgressHttpEntity progHttpE = new ProgressHttpEntity(httpEntity);
        progHttpE.setListener(new ProgressHttpEntity.ProgressListener() {
            @Override
            public void onProgress(long size) {
                if (uploadListener != null) {
                    uploadListener.onProgress(totalBytes, size);
                }
            }
        });

        ApiResponse apiResponse = new ApiResponse();
        // A failure here marks the response FAIL, but execution still continues to the request
        // below, whose outcome can replace that status.
        try {
            httpPost.setEntity(progHttpE);

            HttpParams httpParameters = new BasicHttpParams();
            // Zero or negative timeouts from the base class leave the client's defaults in place.
            if (connectTimeout > 0) {
                HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
            }
            if (readTimeout > 0) {
                HttpConnectionParams.setSoTimeout(httpParameters, readTimeout);
            }
            httpPost.setParams(httpParameters);
        } catch (Exception e) {
            logger.log(LogLevel.E.getVal(), "uploadLogFile(File file)：" + e.getMessage());
            apiResponse.setStatus(ResultStatus.FAIL.getVal());
            apiResponse.setMessage(e.getMessage());
        }
        String uri = httpPost.getURI().toASCIIString();
        uri = uri.replace("/app.php?page=", " ").replace("/local.php?page=", " ");
        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int status = httpResponse.getStatusLine().getStatusCode();
            // Cleared only when the server's JSON reports SUCCESS; a FAIL status, a missing
            // status, an empty body or a non-200 code all leave it set and lead to the error log
            // below.
            boolean isError = true;

            if (status == HttpStatus.SC_OK && httpResponse != null && httpResponse.getEntity() != null) {
                //成功，取得response
                responseString = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
                logger.log(LogLevel.I.getVal(), "Uri:" + uri + " , responseStr: " + responseString);
                if (responseString != null && !responseString.equals("")) {
                    // The parsed object replaces the local one; malformed JSON throws
                    // JsonSyntaxException, handled below as JSON_SYNTAX.
                    apiResponse = gson.fromJson(responseString, ApiResponse.class);
                    if (apiResponse != null && apiResponse.getStatus() != null) {
                        if (apiResponse.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                            isError = false;
                        } else if (apiResponse.getStatus().equals(ResultStatus.FAIL.getVal())) {
                            if (apiResponse.getResponse() != null) {
                                // For FAIL replies the response field is treated as an error code
                                // and mapped to a message in the session language, overwriting any
                                // message the server sent.
                                apiResponse.setMessage(ErrorCode.getMsg(AppContext.getAppContext(), apiResponse.getResponse().toString(), session.getLanguage()));
                            }
                        }
                    }
                }
            } else {
                //失敗
                responseString = "";
            }
            if (isError == true) {
                // Gson returns null for a body such as a bare JSON null, so a fresh response is
                // made before its status is read.
                if (apiResponse == null) {
                    apiResponse = new ApiResponse();
                }
                // A non-200 reply or a body without a status ends here as OTHER_FAIL, while a FAIL
                // reply keeps FAIL.
                if (apiResponse.getStatus() == null) {
                    //失敗，回應中沒有狀態
                    apiResponse.setStatus(ResultStatus.OTHER_FAIL.getVal());
                }
                Map<String, String> log = new HashMap<String, String>();
                try {
                    log.put("httpStatusCode", "" + httpResponse.getStatusLine().getStatusCode());
                    log.put("hasNetwork", "" + NetworkStateService.isWifiAvailable());
                    log.put("NetworkType", "" + NetworkStateService.getNetworkType());
                    log.put("Uri", uri);
                    log.put("responseString", "" + responseString);
                    // The exception is thrown only to be caught at once; its message, the current
                    // time in the shared date pattern, is appended to the log line with device
                    // model and member id.
                    throw new Exception(ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));
                } catch (Exception e) {
                    logger.log(LogLevel.E.getVal(), "uploadLogFile(File file)：" + Build.MODEL + ":" + session.getMemberID() + "，" + log.toString() + "，" + e.getMessage());
                }
            }

        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is an IOException, so this handler must stay before the
            // IOException one or it could never be reached.
            logger.log(LogLevel.E.getVal(), ResultStatus.POST_ENCODE_FAIL.getVal() + " ,msg:" + e.getMessage() + " , uri:" + uri);
            apiResponse.setStatus(ResultStatus.POST_ENCODE_FAIL.getVal());
            apiResponse.setMessage(e.getMessage());
        } catch (JsonSyntaxException e) {
            logger.log(LogLevel.E.getVal(), ResultStatus.JSON_SYNTAX.getVal() + " ,msg:" + e.getMessage() + " , uri:" + uri + " ,responseString:" + responseString);
            apiResponse.setStatus(ResultStatus.JSON_SYNTAX.getVal());
            apiResponse.setMessage(e.getMessage());
        } catch (IOException e) {
            // Connection failures and connect or socket timeouts arrive here and are reported as
            // NETWORK_FAIL.
            logger.log(LogLevel.E.getVal(), ResultStatus.NETWORK_FAIL.getVal() + " ,msg:" + e.getMessage() + " , uri:" + uri + " ,responseString:" + responseString);
            apiResponse.setStatus(ResultStatus.NETWORK_FAIL.getVal());
            apiResponse.setMessage(e.getMessage());
        } catch (Exception e) {
            logger.log(LogLevel.E.getVal(), ResultStatus.EXC_FAIL.getVal() + " ,msg:" + e.getMessage() + " , uri:" + uri + " ,responseString:" + responseString + "," + e.getMessage());
            apiResponse.setStatus(ResultStatus.EXC_FAIL.getVal());
            apiResponse.setMessage(e.getMessage());
        } finally {
            // Each call builds its own client, so shutting its connection manager down releases
            // the connection and nothing is reused across calls.
            httpClient.getConnectionManager().shutdown();
        }
        return apiResponse;
    }

    /**
     * 下載網路圖片，並將圖片存檔
     *
     * @param url        網址
     * @param dir_path   儲存檔案的路徑
     * @param file_path    儲存檔案的名稱
     * @return 錯誤資訊、狀態
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public ApiResponse saveFileFromURL(String url, String dir_path, String file_path) {

        // The file is fetched with a POST that carries no body.
        HttpPost httpPost = new HttpPost(url);
        HttpClient httpClient = new DefaultHttpClient();
        ApiResponse apiResponse = new ApiResponse();
        try {
            HttpParams httpParameters = new BasicHttpParams();
            if (connectTimeout > 0) {
                HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
            }
            if (readTimeout > 0) {
                HttpConnectionParams.setSoTimeout(httpParameters, readTimeout);
            }
            httpPost.setParams(httpParameters);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int status = httpResponse.getStatusLine().getStatusCode();
            boolean isError = true;
            // A 200 reply without an entity, like any other status code, falls through with
            // isError still set and is reported as FAIL.
            if (status == HttpStatus.SC_OK && httpResponse != null) {
                //成功，取得response
                if (httpResponse.getEntity() != null) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    // Negative when the server gives no length, so download listeners can receive
                    // a negative total.
                    final long contentLength = httpEntity.getContentLength();
                    InputStream in = httpEntity.getContent();
                    CountingInputStream.ProgressListener progHttpE = new CountingInputStream.ProgressListener() {
                        @Override
                        public void onProgress(long size) {
                            if (downloadListener != null) {
                                downloadListener.onProgress(contentLength, size);
                            }
                        }
                    };
                    CountingInputStream countingInputStream = new CountingInputStream(in, progHttpE);
                    // getDir returns an app-private directory for dir_path, creating it if absent;
                    // every path built below is checked to stay inside it.
                    File baseDir = context.getDir(dir_path, Context.MODE_PRIVATE);
                    File file = baseDir;
                    File mFile = null;
                    //最後一個路徑是檔案名稱，其餘為目錄
                    String[] filePathArray = file_path.split("/");

                    // Example: file_path img/sub/a.png splits into img, sub and a.png; img and sub
                    // are created as nested directories under baseDir and a.png becomes mFile. A
                    // trailing slash is dropped by split, so img/ names a file called img.
                    for (int i = 0; i < filePathArray.length; i++) {
                        // 建立檔案目錄
                        if (i < filePathArray.length - 1) {
                            file = new File(file, filePathArray[i]);
                            // Each step is resolved to its canonical path and checked, so a part
                            // such as .. that climbs above baseDir throws
                            // IllegalArgumentException, which the outer handler reports as
                            // EXC_FAIL.
                            if (!isInsideDir(baseDir, file)) {
                                throw new IllegalArgumentException("Invalid file path: " + file_path);
                            }
                            if (!file.exists()) {
                                // The result of mkdirs is ignored; a directory that could not be
                                // made surfaces as a failure to open the output file, caught below
                                // as FAIL.
                                file.mkdirs();
                            }
                        } else {
                            mFile = new File(file, filePathArray[i]);
                            if (!isInsideDir(baseDir, mFile)) {
                                throw new IllegalArgumentException("Invalid file path: " + file_path);
                            }
                        }
                    }
                    OutputStream output = null;
                    try {
                        // Opening the stream truncates any existing file of the same name.
                        output = new FileOutputStream(mFile);
                        byte data[] = new byte[1024 * 4];
                        //count 是本次讀取的大小
                        int count;
                        // Reads through the counting wrapper in 4 KB chunks so each read can drive
                        // downloadListener; the loop runs to end of stream, so a reply without a
                        // declared length is still copied in full.
                        while ((count = countingInputStream.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        output.flush();
                        isError = false;
                        apiResponse.setStatus(ResultStatus.SUCCESS.getVal());
                    } catch (Exception e) {
                        // A read or write failure marks FAIL here, and since isError stays set,
                        // the block below then replaces this message with its own timestamped
                        // text.
                        logger.log(LogLevel.E.getVal(), "saveFileFromURL(String url, String dir_path, String base_path) Exception：" + e.getMessage());
                        apiResponse.setStatus(ResultStatus.FAIL.getVal());
                        apiResponse.setMessage(e.getMessage());
                    } finally {
                        if (output != null) {
                            // Closing in finally releases the file handle on failure too; an
                            // IOException from close reaches the outer handler as NETWORK_FAIL.
                            output.close();
                        }
                    }
                }
            }
            if (isError == true) {
                //失敗
                apiResponse.setStatus(ResultStatus.FAIL.getVal());
                Map<String, String> log = new HashMap<String, String>();
                try {
                    String timestamp = ToolUtils.formatDate(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat());
                    log.put("hasNetwork", "" + NetworkStateService.isWifiAvailable());
                    log.put("Network Type", "" + NetworkStateService.getNetworkType());
                    log.put("httpStatusCode", "" + status);
                    log.put("url", url);
                    log.put("dir_path", dir_path);
                    log.put("base_path", file_path);
                    // Thrown and caught at once so that its text, a fixed failure note plus the
                    // timestamp, becomes both the logged suffix and the returned message.
                    throw new Exception("網路圖片儲存失敗 " + timestamp);
                } catch (Exception e) {
                    logger.log(LogLevel.E.getVal(), "saveFileFromURL(String url, String dir_path, String base_path) Exception：" + Build.MODEL + ":" + session.getMemberID() + "，" + log.toString() + "，" + e.getMessage());
                    apiResponse.setStatus(ResultStatus.FAIL.getVal());
                    apiResponse.setMessage(e.getMessage());
                }
            }
        } catch (UnsupportedEncodingException e) {
            logger.log(LogLevel.E.getVal(), ResultStatus.POST_ENCODE_FAIL.getVal() + " ,msg:" + e.getMessage() + " , uri:" + httpPost.getURI().toASCIIString());
            apiResponse.setStatus(ResultStatus.POST_ENCODE_FAIL.getVal());
            apiResponse.setMessage(e.getMessage());
        } catch (JsonSyntaxException e) {
            logger.log(LogLevel.E.getVal(), ResultStatus.JSON_SYNTAX.getVal() + " ,msg:" + e.getMessage() + " , uri:" + httpPost.getURI().toASCIIString());
            apiResponse.setStatus(ResultStatus.JSON_SYNTAX.getVal());
            apiResponse.setMessage(e.getMessage());
        } catch (IOException e) {
            logger.log(LogLevel.E.getVal(), ResultStatus.NETWORK_FAIL.getVal() + " ,msg:" + e.getMessage() + " , uri:" + httpPost.getURI().toASCIIString());
            apiResponse.setStatus(ResultStatus.NETWORK_FAIL.getVal());
            apiResponse.setMessage(e.getMessage());
        } catch (Exception e) {
            logger.log(LogLevel.E.getVal(), ResultStatus.EXC_FAIL.getVal() + " ,msg:" + e.getMessage() + " , uri:" + httpPost.getURI().toASCIIString() + "，" + e.getMessage());
            apiResponse.setStatus(ResultStatus.EXC_FAIL.getVal());
            apiResponse.setMessage(e.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return apiResponse;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, and accepts the base
     * itself or anything under base plus a separator; the separator keeps a sibling such as
     * app_img2 from passing as inside app_img. getCanonicalPath may throw IOException, which the
     * caller's IOException handler reports as NETWORK_FAIL.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        return path.equals(base) || path.startsWith(base + File.separator);
    }
}
