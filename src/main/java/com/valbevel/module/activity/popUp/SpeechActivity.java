/*
 * Shows a two-button dialog whose four texts are resource strings localized to the language stored
 * in PreferencesDao. The positive button sends the user to install or update a text-to-speech
 * engine, the negative one opens the system text-to-speech settings, and both then finish this
 * activity. onCreate sets up the full-screen window and ScreenScale before building the dialog;
 * onNewIntent just builds it again. The other lifecycle callbacks only log.
 */
package com.valbevel.module.activity.popUp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import com.valbevel.module.R;
import com.valbevel.services.ServiceBinder;
import com.valbevel.tools.DeviceConfig;
import com.valbevel.tools.ScreenScale;
import com.valbevel.tools.ToolUtils;
import com.valbevel.tools.ui.dialog.MessageDialog;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.LogLevel;

public class SpeechActivity extends ServiceBinder {

    public static String TAG = SpeechActivity.class.getSimpleName();

    private FragmentManager fragmentManager;

    private Context context;

    private Display display;
    private DeviceConfig deviceConfig;
    MessageDialog dialog;

    private int orientation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initWindow();

        setContentView(R.layout.valbevel_activity_speech);
        ToolUtils.screenScale = new ScreenScale(display, deviceConfig);

        showTtsDialog();


        logger.debug(TAG, "onCreate");
        logger.log(LogLevel.I.getVal(), "SpeechActivity onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.debug(TAG, "onNewIntent");
        logger.log(LogLevel.I.getVal(), "SpeechActivity onNewIntent");
        // The intent is not read by showTtsDialog, so unlike the other popups there is no
        // setIntent call before rebuilding the dialog.
        showTtsDialog();
    }

    private void initWindow() {
        getSupportActionBar().hide();

        context = this;

        WindowManager wm = getWindowManager();
        display = wm.getDefaultDisplay();

        deviceConfig = new DeviceConfig(context);
        orientation = deviceConfig.getOrientation();

        fragmentManager = getSupportFragmentManager();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Uses the context set by initWindow, so it must run after initWindow. The language is fetched
     * from preferences once per text, four times in all.
     */
    private void showTtsDialog() {
        PreferencesDao preferencesDao = new PreferencesDao(context);
        // Passed in the same positional order MsgActivity uses for title, message and positive
        // button text, with the fourth string here as the negative button text.
        dialog =
                new MessageDialog(
                        this,
                        ToolUtils.getLocalizedString(context, preferencesDao.getLanguage(), R.string.valbevel_not_suppose_voice_langaue),
                        ToolUtils.getLocalizedString(context, preferencesDao.getLanguage(), R.string.valbevel_select_or_download_langaue_engine),
                        ToolUtils.getLocalizedString(context, preferencesDao.getLanguage(), R.string.valbevel_update_or_download),
                        ToolUtils.getLocalizedString(context, preferencesDao.getLanguage(), R.string.valbevel_change_langaue_engine)
                );
        dialog.setPositiveListener(new MessageDialog.OnPositiveListener() {
            @Override
            public void onPositiveClick() {
                // The engine screen is started before finish(), so the new activity opens while
                // this popup closes underneath it.
                openTtsMarket();
                finish();
            }
        });
        dialog.setNegativeListener(new MessageDialog.OnNegativeListener() {
            @Override
            public void onNegativeClick() {
                openTtsSettings();
                finish();
            }
        });
    }

    private void openTtsMarket() {
        try {
            Intent install = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts"));
            context.startActivity(install);
        } catch (ActivityNotFoundException anf) {
            // No market app available, fall back to the TTS data installer
            Intent install = new Intent();
            install.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            context.startActivity(install);
        }
    }

    private void openTtsSettings() {
        // Uses a settings action given as a raw string rather than a Settings constant, and adds
        // FLAG_ACTIVITY_NEW_TASK so the settings screen is launched in its own task.
        Intent speechSettings = new Intent();
        speechSettings.setAction("com.android.settings.TTS_SETTINGS");
        speechSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(speechSettings);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        logger.debug(TAG, "onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.debug(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger.debug(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.debug(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.debug(TAG, "onDestroy");
        logger.log(LogLevel.I.getVal(), "SpeechActivity onDestroy");
    }
}
