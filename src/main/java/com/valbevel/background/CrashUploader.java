/*
 * Zips the app's log directory, uploads it for the current member and then sends a feedback entry
 * naming that zip, retrying on a timer until a run succeeds or the retry budget is spent.
 * scheduleUpload starts a Timer whose RetryTimerTask launches at most one UploadTask at a time on
 * AppConfig.executor. The shared retryCount drops on each launch attempt. The timer is cancelled
 * either by a successful result in handleUploadResult or by the timer task once the count falls
 * below -1.
 */
package com.valbevel.background;

import android.content.Context;
import android.os.AsyncTask;

import com.valbevel.module.http.FeedbackClient;
import com.valbevel.module.http.FileTransferClient;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.tools.ZipUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.model.ApiResponse;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.DatePattern;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.ResultStatus;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class CrashUploader {
    private FileLogger logger;
    private Context context;
    private PreferencesDao session;
    private UploadTask uploadTask;
    private Timer uploadTimer;
    /**
     * Retry budget shared with the timer task. A value of N allows N + 1 launches, because the
     * stop check is below -1, not below 0.
     */
    private int retryCount = 0;

    public CrashUploader(Context context){
        this.logger  = new FileLogger();
        this.logger.debugEnabled = AppConfig.isDebugModel();
        this.context = context;
        this.session = new PreferencesDao(this.context);
    }

    /**
     * Any running timer is replaced, so only one schedule is live per instance. With retryCount 0
     * the task runs once after the delay; otherwise it repeats every 3 seconds. For example, with
     * retryCount 2, launches leave the count at 1, 0 and -1, and the next idle tick reaches -2 and
     * stops.
     */
    public void scheduleUpload(String msg, long delayed, boolean delete, int retryCount) {
        logger.writeLogFile(LogLevel.I.getVal(), "預備 Crash Log 上傳開始 msg:" + msg);
        logger.info("CrashUploadThread", "預備 Crash Log 上傳開始 msg:" + msg);
        session.setPushLTM("");
        if ( uploadTimer != null) {
            uploadTimer.cancel();
        }
        uploadTimer = new Timer();
        this.retryCount = retryCount;
        if ( retryCount == 0 ) {
            uploadTimer.schedule(new RetryTimerTask(msg, delete), delayed);
        } else {
            uploadTimer.schedule(new RetryTimerTask(msg, delete), delayed,1000 * 3);
        }
    }

    public void startUpload(String msg, boolean delete, int retryCount) {
        scheduleUpload(msg, 1000, delete, retryCount);
    }

    /**
     * Cancelling the Timer drops pending ticks and resets the budget. An UploadTask that is
     * already running is not cancelled and still posts its result.
     */
    public void stopUpload() {
        logger.writeLogFile(LogLevel.I.getVal(), "Crash Log 上傳關閉");
        logger.info("CrashUploadThread", "Crash Log 上傳關閉");
        if ( uploadTimer != null) {
            uploadTimer.cancel();
        }
        uploadTimer = null;
        this.retryCount = 0;
    }

    /**
     * Stays true from scheduleUpload until stopUpload runs, including the waits between retries.
     */
    public boolean isUploading() {
        boolean isRunning = (uploadTimer != null);
        logger.writeLogFile(LogLevel.I.getVal(), "Crash Log 上傳是否執行中 ：" + isRunning);
        logger.info("CrashUploadThread", "Crash Log 上傳是否執行中：" + isRunning);
        return isRunning;
    }

    private class RetryTimerTask extends TimerTask {
        String msg;
        boolean delete;
        int runCount = 0;
        public RetryTimerTask(String msg, boolean delete){
            this.msg = msg;
            this.delete = delete;
        }

        @Override
        public void run() {
            // A tick acts only when no upload is in flight, so slow uploads never overlap and
            // waiting ticks use up no retries.
            if ( uploadTask == null || uploadTask.isCancelled() || uploadTask.getStatus().equals(AsyncTask.Status.FINISHED) ) {
                retryCount--;
                if (retryCount < -1) {
                    logger.writeLogFile(LogLevel.I.getVal(), "Crash Log 上傳失敗結束");
                    logger.info("CrashUploadThread", "Crash Log 上傳失敗結束");

                    stopUpload();
                } else {
                    runCount++;
                    logger.writeLogFile(LogLevel.I.getVal(), "開始 Crash Log 上傳第" + runCount + "次");
                    logger.info("CrashUploadThread", "開始 Crash Log 上傳開始" + runCount + "次");

                    // Each attempt needs a fresh AsyncTask, because one instance can execute only
                    // once.
                    uploadTask = new UploadTask(msg, delete);
                    uploadTask.executeOnExecutor(AppConfig.executor);
                }
            }
        }
    }

    private class UploadTask extends AsyncTask {
        String msg;
        boolean delete;

        public UploadTask(String msg, boolean delete ) {
            this.msg = msg;
            this.delete = delete;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            ApiResponse response = uploadLogs(objects);
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleUploadResult((ApiResponse) result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the executor thread. Exceptions from file access or either client become a FAIL
         * response carrying the exception message instead of being thrown.
         */
        protected ApiResponse uploadLogs(Object... objects) {
            ApiResponse response = new ApiResponse();
            try {
                String logPath = context.getFilesDir().getAbsolutePath() + AppConfig.getLogFilePath();

                // The member ID, date and time give each upload its own name, which the feedback
                // call refers to later.
                String zipFileName = "1.8_" + session.getMemberID() + "_" +
                        ToolUtils.getDateOffset(DatePattern.YEAR_MOTH_DAY.getFormat(), 0) + "_" +
                        ToolUtils.getDateOffset(DatePattern.HOUR_MINUTE_SECOND3.getFormat(), 0) + ".zip";
                String zipFile = logPath + "/" + zipFileName;
                File zipFilePath = new File(zipFile);
                File delFilePath = new File(logPath);
                // 刪除舊的 zip 檔
                for (File file : delFilePath.listFiles()) {
                    // Zips left by earlier runs are removed so they are not packed into the new
                    // archive.
                    if (file.isFile() && file.getName().endsWith("zip")) {
                        file.delete();
                    }
                }
                // 壓縮
                File file = new File(logPath);
                ZipUtils.compressFiles(file.listFiles(), zipFilePath, msg);
                // 上傳
                FileTransferClient fileTransferClient = new FileTransferClient(context);
                // The feedback response replaces the upload's, so the final status reflects the
                // feedback call.
                response = fileTransferClient.uploadLogFile(session.getMemberID(), zipFilePath);
                // 上傳成功後送出意見回饋
                if (response.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                    FeedbackClient feedbackClient = new FeedbackClient(context);
                    response = feedbackClient.submitOpinion(session.getMemberID(), msg, zipFileName);
                    // 是否要刪除
                    if (delete && file.exists()) {
                        logger.writeLogFile(LogLevel.I.getVal(), "刪除Crash Log");
                        logger.info("CrashUploadThread", "刪除Crash Log");

                        File[] files = file.listFiles();
                        if (files != null) {
                            for (int i = 0; i < files.length; i++) {
                                files[i].delete();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                response.setStatus(ResultStatus.FAIL.getVal());
                response.setMessage(e.getMessage());
                logger.writeLogFile(LogLevel.E.getVal(), "CrashUploadLoad Exception：" + e.getMessage());
            }
            return response;
        }

        /**
         * Runs on the main thread. Success stops the timer; failure only logs, leaving later ticks
         * to retry while the budget lasts.
         */
        protected void handleUploadResult(ApiResponse result) {
            if (result.getStatus().equals(ResultStatus.SUCCESS.getVal())) {
                stopUpload();

                logger.writeLogFile(LogLevel.I.getVal(), "Crash Log 上傳成功");
                logger.info("CrashUploadThread", "Crash Log 上傳成功");
            } else {
                logger.writeLogFile(LogLevel.I.getVal(), "Crash Log 上傳失敗 " + result.getMessage());
                logger.info("CrashUploadThread", "Crash Log 上傳失敗" + result.getMessage());
            }
        }
    }
}
