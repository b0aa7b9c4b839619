/*
 * Hosts whichever parking popup is currently pending, deciding from boolean flags held in
 * PreferencesDao rather than from the intent. Both onCreate and onNewIntent end in
 * showFragmentForState, which picks the highest-priority raised flag, adds the matching fragment
 * into R.id.PPA_CL_Content_RL unless this activity already holds one, drops its references to the
 * other four fragments and lowers the flags ranked below it. When no flag is raised the activity
 * finishes. Window setup and the ScreenScale publication follow the same steps as the other popup
 * activities, and the remaining lifecycle callbacks only log.
 */
package com.valbevel.module.activity.popUp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import com.valbevel.module.R;
import com.valbevel.module.fragment.popUp.assignedReserve.AssignedReserveFragment;
import com.valbevel.module.fragment.popUp.locker.LockerFragment;
import com.valbevel.module.fragment.popUp.reserveRelease.ReserveReleaseFragment;
import com.valbevel.module.fragment.popUp.reserveWarning.ReserveWarningFragment;
import com.valbevel.module.fragment.popUp.spaceEnter.SpaceEnterFragment;
import com.valbevel.services.ServiceBinder;
import com.valbevel.tools.DeviceConfig;
import com.valbevel.tools.ScreenScale;
import com.valbevel.tools.ToolUtils;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.LogLevel;

public class PopUpActivity extends ServiceBinder {

    public static String TAG = PopUpActivity.class.getSimpleName();

    /**
     * Static, so it is shared by every instance: onCreate sets it and onDestroy clears it.
     */
    private static boolean active = false;


    private FragmentManager fragmentManager;

    private Context context;

    private Display display;
    private DeviceConfig deviceConfig;

    private int orientation = 0;

    public int getOrientation() {
        return orientation;
    }

    /**
     * Each field is non-null only while this activity has added that fragment and its flag is the
     * one in charge; it lets repeated calls to showFragmentForState skip adding a second copy of
     * the same fragment.
     */
    private AssignedReserveFragment assignedReserveFragment;
    private ReserveReleaseFragment reserveReleaseFragment;
    private LockerFragment lockerFragment;
    private ReserveWarningFragment reserveWarningFragment;
    private SpaceEnterFragment spaceEnterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;

        initWindow();

        setContentView(R.layout.valbevel_activity_pop_up);
        ToolUtils.screenScale = new ScreenScale(display, deviceConfig);

        showFragmentForState();

        logger.debug(TAG, "onCreate");
        logger.log(LogLevel.I.getVal(), "POP Activity onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before showFragmentForState so that a fragment created now receives
        // the extras of this intent rather than the one that first started the activity.
        setIntent(intent);
        logger.debug(TAG, "onNewIntent");
        logger.log(LogLevel.I.getVal(), "POP Activity onNewIntent");
        showFragmentForState();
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

    // Shows the pending popup with the highest priority and clears the lower-priority flags;
    // finishes when nothing is pending.
    private void showFragmentForState() {
        // Built fresh on every call from the context stored by initWindow, so initWindow must have
        // run first or context is still null.
        PreferencesDao preferencesDao = new PreferencesDao(context);
        // Priority order: assigned reserve, reserve release, locker, reserve warning, parked.
        // Flags are read with the getters and cleared with the setters.
        if (preferencesDao.getIsAssignedReserveOpen()) {
            // A fragment that is already held is not re-added, and it keeps the arguments from
            // when it was created even if a later intent carries different extras.
            if (assignedReserveFragment == null) {
                logger.log(LogLevel.I.getVal(), "assignedReserveFragment");
                assignedReserveFragment = new AssignedReserveFragment();
                // Only the assigned-reserve and locker fragments are given the intent extras as
                // arguments; the other three are created without arguments.
                assignedReserveFragment.setArguments(getIntent().getExtras());
                ToolUtils.addFragmentWithAnimation(fragmentManager.beginTransaction(),
                        assignedReserveFragment
                        , AssignedReserveFragment.TAG, R.id.PPA_CL_Content_RL, 0, 0);
            }
            // Only the references are dropped; nothing in this method removes an earlier fragment
            // from the container, and the next time one of these flags wins a new instance is
            // created and added.
            reserveReleaseFragment = null;
            lockerFragment = null;
            reserveWarningFragment = null;
            spaceEnterFragment = null;
            // Every lower-ranked flag is lowered here while the winning flag itself is left set,
            // so this branch wins again on the next call until something else clears it.
            if (preferencesDao.getIsReserveRelease()) {
                preferencesDao.setIsReserveRelease(false);
            }
            if (preferencesDao.getLockerOpen()) {
                logger.log(LogLevel.I.getVal(), "setLockerOpen false");
                preferencesDao.setLockerOpen(false);
            }
            if (preferencesDao.getIsReserveWarning()) {
                preferencesDao.setIsReserveWarning(false);
            }
            // Closing the parked popup this way also sets RestartWalkTime to true; the same pair
            // of writes appears in every branch ranked above the parked one.
            if (preferencesDao.getParkedOpen()) {
                preferencesDao.setParkedOpen(false);
                preferencesDao.setRestartWalkTime(true);
            }
        } else
        if (preferencesDao.getIsReserveRelease()) {
            if (reserveReleaseFragment == null) {
                logger.log(LogLevel.I.getVal(), "reserveReleaseFragment");
                reserveReleaseFragment = new ReserveReleaseFragment();
                ToolUtils.addFragmentWithAnimation(fragmentManager.beginTransaction(),
                        reserveReleaseFragment
                        , ReserveReleaseFragment.TAG, R.id.PPA_CL_Content_RL, 0, 0);
            }
            assignedReserveFragment = null;
            lockerFragment = null;
            reserveWarningFragment = null;
            spaceEnterFragment = null;
            // Assigned reserve needs no clearing here because this branch is reached only when it
            // is false.
            if (preferencesDao.getLockerOpen()) {
                logger.log(LogLevel.I.getVal(), "setLockerOpen false");
                preferencesDao.setLockerOpen(false);
            }
            if (preferencesDao.getIsReserveWarning()) {
                preferencesDao.setIsReserveWarning(false);
            }
            if (preferencesDao.getParkedOpen()) {
                preferencesDao.setParkedOpen(false);
                preferencesDao.setRestartWalkTime(true);
            }
        } else if (preferencesDao.getLockerOpen()) {
            if (lockerFragment == null) {
                logger.log(LogLevel.I.getVal(), "lockerFragment");
                lockerFragment = new LockerFragment();
                lockerFragment.setArguments(getIntent().getExtras());
                ToolUtils.addFragmentWithAnimation(fragmentManager.beginTransaction(), lockerFragment
                        , LockerFragment.TAG, R.id.PPA_CL_Content_RL, 0, 0);
            }
            assignedReserveFragment = null;
            reserveReleaseFragment = null;
            reserveWarningFragment = null;
            spaceEnterFragment = null;
            if (preferencesDao.getIsReserveWarning()) {
                preferencesDao.setIsReserveWarning(false);
            }
            if (preferencesDao.getParkedOpen()) {
                preferencesDao.setParkedOpen(false);
                preferencesDao.setRestartWalkTime(true);
            }
        } else if (preferencesDao.getIsReserveWarning()) {
            if (reserveWarningFragment == null) {
                logger.log(LogLevel.I.getVal(), "reserveWarningFragment");
                reserveWarningFragment = new ReserveWarningFragment();
                ToolUtils.addFragmentWithAnimation(fragmentManager.beginTransaction(), reserveWarningFragment
                        , ReserveWarningFragment.TAG, R.id.PPA_CL_Content_RL, 0, 0);
            }
            assignedReserveFragment = null;
            reserveReleaseFragment = null;
            lockerFragment = null;
            spaceEnterFragment = null;
            if (preferencesDao.getParkedOpen()) {
                preferencesDao.setParkedOpen(false);
                preferencesDao.setRestartWalkTime(true);
            }
        } else if (preferencesDao.getParkedOpen()) {
            if (spaceEnterFragment == null) {
                logger.log(LogLevel.I.getVal(), "spaceEnterFragment");
                spaceEnterFragment = new SpaceEnterFragment();
                ToolUtils.addFragmentWithAnimation(fragmentManager.beginTransaction(), spaceEnterFragment
                        , SpaceEnterFragment.TAG, R.id.PPA_CL_Content_RL, 0, 0);
            }
            assignedReserveFragment = null;
            reserveReleaseFragment = null;
            lockerFragment = null;
            reserveWarningFragment = null;
        } else {
            assignedReserveFragment = null;
            reserveReleaseFragment = null;
            lockerFragment = null;
            reserveWarningFragment = null;
            spaceEnterFragment = null;
            finish();
        }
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
        // Cleared only here, so it stays true while the activity is paused or stopped.
        active = false;
        logger.debug(TAG, "onDestroy");
        logger.log(LogLevel.I.getVal(), "POP Activity onDestroy");
    }
}
