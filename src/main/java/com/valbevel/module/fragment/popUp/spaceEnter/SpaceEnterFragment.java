/*
 * Fragment that PopUpActivity hosts for the parking confirmation. It creates a SpaceEnterDialog in
 * onCreate, which shows the dialog and starts the timeout, and it inflates a full-size layout. It
 * dismisses the dialog in onDestroyView, and in onDestroy it may stop the timeout and set the
 * restart-walk flag, then clears the parked-open flag.
 */
package com.valbevel.module.fragment.popUp.spaceEnter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.valbevel.module.R;
import com.valbevel.module.activity.popUp.PopUpActivity;
import com.valbevel.module.fragment.BaseFragment;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.LogLevel;

/**
 * 進入車位時的停車確認彈窗
 */
public class SpaceEnterFragment extends BaseFragment {
    public static String TAG = "SpaceEnterFragment";
    private FragmentManager fragmentManager = null; //----fragment controls----
    private Context context;
    private int orientation = 0;

    private View rootView;
    private SpaceEnterDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Building the dialog here also starts the timeout timer in the SpaceEnterDialog
        // constructor.
        createDialog();
        logger.debug(TAG, "onCreate");

    }

    private void createDialog() {
        // The fragment is attached in onCreate, so getActivity is not null; a host that is not a
        // PopUpActivity makes the casts throw.
        context = getActivity();
        orientation = ((PopUpActivity) context).getOrientation();
        fragmentManager = ((PopUpActivity) context).getSupportFragmentManager();
        dialog = new SpaceEnterDialog(context, orientation, fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the root's XML layout params are dropped, so MATCH_PARENT is set on
        // the next line.
        rootView = inflater.inflate(R.layout.valbevel_fragment_speace_enter, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.debug(TAG, "onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.debug(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.debug(TAG, "onPause");

    }

    @Override
    public void onStop() {
        super.onStop();
        logger.debug(TAG, "onStop");
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.debug(TAG, "onDestroyView");
        // The dialog is dismissed here, earlier than in the other pop-up fragments, so the dismiss
        // inside restartWalkTime during onDestroy finds null and does nothing.
        dialog.dismissDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.debug(TAG, "onDestroy");

        // After the No path the scan flag is already false and the timer already cancelled, so the
        // block below is skipped.
        final PreferencesDao mpd = new PreferencesDao(context);
        // Only when getIsScanP is set: the timeout is stopped first so it no longer fires, then
        // restartWalkTime sets the restart flag.
        if (mpd.getIsScanP()){
            dialog.cancelTimer();
            dialog.restartWalkTime();
        }
        // Cleared on every destroy, whatever path closed the pop-up.
        mpd.setParkedOpen(false);
        logger.write(LogLevel.I.getVal(), "spaceEnter onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logger.debug(TAG, "onDetach");
    }
}
