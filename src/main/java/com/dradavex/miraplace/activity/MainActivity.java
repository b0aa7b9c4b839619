/*
 * Hosts the app's five bottom tabs, each backed by a container fragment placed in
 * fragment_container, and routes start-up network work and notification intents into them.
 * onCreate finds the views, starts the shop-name, device-registration and member-profile requests,
 * registers two local broadcast receivers and then routes the launch intent; onNewIntent routes
 * later intents the same way. Tab switches, back-to-root jumps and delayed push or pop requests
 * all act on whichever container fragment is in fragment_container at that moment, so they rely on
 * setupTabs having run. A server alert returned by device registration is kept in
 * mAlertDialogResult and shown again on resume until a button without an http target clears it.
 */
package com.dradavex.miraplace.activity;

import com.dradavex.miraplace.Constants;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.MyLocalBroadcastManager;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseTabFragmentContainerFragment;
import com.dradavex.miraplace.base.FragmentContainerActivity;
import com.dradavex.miraplace.extensions.DLog;
import com.dradavex.miraplace.flurry.Flurry;
import com.dradavex.miraplace.fragment.home.HomeContainerFragment;
import com.dradavex.miraplace.fragment.member.MemberContainerFragment;
import com.dradavex.miraplace.fragment.member.smartparking.SmartParkingMainFragment;
import com.dradavex.miraplace.fragment.more.MoreContainerFragment;
import com.dradavex.miraplace.fragment.offers.OfferContainerFragment;
import com.dradavex.miraplace.fragment.offers.SpecialOfferDetailFragment;
import com.dradavex.miraplace.fragment.offers.SpecialOfferFragment;
import com.dradavex.miraplace.fragment.shopdirectory.ShopDirectoryContainerFragment;
import com.dradavex.miraplace.utils.Utility;

import java.util.ArrayList;

public class MainActivity extends FragmentContainerActivity {


    private FragmentTabHost mTabHost;
    /**
     * Localized tab labels indexed by tab position 0 to 4; getTabSpec and setTextLang read them by
     * that index, so the array order must match the addTab order in setupTabs.
     */
    String[] tabName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // android 13
        if ((Build.VERSION.SDK_INT >= 33))
        {
            // The grant is only requested while it is missing, so launches after the user has
            // granted it skip the prompt.
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.POST_NOTIFICATIONS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        flContentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        mTabHost = (FragmentTabHost) findViewById(R.id.tab_host);


        // These requests run in the background and store their results in ApiDataManager rather
        // than in this activity.
        getAllShopName();

        setupTabs();

        registerDevice();

        getMemberProfile();

        // Home is logged here because tab 0 is shown first, and logTabClick only runs when an icon
        // switches to a different tab.
        Flurry.logSectionEvent("Home");

        // Each registration is paired with unregisterReceiver in onDestroy; a token-update
        // broadcast re-fetches the member profile.
        MyLocalBroadcastManager.getInstance(getContext()).
                registerReceiver(crsTokenUpdateReceiver, new IntentFilter("broadcast_crs_token_update"));
        MyLocalBroadcastManager.getInstance(getContext()).
                registerReceiver(beingLoggedOutReceiver, new IntentFilter("broadcast_being_logged_out"));

        // The launch intent is routed last, after the tabs exist, because redirects select tabs
        // and push fragments into the current container.
        handleNewIntent(getIntent());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLocalBroadcastManager.getInstance(getContext()).unregisterReceiver(crsTokenUpdateReceiver);
        MyLocalBroadcastManager.getInstance(getContext()).unregisterReceiver(beingLoggedOutReceiver);

        // Each task that was started is cancelled so it stops along with the activity.
        if (mRegisterDeviceTask != null)
            mRegisterDeviceTask.cancel(true);
        if (mGetAllShopNamesTask != null)
            mGetAllShopNamesTask.cancel(true);
        if (mGetMemberProfileTask != null)
            mGetMemberProfileTask.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending push-token update re-registers the device, whose callback may bring a new
        // alert; otherwise an alert that no button has cleared is shown again, and showAlert
        // cancels any dialog already up.
        if (Preferences.getNeedUpdatePushToken(this)) {
            registerDevice();
        } else {
            if (mAlertDialogResult != null)
                showAlert(mAlertDialogResult);
        }
    }

    @Override
    protected void leftButtonClick() {
        onBackPressed();
    }

    @Override
    protected void rightButtonClick() {

    }

    @Override
    protected int leftButtonRes() {
        return 0;
    }

    @Override
    protected String toolbarTitle() {
        return null;
    }

    @Override
    protected boolean getToolbarHasLogo() {
        return true;
    }

    @Override
    protected int backgroundDrawable() {
        return 0;
    }

    @Override
    protected void createBaseFragment() {

    }

    @Override
    protected void setTextLang() {
        int strID;
        // Same language choice as setupTabs: "en" and "tc" pick their arrays, and any other value
        // falls back to the sc array.
        if ("en".equalsIgnoreCase(Language.getLanguage(this)))
            strID = R.array.home_tabs_en;
        else if ("tc".equalsIgnoreCase(Language.getLanguage(this)))
            strID = R.array.home_tabs_tc;
        else
            strID = R.array.home_tabs_sc;
        tabName = getResources().getStringArray(strID);
        if (mTabHost != null) {
            // Relabels the existing tab views in place, so tabName needs at least as many entries
            // as there are tabs.
            int tabCount = mTabHost.getTabWidget().getTabCount();
            for (int i = 0; i < tabCount; i++) {
                TextView tvTabName = mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.tv_tab);
                tvTabName.setText(tabName[i]);

            }
            // The static reset flag is raised on four container classes; MoreContainerFragment
            // gets no flag here.
            ShopDirectoryContainerFragment.reset = true;
            HomeContainerFragment.reset = true;
            MemberContainerFragment.reset = true;
            OfferContainerFragment.reset = true;
        }
    }

    @Override
    protected int getContentRes() {
        return R.layout.activity_main;
    }

    // The permission result is not acted upon
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });

    @Override
    public void onNewIntent(Intent intent) {
        Utility.Log("MainActivity", "onNewIntent");
        // Intents arriving while the activity already exists go through the same routing as the
        // launch intent.
        handleNewIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Builds the tabs in fixed order Home, Offers, Member, Shop Directory, More; positions 0 to 4
     * are what selectTab, logTabClick and the notification redirects use, e.g. selectTab(2) shows
     * MemberContainerFragment.
     */
    void setupTabs() {
        int strID;
        if ("en".equalsIgnoreCase(Language.getLanguage(this)))
            strID = R.array.home_tabs_en;
        else if ("tc".equalsIgnoreCase(Language.getLanguage(this)))
            strID = R.array.home_tabs_tc;
        else
            strID = R.array.home_tabs_sc;

        tabName = getResources().getStringArray(strID);
        mTabHost = (FragmentTabHost) findViewById(R.id.tab_host);
        // Binding the host to the support FragmentManager places each tab's fragment in
        // fragment_container under its tab tag, which onTabChanged later looks up with
        // findFragmentByTag.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.fragment_container);


        mTabHost.addTab(getTabSpec(0, HomeContainerFragment.TAG, R.drawable.landing_tab_home), HomeContainerFragment.class, null);
        mTabHost.addTab(getTabSpec(1, OfferContainerFragment.TAG, R.drawable.landing_tab_offers), OfferContainerFragment.class, null);
        mTabHost.addTab(getTabSpec(2, MemberContainerFragment.TAG, R.drawable.landing_tab_member), MemberContainerFragment.class, null);
        mTabHost.addTab(getTabSpec(3, ShopDirectoryContainerFragment.TAG, R.drawable.landing_tab_directory), ShopDirectoryContainerFragment.class, null);
        mTabHost.addTab(getTabSpec(4, MoreContainerFragment.TAG, R.drawable.landing_tab_more), MoreContainerFragment.class, null);

        mTabHost.getTabWidget().setDividerDrawable(null);

        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            // The tab view's own click handling is removed, so switching tabs goes through the
            // icon listener set below.
            mTabHost.getTabWidget().getChildAt(i).setOnClickListener(null);

            final int tabI = i;
            mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.iv_tab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the icon of the tab already shown unwinds it to its root; tapping
                    // another tab logs the section, then selects it.
                    if (mTabHost.getCurrentTab() == tabI) {
                        backToTopFragment();
                    } else {
                        logTabClick(tabI);
                        mTabHost.setCurrentTab(tabI);
                    }
                }
            });
        }

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                // The left button shows only when the newly shown container's child back stack
                // holds more than one entry: 1 entry hides it, 2 or more show it.
                if (getSupportFragmentManager().findFragmentByTag(s) != null &&
                        getSupportFragmentManager().findFragmentByTag(s).getChildFragmentManager()
                                .getBackStackEntryCount() > 1) {
                    ivLeftButton.setVisibility(View.VISIBLE);
                } else {
                    ivLeftButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Re-fetches the profile on every token-update broadcast; getMemberProfile cancels a request
     * still running first.
     */
    BroadcastReceiver crsTokenUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            getMemberProfile();

        }
    };

    // A logged-out member's screens close: the tab shown starts again from its root.
    BroadcastReceiver beingLoggedOutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            backToTopFragmentAfterAutoLogout();

        }
    };

    /**
     * Pops the current container's child back stack down to its root entry: with 4 entries the
     * loop queues 3 pops. popBackStack is asynchronous, so the entries leave when the manager runs
     * its pending transactions.
     */
    public void backToTopFragment() {

        int backStatckCount = getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < backStatckCount - 1; i++) {
            getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager().popBackStack();
        }
        ivLeftButton.setVisibility(View.INVISIBLE);
    }

    public void backToTopFragmentAfterAutoLogout() {

        // Pops every entry, root included, then has the container start its base fragment again;
        // the cast requires the shown fragment to be a BaseTabFragmentContainerFragment.
        getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ((BaseTabFragmentContainerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).startBaseFragment();
        ivLeftButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onLastBackPressed() {
        // Only when no back stack is left does back ask to quit; confirming clears the
        // indoor-navigation launch flag before finishing, and cancel keeps the app open.
        if (hasNoBackStackAnyMore()) {
            Utility.showAlert(this, null, Language.getString("quit_app_msg", this),
                    Language.getString("confirm", this), Language.getString("cancel", this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Preferences.setHasLaunchedIndoorNavigation(MiraApplication.getInstance(), false);
                            finish();
                        }
                    }, null, true);
        } else
            super.onLastBackPressed();
    }

    ConnectionManager.GetAllShopNamesTask mGetAllShopNamesTask;

    /**
     * Requests all shop names keyed by the device UDID; a null response starts the same request
     * again, and a list is stored in ApiDataManager.
     */
    void getAllShopName() {
        mGetAllShopNamesTask = new ConnectionManager.GetAllShopNamesTask(new ApiResultClass.GetAllShopNamesParam(Preferences.getUDID(this))) {
            @Override
            public void onPostExecute(ArrayList<ApiResultClass.ShopNamesObject> response) {
                if (response == null)
                    getAllShopName();
                else
                    ApiDataManager.setAllShopNames(response);
            }
        };
        mGetAllShopNamesTask.execute();
    }

    ConnectionManager.GetMemberProfileTask mGetMemberProfileTask;

    public void getMemberProfile() {
        // An earlier profile request is cancelled first, so only the latest response is applied.
        if (mGetMemberProfileTask != null)
            mGetMemberProfileTask.cancel(true);
        mGetMemberProfileTask = new ConnectionManager.GetMemberProfileTask(new ApiResultClass.MiraGetMemberProfileParams(getContext()), getContext()) {
            @Override
            public void onPostExecute(ApiResultClass.MiraMemberResult response) {
                super.onPostExecute(response);
                if (response != null && response.success) {
                    ApiDataManager.setMemberInfo(response);
                }
                // This check reads ApiDataManager rather than this response, so member data stored
                // by an earlier call still starts startValbeVelSDK even when this request failed.
                if (ApiDataManager.getMemberData() != null && ApiDataManager.getMemberData().memberID != null) {
                    MiraApplication.instance.startValbeVelSDK(MainActivity.this);
                }
            }
        };
        mGetMemberProfileTask.execute();
    }

    ConnectionManager.RegisterDeviceTask mRegisterDeviceTask;
    ApiResultClass.AlertDialogResult mAlertDialogResult;

    void registerDevice() {
        if (mRegisterDeviceTask != null)
            mRegisterDeviceTask.cancel(true);
        // Success means result == 1; only then is the info stored and any alert shown.
        // register_device_finish is broadcast on every completion, including null or failed
        // responses.
        mRegisterDeviceTask = new ConnectionManager.RegisterDeviceTask(new ApiResultClass.RegisterDeviceParams(this)) {
            @Override
            public void onPostExecute(ApiResultClass.RegisterDeviceResult response) {
                if (response != null) {
                    if (response.result == 1) {
                        ApiDataManager.setRegisterDeviceInfo(response);
                        if (response.alert != null) {
                            showAlert(response.alert);
                        }
                    }
                }
                MyLocalBroadcastManager.getInstance(MiraApplication.getInstance()).sendBroadcast(new Intent("register_device_finish"));
            }
        };
        mRegisterDeviceTask.execute();
        // The flag is cleared when the request is sent, not when it succeeds, so onResume will not
        // register again unless the flag is set anew.
        Preferences.setNeedUpdatePushToken(this, false);
    }

    /**
     * Holds at most one alert at a time; showAlert cancels the previous dialog before building
     * another.
     */
    AlertDialog mRegDeviceAlertDialog;

    /**
     * Up to two buttons become the negative (first) and positive (second) dialog buttons; three or
     * more become a list, with the content moved into the title. E.g. with 3 buttons the items are
     * label0, label1, label2 and tapping index 2 runs buttons[2].action. The first branch reads
     * buttons.get(0), so the list must hold at least one button.
     */
    public void showAlert(ApiResultClass.AlertDialogResult result) {
        if (mRegDeviceAlertDialog != null)
            mRegDeviceAlertDialog.cancel();
        if (result != null) {
            // Stored so onResume can show this alert again; the click handlers below read their
            // actions from this field, not from the argument.
            mAlertDialogResult = result;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (result.title != null && result.title.length() > 0)
                builder.setTitle(result.title);
            builder.setMessage(result.content);

            if (result.buttons.size() <= 2) {
                builder.setNegativeButton(result.buttons.get(0).label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        handleAlertDialogActions(mAlertDialogResult.buttons.get(0).action);
                        dialog.dismiss();
                    }
                });

                if (result.buttons.size() == 2) {
                    builder.setPositiveButton(result.buttons.get(1).label, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            handleAlertDialogActions(mAlertDialogResult.buttons.get(1).action);
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                builder.setTitle(result.content);
                builder.setMessage(null);
                String[] labels = new String[result.buttons.size()];
                for (int i = 0; i < result.buttons.size(); i++) {
                    labels[i] = result.buttons.get(i).label;
                }
                builder.setItems(labels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handleAlertDialogActions(mAlertDialogResult.buttons.get(which).action);
                        dialog.dismiss();
                    }
                });
            }

            // Back presses and outside taps do not close it; only a button, a list item or a later
            // showAlert call does.
            mRegDeviceAlertDialog = builder.setCancelable(false)
                    .create();
            mRegDeviceAlertDialog.show();
        }
    }

    /**
     * Only a target starting with "http" opens in a viewer, and it keeps mAlertDialogResult so the
     * alert returns on the next onResume; null, empty or any other target clears it.
     */
    void handleAlertDialogActions(String target) {
        if (target == null || target.isEmpty())
            mAlertDialogResult = null;
        else if (target.startsWith("http"))
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        else
            mAlertDialogResult = null;
    }

    private TabHost.TabSpec getTabSpec(int position, String tag, int res) {
        // position indexes tabName, so tabs can only be built after the label array is loaded.
        View view = createTabView(mTabHost.getContext(), tabName[position], res);
        return mTabHost.newTabSpec(tag).setIndicator(view);
    }

    private static View createTabView(Context context, String text, int res) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_bottom_tab_item, null);
        TextView tex = (TextView) view.findViewById(R.id.tv_tab);
        ImageView iv = (ImageView) view.findViewById(R.id.iv_tab);
        tex.setText(text);
        iv.setImageResource(res);
        view.setAlpha(0.95F);
        return view;
    }

    /**
     * Indexes follow setupTabs' order; any other index logs nothing.
     */
    public void logTabClick(int index) {
        switch (index) {
            case 0:
                Flurry.logSectionEvent("Home");
                break;
            case 1:
                Flurry.logSectionEvent("Hot Offers");
                break;
            case 2:
                Flurry.logSectionEvent("My Account");
                break;
            case 3:
                Flurry.logSectionEvent("Shop Directory");
                break;
            case 4:
                Flurry.logSectionEvent("More");
                break;
        }
    }

    public void selectTab(int index) {
        mTabHost.setCurrentTab(index);
    }

    /**
     * Runs 50 ms later on a Handler for the calling thread's looper, against whichever container
     * is shown then. Because pushFragment waits 100 ms, calling pop and then push keeps that order
     * even right after selectTab.
     */
    public void popAllFragments(int remaining) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((BaseTabFragmentContainerFragment) MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).popAllFragments(remaining);
            }
        }, 50);
    }

    public void pushFragment(final Fragment f, final boolean addToBackStack, final boolean needAnimation, final String backstate) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((BaseTabFragmentContainerFragment) MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).pushFragment(f, addToBackStack, needAnimation, backstate);
            }
        }, 100);
    }

    /**
     * A null or unrecognised key does nothing.
     */
    private void redirectFromNotification(String redirectKey, boolean isInnerParking, Notification notification) {
        if (redirectKey == null) {
            return;
        }
        switch (redirectKey) {
            case "gate_in":
                // Member tab, unwound to one entry, then the smart parking screen pushed without a
                // back-stack entry; the broadcast passes is_inner_parking on to listeners.
                selectTab(2);
                popAllFragments(1);
                pushFragment(new SmartParkingMainFragment(), false, true, null);
                Intent intent = new Intent();
                intent.setAction("clicked_gate_in_notification");
                intent.putExtra("is_inner_parking", isInnerParking);
                MyLocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
            case "extend_smart_park_expired":
                // Acts only when the intent carried a notification parcel.
                if (notification != null) {
                    selectTab(2);
                    popAllFragments(1);
                    // e-parking opens the reservation's extension (through its detail)
                    Preferences.setGoToExtendReservation(this, true);
                    pushFragment(new SmartParkingMainFragment(), false, true, null);
                }
                break;
        }
    }

    void handleNewIntent(Intent intent) {
        Utility.Log("MainActivity", "@HandleIntent");
        // A promotion_id extra opens that offer; independently, any redirect key is passed on
        // below, and is_inner_parking defaults to false when absent.
        if (intent.getExtras() != null && intent.getExtras().containsKey("promotion_id")) {
            Utility.Log("MainActivity", "@HandleIntent->Has promotinoID");
            startPromotionFromPushNotification(intent.getExtras().getString("promotion_id"));
        }

        Notification notification = intent.getParcelableExtra("notification_content");
        redirectFromNotification(intent.getStringExtra("notification_redirect_key"), intent.getBooleanExtra("is_inner_parking", false), notification);

    }

    void startPromotionFromPushNotification(String promoIDFromPush) {
        // Already on Offers: unwind it and push the detail at once. Otherwise switch to tab 1 and
        // store the id in the static SpecialOfferFragment.promoIDFromPush instead of pushing a
        // detail here.
        if (mTabHost.getCurrentTab() == 1) {
            backToTopFragment();
            // The type check guards the cast before pushing the detail.
            if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof OfferContainerFragment) {
                Bundle bundle = new Bundle();
                bundle.putString("id", promoIDFromPush);
                ((BaseTabFragmentContainerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).pushFragment(SpecialOfferDetailFragment.newInstance(bundle));
            }
        } else {
            mTabHost.setCurrentTab(1);
            SpecialOfferFragment.promoIDFromPush = promoIDFromPush;
            // Any exception from unwinding is caught and dropped, so the tab switch and stored id
            // stand.
            try {
                backToTopFragment();
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code REQUEST_PARKING_RESERVATION_GOOGLE_PAY is handed directly to the fragment in the container. All other codes
        // go to the superclass.
        if (requestCode == Constants.REQUEST_PARKING_RESERVATION_GOOGLE_PAY){
            DLog.i("here 508", "12313");
            getSupportFragmentManager().findFragmentById(R.id.fragment_container).onActivityResult(requestCode, resultCode, data);
        }else {
            super.onActivityResult(requestCode, resultCode, data);

        }
    }
}
