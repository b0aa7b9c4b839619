/*
 * Bound Android service that reacts to data-action broadcasts with two background jobs: uploading
 * a pushed log message and deleting dated log files outside a retention window. onCreate registers
 * the broadcast receiver and onDestroy unregisters it. onStartCommand pushes any message still
 * stored in preferences. The uploader and the cleanup task are held in static fields shared across
 * service instances. A new upload or cleanup starts only when the previous one is no longer
 * running.
 */
package com.valbevel.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.valbevel.background.CrashUploader;
import com.valbevel.broadcast.BroadcastAction;
import com.valbevel.broadcast.BroadcastReceiver;
import com.valbevel.tools.AppContext;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.DatePattern;
import com.valbevel.utils.enums.LogLevel;

import java.io.File;

public class AsyncDataService extends Service implements BroadcastReceiver.OnReceiveListener {

    private FileLogger log = new FileLogger();
    /**
     * 廣播接收器
     */
    private BroadcastReceiver receiver;
    /**
     * Created lazily on the first PUSH_LOG with the receiving context, then reused for later
     * uploads.
     */
    private static CrashUploader pushLogger;
    /**
     * Handle to the last cleanup task, kept so that a second cleanup is not started while one is
     * still pending or running.
     */
    private static LogCleanupTask logCleanupTask;
    private LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
    	public AsyncDataService getService(){
			return AsyncDataService.this;
		}
    }

    public AsyncDataService() {
        log.debugEnabled = AppConfig.isDebugModel();
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // PUSH_LOG starts an upload. Every other data action falls to default and starts a log
        // cleanup.
        BroadcastAction.DataAction action = BroadcastAction.DataAction.get(intent.getAction());
        switch (action) {
            case PUSH_LOG:
                String msg = intent.getStringExtra("msg");
                if (pushLogger == null) {
                    pushLogger = new CrashUploader(ctx);
                }
                // A message that arrives while an upload is running is dropped, not queued.
                if (!pushLogger.isUploading()) {
                    pushLogger.startUpload(msg, true, AppConfig.getPushLogRetryTimes());
                }
                break;
            default:
                // A fresh task is built each time because an AsyncTask instance can execute only
                // once. THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of
                // waiting on the default serial executor.
                if (logCleanupTask == null || logCleanupTask.isCancelled() || logCleanupTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    logCleanupTask = new LogCleanupTask();
                    logCleanupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        log.info("AsyncDataService", "start IBinder~~~");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log.info("AsyncDataService", "onUnbind OK");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new BroadcastReceiver(this.getApplicationContext(), BroadcastAction.DataAction.getEnumeration());
        receiver.setListener(this);
        log.info("AsyncDataService", "onCreate");
    }

    @Override
    public void onDestroy() {
        receiver.unregister();
        super.onDestroy();
        log.info("AsyncDataService", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    PreferencesDao dao = new PreferencesDao(this.getBaseContext());
        String msg = dao.getPushLTM();
        // Only a non-empty stored message is pushed.
        if (!"".equals(dao.getPushLTM())) {
            ToolUtils.pushLog(this.getBaseContext(), msg);
        }
        // If the system kills the service, it restarts it and redelivers the last intent.
        return START_REDELIVER_INTENT;
    }
    
    /**
     * Deletes files in the log directory whose file-name digits fall outside the range from the
     * cutoff day to today. The cutoff is today minus AppConfig.getLogSurviveDay() days.
     */
    class LogCleanupTask extends AsyncTask<Object, Object, Integer>{
    	
    	protected Integer doInBackground(Object... params) {
    		Integer state = 0;
    		try{
    			// Today and the cutoff are formatted with the same pattern and then parsed to
    			// integers, so they can be compared with the file-name numbers as plain integers.
    			Integer now = ToolUtils.parseInteger(ToolUtils.getDateOffset(DatePattern.YEAR_MOTH_DAY.getFormat(), 0));
    			Integer off = ToolUtils.parseInteger(ToolUtils.getDateOffset(DatePattern.YEAR_MOTH_DAY.getFormat(), -AppConfig.getLogSurviveDay()));
    			String filePath = AppContext.getAppContext().getFilesDir().getAbsolutePath() + AppConfig.getLogFilePath();
    			File logFile = new File(filePath);
    			if(logFile.exists()) {
    				File[] files = logFile.listFiles();
    				if(files != null) {
        				for(int i=0; i<files.length; i++) {
        					// Every non-digit character is stripped from the name, so only the
        					// digits of the file name are compared.
        					Integer date = ToolUtils.parseInteger(files[i].getName().replaceAll("[^0-9]", ""));
        					// Both bounds are kept, because the comparisons are strict. Only names
        					// dated after today or before the cutoff are deleted.
        					if(date > now || date < off) {
        						files[i].delete();
        					}
        				}
        			}
    			}
    		}catch(Exception e) {
    			// Any exception ends the scan and is written to the file log. The task returns 0
    			// in every case.
    			log.writeLogFile(LogLevel.E.getVal(), "AsyncDataService LoadLog："+e.getMessage());
    		}
    		return state;
    	}
    	
    	/**
    	 * Empty hook run on the main thread with the task's result once the background work
    	 * finishes.
    	 */
    	protected void onCleanupDone(Integer state) {
    	}
    	
    	@Override
    	protected void onPostExecute(Integer result) {
    		onCleanupDone(result);
    	}
    	
    	@Override
 		protected void onCancelled() {
 			super.onCancelled();
 		}
    }
}
