/*
 * Base for the app's activities: it wraps the base context in the saved language before creation,
 * keeps the screen on, logs each lifecycle step to logcat and to the log file, and pins the font
 * scale to 1. The back key goes to an optional BackKeyListener, and the volume keys are handled
 * here on the music stream. attachBaseContext runs before onCreate, and onKeyDown depends on the
 * AudioManager that onCreate fetches.
 */
package com.valbevel.module.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.valbevel.tools.FileLogger;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.LogLevel;

public class BaseActivity extends AppCompatActivity {

    /**
     * Resolves to BaseActivity even in subclasses, so logcat lines always carry this tag; only the
     * file log messages name the concrete activity through getLocalClassName.
     */
    private static String TAG = BaseActivity.class.getSimpleName();
    /**
     * While null, the back key gets the default result from super.onKeyDown; passing null to
     * setBackKeyListener restores that.
     */
    private BackKeyListener backKeyListener;

    private int orientation;
    protected FileLogger logger = new FileLogger();
    private AudioManager audioManager = null;

    public BaseActivity() {
        logger.debugEnabled = AppConfig.isDebugModel();
        orientation = this.getRequestedOrientation();
    }

    /**
     * 控制 Activity 生命週期
     * 1. 載入 Activity
     * 2. 設定螢幕常亮
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.info(TAG, this.getLocalClassName() + " onCreate");
        logger.writeLogFile(LogLevel.I.getVal(), this.getLocalClassName() + " onCreate");
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // AudioManager is first set here, so the volume branches of onKeyDown rely on onCreate
        // having already run.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    /**
     * 控制 Activity 內資料更換為當前預設語言
     * 同時更改語言
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        logger.info(TAG, " attachBaseContext");
        logger.writeLogFile(LogLevel.I.getVal(), " attachBaseContext");
        // The saved language is read from preferences built on the raw newBase, because this runs
        // before the activity has its own context; super then receives the localized wrapper, so
        // every resource lookup uses that language.
        PreferencesDao session = new PreferencesDao(newBase);
        super.attachBaseContext(ToolUtils.createLocalizedContext(newBase, session.getLanguage()));
    }

    /**
     * 控制按鍵狀態
     * 返回鍵：    點選會觸發 BackKeyListener
     * 音量 調大：  會直接調音量
     * 音量 調降：  會直接調音量
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super runs for every key first, and its result is what gets returned unless a branch
        // below overrides it.
        boolean isProcessKey = super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (backKeyListener != null) {
                    backKeyListener.onBackKey();
                    // With a listener installed the result is false whatever super returned;
                    // without one, super's result stands.
                    isProcessKey = false;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                // Volume keys are always consumed after adjusting STREAM_MUSIC with the volume UI
                // and feedback sound, so the music stream is the one that changes.
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // 調出音量dialog視窗
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
        }
        return isProcessKey;
    }

    /**
     * 控制若是更改狀態更換方向時執行
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // getResources is called only for its side effect of resetting the configuration to the
        // default font scale before super handles the new configuration; its return value is not
        // used.
        if (newConfig.fontScale != 1)//非默认值
            getResources();
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }

    }

    /**
     * 控制 若是 Activity 字型大小有更動
     * 將預設字型大小調整
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Example: a system font scale of 1.3 fails this check and the resources are updated with
        // a default Configuration whose fontScale is 1, so text sizes ignore the user's font
        // setting; at 1.0 nothing changes.
        if (res.getConfiguration().fontScale != 1.0F) //非默认值
        {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * 紀錄生命週期 onStart
     */
    @Override
    protected void onStart() {
        super.onStart();
        logger.info(TAG, "onStart");
        logger.writeLogFile(LogLevel.I.getVal(), this.getLocalClassName() + " onStart");

    }

    /**
     * 紀錄生命週期 onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
        logger.info(TAG, "onResume");
        logger.writeLogFile(LogLevel.I.getVal(), this.getLocalClassName() + " onResume");

    }

    /**
     * 紀錄生命週期 onPause
     */
    @Override
    protected void onPause() {
        super.onPause();
        logger.info(TAG, "onPause");
        logger.writeLogFile(LogLevel.I.getVal(), this.getLocalClassName() + " onPause");
    }

    /**
     * 紀錄生命週期 onStop
     */
    @Override
    protected void onStop() {
        super.onStop();
        logger.info(TAG, "onStop");
        logger.writeLogFile(LogLevel.I.getVal(), this.getLocalClassName() + " onStop");
    }

    /**
     * 紀錄生命週期 onDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.info(TAG, "onDestroy");
        logger.writeLogFile(LogLevel.I.getVal(), this.getLocalClassName() + " onDestroy");
    }

    /**
     * 事件 onBackKey
     */
    public interface BackKeyListener {
        void onBackKey();
    }

    /**
     * 設定事件 onBackKey
     */
    public void setBackKeyListener(BackKeyListener _backKeyListener) {
        this.backKeyListener = _backKeyListener;
    }
}
