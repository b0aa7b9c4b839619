/*
 * Hosts a LockerController in PopUpActivity. onCreate reads the direction argument and builds the
 * controller, which may show its dialog at once; the fragment view is a plain full-screen layout.
 * onDestroyView closes the dialog, and onDestroy clears the locker-open flag only when no
 * locker-down task was started, because a started task clears it in its own result handler.
 */
package com.valbevel.module.fragment.popUp.locker;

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
import com.valbevel.utils.enums.LogLevel;

public class LockerFragment extends BaseFragment {
    public static String TAG = "LockerFragment";
    private Context context;
    private FragmentManager fragmentManager = null;
    private int orientation = 0;
    private String direction = "";

    private View rootView;
    private LockerController lockerController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle mArgs = getArguments();
            direction = mArgs.getString("direction");
        }
        // getString returns null when the key is missing; it is replaced by an empty string so the
        // controller always receives a non-null direction.
        if (direction == null) {
            direction = "";
        }
        initController();
        logger.info(TAG, "onCreate");
    }

    private void initController() {
        context = getActivity();
        // Requires the hosting activity to be a PopUpActivity; the cast throws otherwise.
        orientation = ((PopUpActivity) context).getOrientation();
        fragmentManager = ((PopUpActivity) context).getSupportFragmentManager();
        lockerController = new LockerController(context, orientation, fragmentManager, direction);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no parent the layout attributes of the XML root are dropped, so match-parent params
        // are set explicitly.
        rootView = inflater.inflate(R.layout.valbevel_fragment_locker, null);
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
        logger.info(TAG, "onDestroyView");
        // Closes this controller's dialog with the view.
        lockerController.dismissDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.info(TAG, "onDestroy");
        // Without a task the flag is cleared here; with one, LockerDownTask.onResult clears it
        // when the response arrives.
        if (!lockerController.hasLockerDownTask()) {
            // Uses the activity captured in initController.
            PreferencesDao preferences = new PreferencesDao(context);
            preferences.setLockerOpen(false);
            logger.writeLogFile(LogLevel.I.getVal(), "setLockerOpen false");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logger.info(TAG, "onDetach");
    }
}
