/*
 * Hosts a single full-screen navigation screen: on creation it reads the default display and a
 * DeviceConfig, hides the action bar's home and title in favour of a custom view, and publishes a
 * ScreenScale built from both into the static ToolUtils.screenScale before adding a
 * NavergationFragment into R.id.NA_CL_Content_RL. The lifecycle callbacks after onCreate only log
 * through the inherited logger.
 */
package com.valbevel.module.activity.parking;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.valbevel.module.R;
import com.valbevel.module.fragment.parking.NavergationFragment;
import com.valbevel.services.ServiceBinder;
import com.valbevel.tools.DeviceConfig;
import com.valbevel.tools.ScreenScale;
import com.valbevel.tools.ToolUtils;

public class NavergationActivity extends ServiceBinder {

    public static String TAG = NavergationActivity.class.getSimpleName();

    private FragmentManager fragmentManager;

    private Context context;

    private Display display;
    private DeviceConfig deviceConfig;

    /**
     * Set once by initWindow from DeviceConfig; stays 0 until onCreate has run.
     */
    private int orientation = 0;

    public int getOrientation() {
        return orientation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before ScreenScale is built, because it fills display and deviceConfig.
        // Calling it later would pass nulls.
        initWindow();

        setContentView(R.layout.valbevel_activity_navergation);
        // ToolUtils.screenScale is a static field shared across activities, so each activity that
        // runs onCreate replaces the scale the previous one set.
        ToolUtils.screenScale = new ScreenScale(display, deviceConfig);
        // On recreation the fragment manager restores the earlier fragment itself, so adding it
        // only when there is no saved state avoids a second copy stacked in the container.
        if (savedInstanceState == null) {
            ToolUtils.addFragmentWithAnimation(fragmentManager.beginTransaction(), new NavergationFragment(),
                    NavergationFragment.TAG, R.id.NA_CL_Content_RL, 0, 0);
        }

        logger.debug(TAG, "onCreate");
    }

    /**
     * The orientation is read once here. getOrientation() keeps returning this value even if DeviceConfig
     * changes later.
     */
    private void initWindow() {
        context = this;

        WindowManager wm = getWindowManager();
        display = wm.getDefaultDisplay();

        deviceConfig = new DeviceConfig(context);
        orientation = deviceConfig.getOrientation();

        fragmentManager = getSupportFragmentManager();

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // setDisplayOptions replaces the whole option mask, so after this call only the
        // custom-view bit is set, whatever the two calls above did.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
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
    }
}
