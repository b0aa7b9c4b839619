/*
 * Fragment that PopUpActivity hosts for the reserve warning. It creates a ReserveWarningDialog in
 * onCreate, which parses the saved reservation, speaks and shows the dialog, and it inflates a
 * full-size layout. On destroy it dismisses the dialog and clears the reserve-warning flag in
 * preferences. Unlike the release fragment, it sends no broadcast. The other lifecycle overrides
 * only log.
 */
package com.valbevel.module.fragment.popUp.reserveWarning;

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
 * 預約車位即將釋放的提醒彈窗
 */
public class ReserveWarningFragment extends BaseFragment {
    public static String TAG = "ReserveWarningFragment";
    private FragmentManager fragmentManager = null; //----fragment controls----
    private Context context;
    private int orientation = 0;

    private View rootView;
    private ReserveWarningDialog warningDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is built before the view, since it uses its own window and only needs the
        // hosting activity.
        createDialog();
        logger.debug(TAG, "onCreate");
    }

    private void createDialog() {
        // The fragment is attached here, so getActivity is not null; the host must be a
        // PopUpActivity or the casts throw.
        context = getActivity();
        orientation = ((PopUpActivity) context).getOrientation();
        fragmentManager = ((PopUpActivity) context).getSupportFragmentManager();
        warningDialog = new ReserveWarningDialog(context, orientation, fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the XML root's layout params are lost, hence the explicit
        // MATCH_PARENT params.
        rootView = inflater.inflate(R.layout.valbevel_fragment_reserve_warning, null);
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

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.debug(TAG, "onDestroy");
        // warningDialog was set in onCreate; dismissDialog is a no-op if a button already
        // dismissed it.
        warningDialog.dismissDialog();
        // The flag is cleared on every destroy, whether the user pressed a button or construction
        // failed and finished the activity.
        PreferencesDao mpd = new PreferencesDao(context);
        mpd.setIsReserveWarning(false);
        logger.write(LogLevel.I.getVal(), "ReserveWarning onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logger.debug(TAG, "onDetach");
    }
}
