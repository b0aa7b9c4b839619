/*
 * Fragment that PopUpActivity hosts for the reserve-release case. It builds a ReserveReleaseDialog
 * in onCreate, which shows the dialog in its own window, and it inflates a full-size layout for
 * itself. On destroy it dismisses the dialog, sends the release broadcast and clears the
 * reserve-release flag in preferences. Most other lifecycle overrides only write debug logs.
 */
package com.valbevel.module.fragment.popUp.reserveRelease;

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
 * 提前釋放停車維或鎖彈出來
 */
public class ReserveReleaseFragment extends BaseFragment {
    public static String TAG = "ReserveReleaseFragment";
    private FragmentManager fragmentManager = null; //----fragment controls----
    private Context context;
    private int orientation = 0;

    private View rootView;
    private ReserveReleaseDialog releaseDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is created before any view exists; it does not depend on rootView because
        // PopoverDialog shows in its own window.
        createDialog();
        logger.debug(TAG, "onCreate");
    }

    private void createDialog() {
        // getActivity is not null in onCreate, since the fragment is attached; the casts below
        // throw ClassCastException if the host is not a PopUpActivity.
        context = getActivity();
        orientation = ((PopUpActivity) context).getOrientation();
        fragmentManager = ((PopUpActivity) context).getSupportFragmentManager();
        releaseDialog = new ReserveReleaseDialog(context, orientation, fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent drops the layout params of the XML root, so MATCH_PARENT is
        // set again by hand on the next line.
        rootView = inflater.inflate(R.layout.valbevel_fragment_reserve_release, null);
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
        // This runs on every destroy, whichever button closed the pop-up and also after an error
        // finish, so the release broadcast is always sent once per fragment. releaseDialog is set
        // in onCreate, so it is not null here.
        releaseDialog.dismissDialog();
        releaseDialog.sendReleaseBroadcast();
        // context was stored in createDialog; a new PreferencesDao is opened just to clear the
        // flag.
        PreferencesDao mpd = new PreferencesDao(context);
        mpd.setIsReserveRelease(false);
        logger.write(LogLevel.I.getVal(), "ReserveRelease onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logger.debug(TAG, "onDetach");
    }
}
