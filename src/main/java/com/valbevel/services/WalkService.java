/*
 * Service that listens to the step counter sensor and decides whether the user is walking; the
 * sensor is registered and unregistered by broadcast actions. A walk is recorded at once if the
 * counter jumps by more than stepThreshold between two events. Otherwise the first small change
 * opens a window, and a timer of timeoutMs later runs evaluateSteps on a background executor,
 * which judges the window by the counted event gaps, steps and callbacks. A recorded walk appends
 * a JSON item to stepRecords, stores the array as the walk time in preferences, vibrates and calls
 * handleSpaceEnter. onSensorChanged, evaluateSteps and onDestroy share the counters and the timer
 * under the service's monitor.
 */
package com.valbevel.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;

import com.valbevel.broadcast.BroadcastReceiver;
import com.valbevel.broadcast.BroadcastAction.WalkSensorAction;
import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.DatePattern;
import com.valbevel.utils.enums.LogLevel;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkService extends Service implements SensorEventListener, BroadcastReceiver.OnReceiveListener {
    private FileLogger logger = new FileLogger();
    private static final String TAG = "WalkService";
    private PreferencesDao settings;
    private int sensorOffset = 0;
    /**
     * lastValue is the cumulative counter from the latest accepted event; firstValue holds the
     * previous event's value, and 0 means there is no baseline yet.
     */
    private int lastValue = 0;
    private int firstValue = 0;
    /**
     * A counter rise above this between two events, e.g. from 100 to 112, records a walk at once
     * without the timed check.
     */
    private int stepThreshold = 10;
    /**
     * Maximum batching latency in microseconds passed to registerListener, so events may arrive in
     * groups up to 2 s late.
     */
    private int maxLatency = 2000000;
    /**
     * Passed as the sampling period; registerListener reads 0 to 3 as the SENSOR_DELAY constants,
     * so 2 selects SENSOR_DELAY_UI.
     */
    private int samplingRate = 2;
    private BroadcastReceiver receiver;
    /**
     * Holds every record made since onCreate; the whole array is written to preferences on each
     * new record.
     */
    private JSONArray stepRecords;
    private static boolean running = false;
    private WalkBinder binder = new WalkBinder();
    private Vibrator vibrator = null;
    private SensorManager sensorManager = null;
    private Sensor sensor = null;
    private long startTime = 0L;
    private long lastStepTime = 0L;
    private int stepCount = 0;
    private int callbackCount = 0;
    private Context context = null;
    /**
     * Length of a check window in ms: the timer fires this long after the first small counter
     * change, and evaluateSteps also uses it to set the callback limit.
     */
    private int timeoutMs = 6500;
    private long lastEventTime = 0;
    private long currentTime = 0;
    /**
     * Counts of accepted gaps between events that were over 1000 ms or at most 1000 ms. These
     * counts and maxInterval are not reset anywhere in this class, so they add up across windows.
     */
    private int moreSecCount = 0;
    private int lessSecCount = 0;
    private long maxInterval = 0;
    private long lastInterval = 0;
    /**
     * Non-null while a check window is pending; it is guarded by the service monitor that
     * onSensorChanged, evaluateSteps and onDestroy share.
     */
    private Timer timer;

    public class WalkBinder extends Binder {
        public WalkService getService() {
            return WalkService.this;
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        logger.info(TAG, "==onAccuracyChanged:" + sensor.getName() + " accuracy changed: " + accuracy);

    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Skips readings of 0 and readings too large for an int, so the cast below cannot wrap.
        if (event.values[0] > Integer.MAX_VALUE || event.values[0] == 0) {
            return;
        }
        if (sensorOffset == Integer.MIN_VALUE) {
            sensorOffset = -(int) event.values[0];
        }
        lastValue = (int) event.values[0];

        // A baseline of 0, as after unregisterSensor, takes this event's value, so the first event
        // gives a delta of 0 instead of the whole cumulative count.
        if (firstValue == 0) {
            firstValue = lastValue;
        }
        // Tracking runs only while no walk time is stored or while the restart flag is set.
        if (settings.getWalkTime().equals("") || settings.getRestartWalkTime()) {
            if (lastEventTime == 0) {
                lastEventTime = ToolUtils.getTodayMillis(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND_MILLISECOND.getFormat());
            } else {
                currentTime = ToolUtils.getTodayMillis(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND_MILLISECOND.getFormat());
                lastInterval = currentTime - lastEventTime;
                // A gap over 3000 ms only restarts the clock. Otherwise, events at 0, 1200 and
                // 1700 ms give gaps of 1200 and 500, so moreSecCount and lessSecCount each gain 1
                // and maxInterval becomes 1200.
                if (lastInterval > 3000) {
                    lastEventTime = ToolUtils.getTodayMillis(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND_MILLISECOND.getFormat());
                } else {
                    maxInterval = (lastInterval > maxInterval) ? lastInterval : maxInterval;
                    lastEventTime = currentTime;

                    if (lastInterval > 1000) {
                        moreSecCount++;
                    } else {
                        lessSecCount++;
                    }
                }

            }

            if (lastValue - firstValue > stepThreshold) {
                recordWalk();
            } else {
                // A startTime of 0 means no window is open. This event opens one, schedules the
                // single timer and zeroes the counters, so lastStepTime stays 0 if no further
                // event arrives.
                if (startTime == 0) {
                    if (timer == null) {
                        timer = new Timer();
                        timer.schedule(new WalkTimerTask(), timeoutMs); // timeoutMs ms timer task
                    }
                    startTime = ToolUtils.getTodayMillis(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND_MILLISECOND.getFormat());
                    lastStepTime = 0;
                    stepCount = 0;
                    callbackCount = 0;
                } else {

                    // Later small changes inside the window add their delta to stepCount and move
                    // lastStepTime forward.
                    callbackCount++;
                    stepCount += lastValue - firstValue;
                    lastStepTime = ToolUtils.getTodayMillis(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND_MILLISECOND.getFormat());
                }
            }
        }
        // Runs even when tracking is skipped, so each delta is measured only from the previous
        // event.
        firstValue = lastValue;
    }

    private void recordWalk() {
        logger.writeLogFile(LogLevel.I.getVal(), "計步器 IsScanP: " + settings.getIsScanP());
        // Nothing is recorded unless the IsScanP setting is on, whichever path called this method.
        if (settings.getIsScanP()) {
            // If a walk time was already stored, clearing the flag here and then storing a
            // non-empty walk time makes onSensorChanged's tracking condition false until the flag
            // is set again.
            if (!settings.getWalkTime().equals("") && settings.getRestartWalkTime()) {
                settings.setRestartWalkTime(false);
            }
            JSONObject item = new JSONObject();
            try {
                item.put("count", 0);
                item.put("time", "" + ToolUtils.getTodaySeconds(DatePattern.YEAR_MOTH_DAY_HOUR_MINUTE_SECOND2.getFormat()));
            } catch (JSONException e) {
                logger.writeLogFile(LogLevel.E.getVal(), "setWalkTime()：" + e.getMessage());
            }
            // stepRecords grows by one item per record and is stored in full, so the preference
            // value grows with it.
            stepRecords.put(item);
            settings.setWalkTime(stepRecords.toString());
            // Vibrates for 100 ms as feedback for each stored record.
            vibrator.vibrate(100);
            ToolUtils.handleSpaceEnter(context,false);
        }
    }

    private void registerSensor2() {
        // Returns early, without registering, when the device lists no step counter sensor.
        if (sensorManager.getSensorList(Sensor.TYPE_STEP_COUNTER).size() < 1) {
            logger.info(TAG, " registerSensor()  --無支援計步器--");
            logger.writeLogFile(TAG, LogLevel.I.getVal() + " registerSensor()  --無支援計步器--");
            return;
        }
        try {
            sensorManager.registerListener(this, sensor, samplingRate, maxLatency);

            logger.info(TAG, " registerSensor()  --啟動背景計步器--");
            logger.writeLogFile(TAG, LogLevel.I.getVal() + " registerSensor()  --啟動背景計步器--");
        } catch (Exception e) {
            logger.writeLogFile(LogLevel.E.getVal(), "registerSensor()：" + e.getMessage());
        }
    }

    private void unregisterSensor() {
        try {
            BluetoothService.isNavigating = false;
            // Clearing the baseline stops the first event after re-registering from being compared
            // with a stale value and jumping past stepThreshold.
            firstValue = 0;
            sensorManager.unregisterListener(this);
            logger.info(TAG, " unRegisterSensor()  --關閉背景計步器--");
            logger.writeLogFile(TAG, LogLevel.I.getVal() + " unRegisterSensor() --關閉背景計步器--");
        } catch (Exception e) {
            logger.writeLogFile(LogLevel.E.getVal(), "unRegisterSensor()：" + e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than the register and unregister ones fall through with no effect.
        switch (WalkSensorAction.get(intent.getAction())) {
            case ACTION_WALK_SENSOR_REGISTER:
                registerSensor2();
                break;
            case ACTION_WALK_SENSOR_UNREGISTER:
                unregisterSensor();
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.info(TAG, "start WalkService IBinder~~~");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.info(TAG, "onUnbind WalkService OK");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothService.isNavigating = false;
        running = true;
        context = getApplicationContext();
        settings = new PreferencesDao(context);
        sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        vibrator = (Vibrator) this.context.getSystemService(VIBRATOR_SERVICE);
        stepRecords = new JSONArray();

        // The sensor is not registered here; counting starts only when the register action is
        // received.
        receiver = new BroadcastReceiver(getApplicationContext(), WalkSensorAction.getEnumeration());
        receiver.setListener(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        unregisterSensor();
        receiver.unregister();
        // Cancels the timer under the same lock that evaluateSteps uses, so the two never touch it
        // at the same time.
        synchronized (this) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        BluetoothService.isNavigating = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the Timer's own thread and hands the evaluation to AppConfig.executor.
     */
    private class WalkTimerTask extends TimerTask {

        @Override
        public void run() {
            new WalkStepTask().executeOnExecutor(AppConfig.executor);
        }
    }

    class WalkStepTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] data) {
            return evaluateSteps(data);
        }

        @Override
        protected void onPostExecute(Object result) {
            onStepResult((String) result);
        }

        protected void onStepResult(String steps) {
        }

        /**
         * Decides, under the service lock, whether the window that just closed was walking. When
         * gaps over 1000 ms outnumber shorter ones, a walk is rejected only if the window lasted
         * under 6000 ms, had under 10 steps and had fewer callbacks than timeoutMs / maxInterval.
         * For example, maxInterval 1500 gives a limit of 4, so 5000 ms with 6 steps and 3
         * callbacks is rejected, while 4 callbacks records. In the other branch only a window of
         * 6000 ms or more records.
         */
        protected String evaluateSteps(Object... data) {
          synchronized (WalkService.this) {
            if (moreSecCount > lessSecCount) {
                logger.writeLogFile(LogLevel.I.getVal(), "計步器  intervalMoreSecTime > intervalLessSecTime--" + " Time sec:" + ((lastStepTime - startTime)) + " ,Step:" + stepCount + " ,callbackCount:" + callbackCount + " ,intervalMaxTime:" + maxInterval);
                logger.info(TAG, "計步器  intervalMoreSecTime > intervalLessSecTime--" + " Time sec:" + ((lastStepTime - startTime)) + " ,Step:" + stepCount + " ,callbackCount:" + callbackCount + " ,intervalMaxTime:" + maxInterval);
                // moreSecCount above lessSecCount means some gap over 1000 ms was counted, so
                // maxInterval exceeds 1000 and the division is never by zero. A window with a
                // single event has lastStepTime 0, so its duration is negative and counts as under
                // 6000.
                if (((lastStepTime - startTime)) < 6000 && stepCount < 10 && callbackCount < (timeoutMs / maxInterval)) {
                    logger.writeLogFile(LogLevel.I.getVal(), "計步器 false");
                    logger.info(TAG, "計步器 false");
                } else {
                    logger.writeLogFile(LogLevel.I.getVal(), "計步器 true");
                    logger.info(TAG, "計步器 true");
                    recordWalk();
                }
            } else {
                logger.writeLogFile(LogLevel.I.getVal(), "計步器 false intervalMoreSecTime < intervalLessSecTime " + " Time sec:" + ((lastStepTime - startTime)) + " ,Step:" + stepCount + " ,callbackCount:" + callbackCount + " ,intervalMaxTime:" + maxInterval);
                logger.info(TAG, "計步器 false intervalMoreSecTime < intervalLessSecTime " + " Time sec:" + ((lastStepTime - startTime)) + " ,Step:" + stepCount + " ,callbackCount:" + callbackCount + " ,intervalMaxTime:" + maxInterval);
                if (lastStepTime - startTime >= 6000) {
                    logger.writeLogFile(LogLevel.I.getVal(), "計步器 true");
                    logger.info(LogLevel.I.getVal(), "計步器 false");
                    recordWalk();
                } else {
                    logger.writeLogFile(LogLevel.I.getVal(), "計步器 false");
                    logger.info(TAG, "計步器 false");
                }
            }
            // Cancelling the timer and zeroing startTime lets the next small counter change open a
            // new window.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            startTime = 0;
          }
            // Always returns null, so onPostExecute passes null to onStepResult, which does
            // nothing.
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
