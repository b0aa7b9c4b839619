/*
 * Shows a one-button message popup whose title, body and button text come from the launching
 * intent's extras, and closes itself when that button is pressed. onCreate sets up a full-screen
 * window without an action bar, publishes a fresh ScreenScale to the static ToolUtils.screenScale,
 * then builds the dialog; onNewIntent repeats the dialog step with the newer intent. The other
 * lifecycle callbacks only log.
 */
package com.valbevel.module.activity.popUp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import com.valbevel.module.R;
import com.valbevel.services.ServiceBinder;
import com.valbevel.tools.DeviceConfig;
import com.valbevel.tools.ScreenScale;
import com.valbevel.tools.ToolUtils;
import com.valbevel.tools.ui.dialog.MessageDialog;
import com.valbevel.utils.enums.LogLevel;

public class MsgActivity extends ServiceBinder {

    public static String TAG = MsgActivity.class.getSimpleName();

    private FragmentManager fragmentManager;

    private Context context;

    private Display display;
    private DeviceConfig deviceConfig;
    /**
     * Package-private; holds the most recent dialog built by showMessage.
     */
    MessageDialog dialog;

    private int orientation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initWindow();

        setContentView(R.layout.valbevel_activity_msg);
        ToolUtils.screenScale = new ScreenScale(display, deviceConfig);

        showMessage();

        logger.debug(TAG, "onCreate");
        // Logged twice: once through debug with TAG and once at the info level from LogLevel.I.
        logger.log(LogLevel.I.getVal(), "MsgActivity onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.debug(TAG, "onNewIntent");
        logger.log(LogLevel.I.getVal(), "MsgActivity onNewIntent");
        // Each new intent builds a fresh dialog from its own extras and overwrites the dialog field.
        setIntent(intent);
        showMessage();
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
     * Reads the extras from whatever getIntent() returns, which is why onNewIntent must call
     * setIntent first; with no extras at all the dialog gets an empty title and body and an "OK"
     * button.
     */
    private void showMessage() {
        Bundle bundle = getIntent().getExtras();
        String title = "";
        String message = "";
        String positive = "OK";

        if (bundle != null) {
            // Each key falls back to its own default when absent, e.g. extras holding only
            // content="Door open" give title "", message "Door open" and button "OK".
            title = bundle.getString("title", title);
            message = bundle.getString("content", message);
            positive = bundle.getString("btn_txt", positive);
        }

        // The fifth argument is an empty string and no negative listener is attached, so only the
        // positive button has behaviour set here.
        dialog =
                new MessageDialog(
                        this,
                        title,
                        message,
                        positive,
                        ""
                );
        dialog.setPositiveListener(new MessageDialog.OnPositiveListener() {
            @Override
            public void onPositiveClick() {
                finish();
            }
        });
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
        logger.log(LogLevel.I.getVal(), "MsgActivity onDestroy");
    }
}
