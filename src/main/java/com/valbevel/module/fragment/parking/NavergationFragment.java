/*
 * Fragment that builds the navigation screen inside a NavergationActivity. onCreate creates a
 * ViewSetting and a NavigationController from the host's orientation and fragment manager.
 * onCreateView inflates the content and a custom action bar, lets ViewSetting size and label their
 * views, then hands the views to the controller and starts its data loading. The controller's
 * receiver is registered in onActivityCreated. In onDestroyView it is unregistered, the map is
 * paused and the controller is released. Each callback logs under TAG in addition to
 * BaseFragment's entries.
 */
package com.valbevel.module.fragment.parking;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.valbevel.androidsvg.SVGImageView;
import com.valbevel.module.R;
import com.valbevel.module.activity.parking.NavergationActivity;
import com.valbevel.module.fragment.BaseFragment;
import com.valbevel.tools.ui.HorizontalListView;
import com.valbevel.tools.ui.MyButton;

/**
 * 导航画面
 */

public class NavergationFragment extends BaseFragment {

    // --[TAG] ------------------------------
    public static String TAG = "NavergationFragment";

    // --[View.s] ------------------------------
    private View actionBarView;
    private View contentView;

    // --[Datas.s] ------------------------------
    private Context context;
    /**
     * Taken from the host activity's support fragment manager, not this fragment's child manager,
     * and passed to the controller.
     */
    private FragmentManager fragmentManager = null;

    // --[screen orientation] ------------------------------
    private int orientation = 0;

    // --[导航控制器] ------------------------------
    private NavigationController navigationController;

    // --[view的设置.s] ------------------------------
    private ViewSetting viewSetting;

    private LocationManager locationManager;

    // 当fragment被重新创建时，onCreate会在onCreateView之前调用
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so BaseFragment has set the logger's debug switch before this
        // class logs.
        super.onCreate(savedInstanceState);
        initHelpers();
        logger.info(TAG, "onCreate");

    }

    /**
     * 初始化帮助类
     * 一个可以实现对View进行控制的类
     * 一个可以实现对功能的帮助和绑定的类
     * */
    private void initHelpers() {
        // The host must be a NavergationActivity; any other activity makes the casts below throw
        // ClassCastException.
        context = getActivity();
        // the screen orientation
        orientation = ((NavergationActivity)context).getOrientation();
        // 片段管理者
        fragmentManager = ((NavergationActivity)context).getSupportFragmentManager();

        // 实例化导航功能
        viewSetting = new ViewSetting(context, orientation);
        // Both helpers receive the same orientation, read once at creation.
        navigationController = new NavigationController(context, orientation, fragmentManager);

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are dropped; the match-parent
        // params set next make it fill its container.
        contentView = inflater.inflate(R.layout.valbevel_fragment_navergation, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Inflated with the activity's inflater and installed as the support action bar's custom
        // view, replacing any custom view set before.
        actionBarView = ((NavergationActivity)context).getLayoutInflater().inflate(R.layout.valbevel_actionbar_navergation, null);
        ((NavergationActivity)context).getSupportActionBar().setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        // View设置
        bindActionBarViews();
        // Styling runs before setupViews, so the controller receives views that are already sized
        // and labelled when it starts loading data.
        setupViews();
        return contentView;
    }

    /**
     * 初始化View的显示和相关的设置
     * */
    private void bindActionBarViews() {
        // Each view is routed by its ID inside ViewSetting. The loading frame, ringing frame and
        // SVG view are not passed, so they keep their layout attributes.
        viewSetting.applyViewSetup(actionBarView.findViewById(R.id.AB_Title_TV));
        viewSetting.applyViewSetup(actionBarView.findViewById(R.id.AB_Back_Btn));
        viewSetting.applyViewSetup(actionBarView.findViewById(R.id.AB_SpaceEnter_TV));
        viewSetting.applyViewSetup(contentView.findViewById(R.id.NF_RL_LL_RL_Loading_IV));
        viewSetting.applyViewSetup(contentView.findViewById(R.id.NF_RL_LL_RL_Spaces_LV));
        viewSetting.applyViewSetup(contentView.findViewById(R.id.NF_RL_RL_LL_Ringing_TV));
        viewSetting.applyViewSetup(contentView.findViewById(R.id.NF_RL_RL_LL_Ringing_IV));
        viewSetting.applyViewSetup(contentView.findViewById(R.id.NF_RL_RL_LL_KnowFrame_RL));
        viewSetting.applyViewSetup(contentView.findViewById(R.id.NF_RL_RL_LL_RL_Know_TV));
    }

    /**
     * 将View绑定到导航控制器并开始加载数据
     * */
    private void setupViews() {
        // The back button and its listener come first, then the floor list with its loading frame,
        // the walk button, the hint layouts and the SVG view. startInitData is called only after
        // every view has been handed over.
        navigationController.setBackButton((MyButton) actionBarView.findViewById(R.id.AB_Back_Btn));
        navigationController.registerBackListener();
        navigationController.initFloorList((HorizontalListView) contentView.findViewById(R.id.NF_RL_LL_RL_Spaces_LV), (RelativeLayout) contentView.findViewById(R.id.NF_RL_LL_RL_LoadingFrame_RL));
        navigationController.initWalkButton((TextView) actionBarView.findViewById(R.id.AB_Title_TV), (TextView) actionBarView.findViewById(R.id.AB_SpaceEnter_TV));
        navigationController.bindHintLayout((RelativeLayout) contentView.findViewById(R.id.NF_RL_RingingFrame_RL), (RelativeLayout) contentView.findViewById(R.id.NF_RL_RL_LL_KnowFrame_RL));
        navigationController.bindSvgView((SVGImageView) contentView.findViewById(R.id.NF_RL_LL_RL_SVG_IV));
        navigationController.startInitData();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.info(TAG, "onActivityCreated");
        // Paired with the unregistration in onDestroyView.
        navigationController.registerNavReceiver();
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
        // Undoes onActivityCreated's registration before the map is paused and the controller
        // released.
        navigationController.unregisterNavReceiver();
        navigationController.pauseMap();
        navigationController.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.info(TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logger.info(TAG, "onDetach");
    }

}
