/*
 * Hosts an AssignedReserveController inside PopUpActivity: onCreate reads the spaceName and
 * isLockerDown arguments and builds the controller, which shows its dialog right away, before any
 * view exists. The fragment's own view is a plain full-screen layout; most lifecycle callbacks
 * only log, while onDestroyView closes the dialog and onDestroy clears the stored
 * assigned-reserve-open flag.
 */
package com.valbevel.module.fragment.popUp.assignedReserve;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.valbevel.module.R;
import com.valbevel.module.activity.popUp.PopUpActivity;
import com.valbevel.module.fragment.BaseFragment;
import com.valbevel.utils.database.PreferencesDao;

public class AssignedReserveFragment extends BaseFragment {
    public static String TAG = "AssignedReserveFragment";
    private Context context;
    private FragmentManager fragmentManager = null;
    private int orientation = 0;
    private String spaceName = "";
    private View rootView;
    private AssignedReserveController assignedReserve;
    private boolean isLockerDown = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the field defaults, an empty name and false, are kept.
        if (getArguments() != null) {
            Bundle mArgs = getArguments();
            spaceName = mArgs.getString("spaceName");
            isLockerDown = mArgs.getBoolean("isLockerDown");
        }
        initController();
        logger.info(TAG, "onCreate");
    }

    private void initController() {
        context = getActivity();
        // The hosting activity must be a PopUpActivity; the cast throws otherwise.
        orientation = ((PopUpActivity)context).getOrientation();
        fragmentManager = ((PopUpActivity)context).getSupportFragmentManager();
        assignedReserve = new AssignedReserveController(context, orientation, fragmentManager, spaceName, isLockerDown);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the layout attributes of the XML root are not applied;
        // full-size params are set by hand.
        rootView = inflater.inflate(R.layout.valbevel_fragment_assigned_reserve, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.info(TAG, "onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.info(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.info(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.info(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.info(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the popover together with the view so it does not stay on screen after the
        // fragment's view is gone.
        assignedReserve.dismissDialog();
        logger.info(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.info(TAG, "onDestroy");
        // Uses the activity captured in initController; the flag is reset on every teardown of the
        // fragment, whichever way the dialog was closed.
        PreferencesDao preferences = new PreferencesDao(context);
        preferences.setIsAssignedReserveOpen(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logger.info(TAG, "onDetach");
    }
}
