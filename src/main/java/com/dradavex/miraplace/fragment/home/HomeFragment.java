/*
 * Builds the home tab: an asynchronous landing-page request started in onActivityCreated fills a
 * looping promotion pager, shopping and dining highlight images, an auto-scrolling top-products
 * strip and a parking banner, and may then show a server-supplied alert dialog. Two
 * java.util.Timer fields drive the auto-scrolling. They run on background threads, post each tick
 * to the UI thread, start in onResume (or when content arrives while resumed) and stop in onPause
 * and onDestroyView. The parking banner follows the reservation held by MiraApplication and is
 * redrawn on a local "parking_reservation_updated" broadcast. Two CountingTimers tick the arrival
 * countdown and the parking duration, and are paused and resumed with the fragment.
 */
package com.dradavex.miraplace.fragment.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.MyLocalBroadcastManager;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.adapter.LandingPromotionPagerAdapter;
import com.dradavex.miraplace.adapter.Top10ProductImageRecyclerViewAdapter;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseTabFragment;
import com.dradavex.miraplace.flurry.Flurry;
import com.dradavex.miraplace.fragment.member.smartparking.SmartParkingMainFragment;
import com.dradavex.miraplace.fragment.more.TopProductDetailFragment;
import com.dradavex.miraplace.fragment.more.TopProductsScrollViewFragment;
import com.dradavex.miraplace.fragment.offers.SpecialOfferDetailFragment;
import com.dradavex.miraplace.libraries.CountingTimer;
import com.dradavex.miraplace.model.ParkingReservation;
import com.dradavex.miraplace.viewpager.IconIndicator;

import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class HomeFragment extends BaseTabFragment {
    public static final String TAG = "HomeFragment";

    Top10ProductImageRecyclerViewAdapter mTop10ProductImageRecyclerViewAdapter;

    ApiResultClass.AlertDialogResult mAlertDialogResult;
    ApiResultClass.LandingPageResult mLandingPageResult;

    ConnectionManager.GetLandingPageItemTask mGetLandingPageItemTask;

    //Content views:
    ProgressBar pb;
    ScrollView svHome;

    //Top promotions:
    ViewPager mViewPager;
    IconIndicator mIconIndicator;
    LandingPromotionPagerAdapter mAdapter;
    TextView tvPromotionTitle;
    /**
     * Pager height is this fraction of the screen width. For example, a 1080 px wide screen gives
     * 1080 × 0.612 = 660.96, cast down to 660 px.
     */
    final float VIEWPAGER_HEIGHT_RATIO = 0.612f;
    Timer viewPagerTimer;

    //Top products:
    RecyclerView mRecyclerView;
    /**
     * Last scroll state reported by the top-products RecyclerView. 0 is idle, and the auto-scroll
     * timer only nudges the strip while idle, so it doesn't fight a user's drag or fling.
     */
    int topProductScrollState = 0;
    TextView tvLabelTopProducts;
    Timer topProductTimer;

    //Shopping/Dining:
    LinearLayout llMiddle;
    TextView tvShopping, tvDining;
    ImageView ivShopping, ivDining;

    private LinearLayout llParkingOutLot,llParkingInLot;
    private ImageView ivParking;
    private TextView tvParkingLabel, tvParkingArriveInLabel, tvParkingArriveIn, tvParkingDurationLabel, tvParkingDuration;
    /**
     * Counts down to the reserved arrival time, while countUpTimer counts the time spent in the
     * lot. Every parking redraw stops both, and at most one of them is set up and started again.
     */
    private CountingTimer countDownTimer = new CountingTimer();
    private CountingTimer countUpTimer = new CountingTimer(false, 1000);

    /**
     * Holds the one server alert dialog this fragment shows. Any earlier instance is cancelled
     * before a new one is built.
     */
    AlertDialog mUpdateAppAlertDialog;

    /**
     * Reads the current reservation from MiraApplication rather than from the intent, so any
     * "parking_reservation_updated" broadcast simply redraws the banner from the shared record.
     */
    private BroadcastReceiver parkingReservationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateParkingSectionLayout(MiraApplication.getParkingReservation());
        }
    };

    private BroadcastReceiver registerDeviceFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void connectViews(View v) {
        svHome = (ScrollView) v.findViewById(R.id.scrollview_home);
        pb = (ProgressBar) v.findViewById(R.id.pb);
        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mIconIndicator = (IconIndicator) v.findViewById(R.id.icon_indicator);
        llMiddle = (LinearLayout) v.findViewById(R.id.ll_landing_shopping_dining_parking);
        tvPromotionTitle = (TextView) v.findViewById(R.id.tv_landing_promotion_title);
        tvShopping = (TextView) v.findViewById(R.id.tv_landing_shopping);
        tvDining = (TextView) v.findViewById(R.id.tv_landing_dining);
        ivShopping = (ImageView) v.findViewById(R.id.iv_landing_shopping);
        ivDining = (ImageView) v.findViewById(R.id.iv_landing_dining);

        // The height is set on the layout params before the first layout pass, so the pager is
        // measured at the width-derived height.
        mViewPager.getLayoutParams().height = (int) ((float) Configure.SCREEN_WIDTH * VIEWPAGER_HEIGHT_RATIO);

        tvLabelTopProducts = (TextView) v.findViewById(R.id.tv_label_home_top_products);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);

        llParkingOutLot = (LinearLayout) v.findViewById(R.id.ll_home_smart_parking_out_lot);
        llParkingInLot = (LinearLayout) v.findViewById(R.id.ll_home_smart_parking_in_lot);
        ivParking = (ImageView) v.findViewById(R.id.iv_home_smart_parking_bg);
        tvParkingLabel = (TextView) v.findViewById(R.id.tv_home_smart_parking_label);
        tvParkingArriveInLabel = (TextView) v.findViewById(R.id.tv_home_smart_parking_arrive_in_label);
        tvParkingArriveIn = (TextView) v.findViewById(R.id.tv_home_smart_parking_arrive_in);
        tvParkingDurationLabel = (TextView) v.findViewById(R.id.tv_home_smart_parking_duration_label);
        tvParkingDuration = (TextView) v.findViewById(R.id.tv_home_smart_parking_duration);

    }

    @Override
    protected void setTextLang() {
        tvShopping.setText(Language.getString("landing_shop_together", getContext()));
        tvDining.setText(Language.getString("landing_dine_together", getContext()));
        tvPromotionTitle.setText(Language.getString("landing_meet_together", getContext()));
        tvLabelTopProducts.setText(Language.getString("shop_detail_top_10_products", getContext()));
        tvParkingArriveInLabel.setText(Language.getString("smart_parking_arrive_in", getContext()));
        tvParkingDurationLabel.setText(Language.getString("smart_parking_parking_duration_label", getContext()));
    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_home", getContext());
    }

    @Override
    protected int leftButtonRes() {
        return 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request starts here, after the views are connected, because its completion callback
        // fills those views and the task is handed the progress bar.
        getLandingItems();
    }

    @Override
    protected void duringCreateView(View v, Bundle savedInstanceState) {
        super.duringCreateView(v, savedInstanceState);
        // Draws the banner from the cached reservation straight away. The label and the
        // no-reservation image need mLandingPageResult, so setupContent calls this again once the
        // landing data arrives.
        updateParkingSectionLayout(MiraApplication.getParkingReservation());
        MyLocalBroadcastManager.getInstance(getContext()).registerReceiver(
                parkingReservationUpdateReceiver,
                new IntentFilter("parking_reservation_updated"));

        MyLocalBroadcastManager.getInstance(getContext()).registerReceiver(
                registerDeviceFinishReceiver,
                new IntentFilter("register_device_finish"));
    }

    /**
     * Shows the alert at most once. The shared flag is set before the dialog is built, so later
     * calls from setupContent skip it. One or two buttons become the dialog's negative (index 0)
     * and positive (index 1) buttons. Three or more become a tappable list, for example three
     * labels shown as three rows.
     */
    public void showNewAlert(){
        if (ApiDataManager.getRegisterDeviceResult() != null
                && ApiDataManager.getRegisterDeviceResult().newAlert != null
                && !ApiDataManager.getShowdUpdateAlertBox()) {

            ApiDataManager.setShowdUpdateAlertBox(true);

            ApiResultClass.AlertDialogResult alertDialogResult = ApiDataManager.getRegisterDeviceResult().newAlert;

            if (mUpdateAppAlertDialog != null)
                mUpdateAppAlertDialog.cancel();

            if (alertDialogResult != null) {
                mAlertDialogResult = alertDialogResult;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                if (alertDialogResult.title != null && alertDialogResult.title.length() > 0) {
                    builder.setTitle(alertDialogResult.title);
                }

                // The content is parsed as HTML, and its links are made tappable after show().
                builder.setMessage(Html.fromHtml(alertDialogResult.content));

                if (alertDialogResult.buttons.size() <= 2) {
                    builder.setNegativeButton(alertDialogResult.buttons.get(0).label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the button through the mAlertDialogResult field set above, not
                            // the local variable. The click runs the button's action and then
                            // closes the dialog.
                            handleAlertDialogActions(mAlertDialogResult.buttons.get(0).action);
                            dialog.dismiss();
                        }
                    });

                    if (alertDialogResult.buttons.size() == 2) {
                        builder.setPositiveButton(alertDialogResult.buttons.get(1).label, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleAlertDialogActions(mAlertDialogResult.buttons.get(1).action);
                                dialog.dismiss();
                            }
                        });
                    }
                } else {
                    // An AlertDialog with both a message and items shows the message instead of
                    // the list. So the content moves to the title and the message is cleared,
                    // letting the button list appear.
                    builder.setTitle(alertDialogResult.content);
                    builder.setMessage(null);
                    String[] btns = new String[alertDialogResult.buttons.size()];
                    for (int i = 0; i < alertDialogResult.buttons.size(); i++) {
                        btns[i] = alertDialogResult.buttons.get(i).label;
                    }
                    builder.setItems(btns, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handleAlertDialogActions(mAlertDialogResult.buttons.get(which).action);
                            dialog.dismiss();
                        }
                    });
                }

                // Not cancelable: back and outside taps don't close it, so the user must pick one
                // of the buttons.
                mUpdateAppAlertDialog = builder.setCancelable(false).create();
                mUpdateAppAlertDialog.show();
                // The message view only exists once the dialog is shown, so it is looked up after
                // show(). It is null in list mode, where the message was cleared.
                TextView tvAlertMessage = (TextView) mUpdateAppAlertDialog.findViewById(android.R.id.message);
                if (tvAlertMessage != null)
                    tvAlertMessage.setMovementMethod(LinkMovementMethod.getInstance());

            }
        }
    }

    void handleAlertDialogActions(String alertDialogActions) {
        if (alertDialogActions == null || alertDialogActions.isEmpty()) {
            mAlertDialogResult = null;
        } else if (alertDialogActions.startsWith("http")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(alertDialogActions)));
        }else
            mAlertDialogResult = null;
    }

    @Override
    public void onDestroyView() {
        // Timers stop first so no new ticks get posted. mViewPager is then nulled so that a pager
        // tick already queued on the UI thread skips its null-checked page change.
        countUpTimer.stop();
        countDownTimer.stop();
        stopTimer();
        stopViewPagerTimer();
        if (mGetLandingPageItemTask != null) mGetLandingPageItemTask.cancel(true);
        // Pairs with toggleToolbarLogo(true) in onResume, so the logo shows only while this tab is
        // in front.
        toggleToolbarLogo(false);
        mViewPager = null;
        // Clearing the adapter makes setupTopPromotion build a fresh adapter and listeners for the
        // next view of this fragment.
        mAdapter = null;
        // Unregisters the receivers registered in duringCreateView, so broadcasts no longer reach
        // this destroyed view.
        MyLocalBroadcastManager.getInstance(getContext()).unregisterReceiver(parkingReservationUpdateReceiver);
        MyLocalBroadcastManager.getInstance(getContext()).unregisterReceiver(registerDeviceFinishReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        toggleToolbarLogo(true);
        // Both start calls do nothing when their timer is already running. They also run when no
        // content has arrived yet, because each tick checks for its views before acting.
        startTimer();
        startViewPagerTimer();

        MiraApplication.instance.refreshParkingReservationRecord();

        // Resuming the counting timers continues the countdown or count-up set up in the last
        // parking redraw, instead of building it again.
        countDownTimer.resumeCallback();
        countUpTimer.resumeCallback();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The Timers are cancelled, not paused, and onResume creates new ones. The counting timers
        // are only paused, so they keep their setup for resumeCallback.
        stopTimer();
        stopViewPagerTimer();

        countDownTimer.pauseCallback();
        countUpTimer.pauseCallback();
    }

    /**
     * Cancels any request still in flight before starting another, so an older response cannot
     * overwrite mLandingPageResult afterwards. The request carries the device UDID and the current
     * language.
     */
    void getLandingItems(){
        if (mGetLandingPageItemTask != null) mGetLandingPageItemTask.cancel(true);

        ApiResultClass.LandingPageParams myParams = new ApiResultClass.LandingPageParams(Preferences.getUDID(getContext()), Language.getLanguage(getContext()));

        mGetLandingPageItemTask = new ConnectionManager.GetLandingPageItemTask(myParams){

            @Override
            public void onPostExecute(ApiResultClass.LandingPageResult result) {
                super.onPostExecute(result);
                // Stored before setupContent because every setup method reads the field. A null
                // result reaches them too, and each one checks for it.
                mLandingPageResult = result;
                setupContent();
            }
        };
        mGetLandingPageItemTask.setProgressBar(pb);
        mGetLandingPageItemTask.execute();


    }

    /**
     * Fills the screen in order and leaves the alert for last, so it appears over a populated
     * screen. showNewAlert itself also skips an alert that was already shown.
     */
    void setupContent(){
        setupTopPromotion();
        setupMiddleContent();
        setupTop10Product();
        updateParkingSectionLayout(MiraApplication.getParkingReservation());
        if (ApiDataManager.getRegisterDeviceResult() != null
                && ApiDataManager.getRegisterDeviceResult().newAlert != null)
            showNewAlert();
    }

    void setupTopPromotion(){
        // Runs only with a non-empty promotion list. Otherwise the pager keeps whatever it showed
        // before.
        if (mLandingPageResult != null && mLandingPageResult.promotions != null && mLandingPageResult.promotions.size() != 0) {
            // Listeners are attached only when the adapter is first created. Later results reuse
            // the adapter and just swap its list.
            if (mAdapter == null) {
                mAdapter = new LandingPromotionPagerAdapter(getContext());
                mIconIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // State 0 is idle. When the pager comes to rest, a new one-shot 3 s timer
                        // is armed; while it is dragging or settling the timer is cancelled. The
                        // smooth auto-advance itself ends in idle, which chains a new advance
                        // about every 3 s.
                        if(state==0){
                            startViewPagerTimer();
                        }else stopViewPagerTimer();

                    }
                });
                mAdapter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reduces the pager's large virtual position to a list index with
                        // getIconCount(). For example, with 4 items, position 1073741821 % 4 = 1
                        // gives the second promotion.
                        String id = mLandingPageResult.promotions.get(mViewPager.getCurrentItem() % mAdapter.getIconCount()).id;
                        Bundle b = new Bundle();
                        b.putString("id", id);

                        pushFragment(SpecialOfferDetailFragment.newInstance(b));
                    }
                });

            }
            mAdapter.setValueList(mLandingPageResult.promotions);
            mViewPager.setAdapter(mAdapter);
            mIconIndicator.setViewPager(mViewPager);
            mAdapter.notifyDataSetChanged();

            int startPosition = 0;

            if (mLandingPageResult.promotions.size() > 0) {
                // Starts near the middle of the int range, at a multiple of the list size, so the
                // user can swipe a long way in either direction and lands on the first promotion.
                // For 4 promotions: 1073741823 − (1073741823 % 4 = 3) = 1073741820, and 1073741820
                // % 4 = 0.
                startPosition = Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % mLandingPageResult.promotions.size();
            }
            // false jumps straight to the start position without animating through pages.
            mViewPager.setCurrentItem(startPosition, false);
            // A paused screen starts it in onResume.
            if (isResumed()) {
                startViewPagerTimer();
            }
        }
    }

    void setupTop10Product(){
        if (mLandingPageResult == null) return;
        if(mLandingPageResult.topProducts!=null){
            // Tapping the section label opens the full top-products list.
            tvLabelTopProducts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushFragment(TopProductsScrollViewFragment.newInstance(null));
                }
            });

            // The adapter is built once with the first list of products. Later results replace its
            // data through setData.
            if (mTop10ProductImageRecyclerViewAdapter == null) {
                mTop10ProductImageRecyclerViewAdapter = new Top10ProductImageRecyclerViewAdapter(getContext(), mLandingPageResult.topProducts, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null) {
                            String productId = (String) v.getTag();
                            Bundle b = new Bundle();
                            b.putString("id", productId);
                            pushFragment(TopProductDetailFragment.newInstance(b));
                        }

                    }
                });
            } else {
                mTop10ProductImageRecyclerViewAdapter.setData(mLandingPageResult.topProducts);
            }
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setAdapter(mTop10ProductImageRecyclerViewAdapter);
            mTop10ProductImageRecyclerViewAdapter.notifyDataSetChanged();
            // Only records the scroll state, for the auto-scroll timer's idle check.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    topProductScrollState = newState;
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
            // Asks the parent ScrollView not to intercept touch events, so horizontal drags on the
            // strip stay with the RecyclerView.
            mRecyclerView.getParent().requestDisallowInterceptTouchEvent(true);
            int startPosition = 0;
            if (mLandingPageResult.topProducts.size() != 0) {
                // Same middle-of-range start as the pager. For 10 products: 1073741823 − 3 =
                // 1073741820. An empty list scrolls to Integer.MAX_VALUE / 2 instead.
                startPosition = Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % mLandingPageResult.topProducts.size();

                mRecyclerView.getLayoutManager().scrollToPosition(startPosition);
            }
            else mRecyclerView.getLayoutManager().scrollToPosition(Integer.MAX_VALUE /2 );
            // A paused screen starts it in onResume.
            if (isResumed()) {
                startTimer();
            }
        }
    }




    /**
     * Runs every 15 ms, starting at once, and moves the strip 1 px per tick, about 66 px per
     * second. Each tick runs on the Timer thread, so the scroll is posted to the UI thread. It
     * only happens while the strip is idle and both the view and the adapter exist.
     */
    public void startTimer(){
        // The null check makes start idempotent. onResume and, while resumed, setupTop10Product can
        // both call it without stacking a second timer.
        if(topProductTimer==null){
            topProductTimer = new Timer();
            topProductTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (topProductScrollState == 0 && mRecyclerView!=null && mTop10ProductImageRecyclerViewAdapter != null) {
                                mRecyclerView.scrollBy(1, 0);
                            }
                        }
                    });
                }
            },0,15);
        }
    }

    public void stopTimer(){
        if(topProductTimer!=null){
            topProductTimer.cancel();
            topProductTimer = null;
        }
    }

    /**
     * A one-shot timer that fires once after 3000 ms and advances the pager by one page with
     * animation.
     */
    public void startViewPagerTimer(){
        // Idempotent for the same reason. onResume, setupTopPromotion (while resumed) and the
        // page-idle callback all call this.
        if(viewPagerTimer == null){
            viewPagerTimer = new Timer();
            viewPagerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mViewPager != null)
                                mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1,true);
                            // The timer clears itself after its single advance. Without this the
                            // field would stay non-null, and every later start call would be
                            // ignored.
                            stopViewPagerTimer();
                        }
                    });
                }
            },3000);
        }
    }

    public void stopViewPagerTimer(){
        if(viewPagerTimer != null){
            viewPagerTimer.cancel();
            viewPagerTimer = null;
        }
    }



    void setupMiddleContent(){
        // Height is 0.48 of the screen width, for example 518 px on a 1080 px screen. It is set
        // before the null check, so the section is sized even without data.
        llMiddle.getLayoutParams().height = (int) ((float) Configure.SCREEN_WIDTH * 0.48);

        if(mLandingPageResult == null) return;

        // Images are loaded only for non-empty URLs. Otherwise the view keeps whatever image it
        // already has.
        if (mLandingPageResult.shoppingHighlights != null && mLandingPageResult.shoppingHighlights.imageURL != null && mLandingPageResult.shoppingHighlights.imageURL.length() > 0) {
            Glide.with(getContext())
                    .load(mLandingPageResult.shoppingHighlights.imageURL)
                    .into(ivShopping);
        }
        if (mLandingPageResult.diningHighlights != null && mLandingPageResult.diningHighlights.imageURL != null && mLandingPageResult.diningHighlights.imageURL.length() > 0) {

            Glide.with(getContext())
                    .load(mLandingPageResult.diningHighlights.imageURL)
                    .into(ivDining);

        }


        // Both click handlers read mLandingPageResult when tapped, so they follow the latest
        // result. Each opens the offer detail only if its id is non-empty.
        ivShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLandingPageResult.shoppingHighlights != null && mLandingPageResult.shoppingHighlights.id != null && mLandingPageResult.shoppingHighlights.id.length() > 0) {

                    String id = mLandingPageResult.shoppingHighlights.id;
                    Bundle b = new Bundle();
                    b.putString("id", id);

                    pushFragment(SpecialOfferDetailFragment.newInstance(b));
                }
            }
        });
        ivDining.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLandingPageResult.diningHighlights != null && mLandingPageResult.diningHighlights.id != null && mLandingPageResult.diningHighlights.id.length() > 0) {
                    String id = mLandingPageResult.diningHighlights.id;
                    Bundle b = new Bundle();
                    b.putString("id", id);

                    pushFragment(SpecialOfferDetailFragment.newInstance(b));
                }
            }
        });

    }

    /**
     * Picks one of three banner states. With no reservation, it shows the landing image and hides
     * both info rows. With a reservation not yet at the gate, it shows a countdown to arrival.
     * Inside the gate, it shows the parking duration counting up. The work is posted to the UI
     * thread, and the method returns when the fragment has no activity.
     */
    private void updateParkingSectionLayout(final ParkingReservation parkingReservation){
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stops both counting timers before choosing a state, so only the chosen state's
                // timer runs and no earlier callback keeps writing text.
                countDownTimer.stop();
                countUpTimer.stop();

                if (mLandingPageResult != null) tvParkingLabel.setText(mLandingPageResult.parkingName);

                // The image is fetched with submit() rather than loaded into the view, so the
                // listener decides whether to apply it.
                if(parkingReservation.isEmpty()){
                    //not reserved
                    if (mLandingPageResult != null)
                        Glide.with(HomeFragment.this)
                                .load(mLandingPageResult.parkingImageURL)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // Returning false leaves failure handling to Glide, and
                                        // the banner keeps its current image.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(final Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        // Only show the banner if there is still no reservation once loading ends
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (MiraApplication.getParkingReservation().isEmpty()) {
                                                    ivParking.setImageDrawable(resource);
                                                }
                                            }
                                        });
                                        // Returning true tells Glide the resource has been handled
                                        // here, because it is applied by hand only after the
                                        // re-check above.
                                        return true;
                                    }
                                })
                                .submit();

                    llParkingOutLot.setVisibility(View.GONE);
                    llParkingInLot.setVisibility(View.GONE);

                    ivParking.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // All three banner states open SmartParkingMainFragment in the same
                            // way. Only the analytics label differs.
                            Flurry.logClickEvent("e-PARKING homepage banner", "No reservation");
                            selectTab(2);
                            ((MainActivity)getActivity()).popAllFragments(1);
                            ((MainActivity)getActivity()).pushFragment(new SmartParkingMainFragment(), false, true, null);
                        }
                    });
                }else if(!parkingReservation.isInGate()){
                    //reservation count down
                    ivParking.setImageResource(R.drawable.home_smart_parking_out_gate);

                    llParkingOutLot.setVisibility(View.VISIBLE);
                    llParkingInLot.setVisibility(View.GONE);

                    // The text is set straight away so the row isn't blank until the first
                    // one-second tick.
                    tvParkingArriveIn.setText(getDurationFromLong(parkingReservation.getRemainingTimeBeforeArrival(), true, true));
                    // Each 1000 ms tick passes the remaining milliseconds, which are formatted the
                    // same way as the initial text.
                    countDownTimer.setup(parkingReservation.getRemainingTimeBeforeArrival(), 1000L, new Function1<Long, Unit>() {
                        @Override
                        public Unit invoke(Long remainingMilis) {
                            tvParkingArriveIn.setText(getDurationFromLong(remainingMilis, true, true));
                            return Unit.INSTANCE;
                        }
                    });
                    // At zero, asks MiraApplication to refresh the reservation record and shows
                    // the expiry message.
                    countDownTimer.setOnTimesUp(new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            MiraApplication.instance.refreshParkingReservationRecord();
                            showParkingReservationExpiredDialog();
                            return Unit.INSTANCE;
                        }
                    });
                    countDownTimer.start();

                    ivParking.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Flurry.logClickEvent("e-PARKING homepage banner", "Reservation countdown");
                            selectTab(2);
                            ((MainActivity)getActivity()).popAllFragments(1);
                            ((MainActivity)getActivity()).pushFragment(new SmartParkingMainFragment(), false, true, null);
                        }
                    });
                }else{
                    //reservation count up
                    ivParking.setImageResource(R.drawable.home_smart_parking_in_gate);
                    llParkingOutLot.setVisibility(View.GONE);
                    llParkingInLot.setVisibility(View.VISIBLE);

                    // With no duration, the count-up is not started and the duration text keeps
                    // its earlier value.
                    if(parkingReservation.getParkingDuration() != null){
                        tvParkingDuration.setText(getDurationFromLong(parkingReservation.getParkingDuration(), true, true));
                        countUpTimer.setup(parkingReservation.getParkingDuration(), 1000L, new Function1<Long, Unit>() {
                            @Override
                            public Unit invoke(Long parkingDurationMilis) {
                                tvParkingDuration.setText(getDurationFromLong(parkingDurationMilis, true, true));
                                return Unit.INSTANCE;
                            }
                        });
                        countUpTimer.start();
                    }

                    ivParking.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Flurry.logClickEvent("e-PARKING homepage banner", "Parking duration");
                            selectTab(2);
                            ((MainActivity)getActivity()).popAllFragments(1);
                            ((MainActivity)getActivity()).pushFragment(new SmartParkingMainFragment(), false, true, null);
                        }
                    });
                }

            }
        });
    }

    /**
     * Formats milliseconds as zero-padded hours:minutes:seconds. Duration.toPeriod puts all whole
     * hours into the hour field, so 3,725,000 ms gives "01:02:05" and 26 hours gives "26:00:00".
     * With showHours false the hour field is not printed, so 3,725,000 ms would show "02:05".
     */
    private String getDurationFromLong(Long milliseconds, boolean showHours, boolean showSeconds){
        //fixes zero values not showing in printout
        PeriodFormatterBuilder formatBuilder = new PeriodFormatterBuilder();
        // printZeroAlways makes zero fields print, so 45,000 ms shows "00:00:45" instead of
        // dropping the empty hours and minutes.
        formatBuilder.printZeroAlways();

        Duration mDuration = new Duration(milliseconds);
        Period period = mDuration.toPeriod();

        if(showHours)
            formatBuilder.minimumPrintedDigits(2).appendHours().appendSeparator(":");

        formatBuilder.minimumPrintedDigits(2).appendMinutes();

        if(showSeconds)
            formatBuilder.appendSeparator(":").minimumPrintedDigits(2).appendSeconds();

        PeriodFormatter formatter = formatBuilder.toFormatter();

        return formatter.print(period);
    }

    private void showParkingReservationExpiredDialog(){
        // The OK button has no listener, so tapping it only dismisses the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setMessage(Language.getString("smart_parking_reservation_expire_message", getContext()))
                .setPositiveButton(Language.getString("ok", getContext()), null)
                .create();

        showDialogOnlyWhenResumed(alertDialog);
    }

    private void showNewAlertOnUIThread() {
    }
}
