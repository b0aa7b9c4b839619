/*
 * Shows the detail of a reserved fast-park slot: car plate, effective date, status text and
 * description, an optional minute:second countdown, and a collapsible panel of gift terms. On
 * resume it starts a gift-detail request and a fast-park status request, then listens for a local
 * broadcast; the receiver reads the shared MiraApplication.mFastParkStatusResult, redraws the
 * content, starts the countdown once allowed and polls the status again every five seconds until
 * no refresh is needed. The bottom button either cancels the reservation after a confirm dialog,
 * or returns to redemption. onPause undoes all of this, so each resume starts from a clean state.
 */
package com.dradavex.miraplace.fragment.member.smartparking.fastpark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.MyLocalBroadcastManager;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.api.APIManager;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.base.BaseTabFragmentContainerFragment;
import com.dradavex.miraplace.flurry.Flurry;
import com.dradavex.miraplace.libraries.SelfDisposeObserver;
import com.dradavex.miraplace.utils.Utility;

import kotlin.Unit;

public class ReservedFastParkDetailFragment extends BaseAutoLogoutTabFragment {

    /**
     * Makes the "FastParkProcessing" analytics event fire at most once per onActivityCreated: set
     * true there and cleared after the first "requested" or "calling out to member" status.
     */
    boolean flurryLogFastparkProcessing;

    ProgressBar pb;
    ScrollView svMain;
    TextView tvCarPlate;
    TextView tvDate;
    TextView tvStatus;
    TextView tvStatusDesc;
    TextView tvTime;
    TextView tvTimeUnit;
    TextView tvCancel;
    TextView tvShowMore;
    LinearLayout llDetail;

    LinearLayout llMoreDetail;
    TextView tvLabelHowToUse;
    TextView tvHowToUse;
    TextView tvLabelRedeemMethod;
    TextView tvRedeemMethod;
    TextView tvLabelTnC;
    TextView tvTnC;
    /**
     * Built in onCreate; only the wrapped arrow drawables (via getDrawable()) are placed on the
     * show-more label, down when collapsed and up when expanded.
     */
    ScaleDrawable sdUp;
    ScaleDrawable sdDown;

    /**
     * Static, so the cancel dialog texts fetched once are shared by every instance of this screen;
     * handleCancelFastPark refuses to show the dialog while this is still null.
     */
    static ApiResultClass.GetReserveGiftTextResult cancelFastParkText;
    ConnectionManager.GetReserveGiftTextTask mGetReserveGiftTextTask;

    String strID;
    String strType;
    String strImageURL;
    String strTitle;
    ApiResultClass.MiraGiftCouponListResultDataListItem giftDetail;
    ConnectionManager.GetGiftCouponListTask getGiftDetailTask;

    ConnectionManager.GravitasCancelFastParkTask mGravitasCancelFastParkTask;


    Handler mHandler;

    /**
     * One countdown tick: it takes a second off timeToCount, and once the value goes below zero it
     * asks for a fresh status instead of redrawing; otherwise updateTimeText redraws and reposts
     * this runnable, which keeps the one-second chain going.
     */
    Runnable updateTimeRunnable = new Runnable() {

        @Override
        public void run() {

            timeToCount--;

            if (timeToCount < 0) {
                waitForTimeOutSync = true;
                waitForTimeOut();
            } else {
                updateTimeText();
            }
        }
    };

    /**
     * Posted five seconds after each status broadcast that still needs refreshing, which turns the
     * broadcast into a polling loop.
     */
    Runnable waitForTimeOutRunnable = new Runnable() {

        @Override
        public void run() {

            waitForTimeOut();
        }
    };

    /**
     * Requests a fresh status in the same way as waitForTimeOutRunnable.
     */
    Runnable waitForAcceptedRunnable = new Runnable() {

        @Override
        public void run() {

            waitForAcceptance();
        }
    };

    /**
     * Remaining countdown in seconds; updateTimeText splits it with /60 and %60, and each tick is
     * one second.
     */
    private long timeToCount = 0;
    /**
     * Set once the countdown passes zero; onPause clears it together with the other countdown
     * state.
     */
    boolean waitForTimeOutSync = false;
    /**
     * True once setupCountDown has run, so a later broadcast cannot restart the countdown from the
     * server value while it is running.
     */
    boolean setUpCountDownTimer = false;


    // fast park

    private BroadcastReceiver fastParkStatusUpdateBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The broadcast carries no data; everything comes from the shared status object, so
            // the receiver does nothing if that object is missing or the fragment is detached.
            if (getContext() == null || MiraApplication.mFastParkStatusResult == null || MiraApplication.mFastParkStatusResult.fastPark == null)
                return;

            if (flurryLogFastparkProcessing) {
                if ("requested".equalsIgnoreCase(MiraApplication.mFastParkStatusResult.fastPark.status) || "calling out to member".equalsIgnoreCase(MiraApplication.mFastParkStatusResult.fastPark.status)) {
                    Flurry.logClickEvent("Fast Park", "FastParkProcessing");
                    flurryLogFastparkProcessing = false;
                }
            }
            // setupFastParkContent hides the timer and removes the tick runnable, so it is skipped
            // while a countdown runs and the status is accepted. If the status is no longer
            // accepted, the content is redrawn, which stops the countdown; the flag stays set, so
            // it does not restart.
            if (!setUpCountDownTimer || !MiraApplication.mFastParkStatusResult.fastPark.isAccepted())
                setupFastParkContent(MiraApplication.mFastParkStatusResult);
            if (MiraApplication.mFastParkStatusResult.fastPark.canStartCountDown() && !setUpCountDownTimer)
                setupCountDown();
            // Schedules the next status poll five seconds later, unless the status says no refresh
            // is needed.
            if (!MiraApplication.mFastParkStatusResult.fastPark.isNoNeedRefreshStatus() && mHandler != null) {
                mHandler.postDelayed(waitForTimeOutRunnable, 5000);
            }
            // Replaces the default cancel label; handleCancelButtonClick checks the same condition
            // to decide what a tap does.
            if(MiraApplication.mFastParkStatusResult.fastPark.canRedeemAgain()) {
                tvCancel.setText(Language.getString("redeem_fast_park_again", getContext()));
            }
        }
    };

    /**
     * The given bundle becomes the arguments as is, and a null bundle is replaced by an empty one.
     * The keys read later are "id", "type", "image" and "title"; "id" is sent with the gift-detail
     * request.
     */
    public static BaseControlToolbarFragment newInstance(Bundle savedInstanceState) {
        ReservedFastParkDetailFragment fragment = new ReservedFastParkDetailFragment();

        if (savedInstanceState != null) {
            fragment.setArguments(savedInstanceState);
        } else {
            fragment.setArguments(new Bundle());
        }

        return fragment;
    }

    @Override
    protected void connectViews(View rootView) {

        pb = rootView.findViewById(R.id.pb);
        svMain = rootView.findViewById(R.id.sv_main);
        tvCarPlate = rootView.findViewById(R.id.tv_fastpark_detail_carplate);
        tvDate = rootView.findViewById(R.id.tv_fastpark_detail_date);
        tvStatus = rootView.findViewById(R.id.tv_fastpark_detail_status);
        tvStatusDesc = rootView.findViewById(R.id.tv_fastpark_detail_status_desc);
        tvTime = rootView.findViewById(R.id.tv_fastpark_detail_time);
        tvTimeUnit = rootView.findViewById(R.id.tv_fastpark_detail_time_unit);
        // Hidden until a countdown is set up; setupFastParkContent and setupCountDown later switch
        // it between GONE and VISIBLE.
        tvTimeUnit.setVisibility(View.INVISIBLE);
        tvCancel = rootView.findViewById(R.id.tv_fastpark_cancel);
        tvShowMore = rootView.findViewById(R.id.tv_reserved_fastpark_more_detail);
        llDetail = rootView.findViewById(R.id.ll_fast_park_detail);

        // mira gift details
        llMoreDetail = rootView.findViewById(R.id.ll_reserved_fastpark_more_detail);
        tvLabelHowToUse = rootView.findViewById(R.id.tv_label_reserved_fastpark_detail_how_to_use);
        tvHowToUse = rootView.findViewById(R.id.tv_reserved_fastpark_detail_how_to_use);
        tvLabelRedeemMethod = rootView.findViewById(R.id.tv_label_reserved_fastpark_detail_redemption_method);
        tvRedeemMethod = rootView.findViewById(R.id.tv_reserved_fastpark_detail_redemption_method);
        tvLabelTnC = rootView.findViewById(R.id.tv_label_reserved_fastpark_detail_terms);
        tvTnC = rootView.findViewById(R.id.tv_reserved_fastpark_detail_terms);

        tvShowMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (llMoreDetail.getVisibility() == View.VISIBLE) {
                    tvShowMore.setCompoundDrawablesWithIntrinsicBounds(null, null, sdDown.getDrawable(), null);
                    llMoreDetail.setVisibility(View.GONE);
                } else {
                    llMoreDetail.setVisibility(View.VISIBLE);
                    tvShowMore.setCompoundDrawablesWithIntrinsicBounds(null, null, sdUp.getDrawable(), null);
                    // The 10 ms delay lets the panel be laid out after it turns visible, so
                    // getMeasuredHeight returns its real height and the scroll brings the whole
                    // panel into view.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            svMain.scrollBy(0, llMoreDetail.getMeasuredHeight());
                        }
                    }, 10);
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCancelButtonClick();
            }
        });
    }

    @Override
    protected void setTextLang() {
        // Default cancel label; the status receiver may later replace it with the redeem-again
        // text.
        tvTimeUnit.setText(Language.getString("minutes", getContext()));
        tvLabelHowToUse.setText(Language.getString("gift_how_to_use", getContext()));
        tvLabelRedeemMethod.setText(Language.getString("gift_redeem_method", getContext()));
        tvCancel.setText(Language.getString("fast_park_cancel", getContext()));
        tvLabelTnC.setText(Language.getString("gift_term_of_use", getContext()));
        tvShowMore.setText(Language.getString("reservation_more_detail", getContext()));
    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_reserved_fastpark_detail", getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Drawable d = getResources().getDrawable(R.drawable.arrow_up);
        // ScaleDrawable takes gravity 0 and width and height scale factors of 10 and 8 density
        // units; only the wrapped drawable is used afterwards.
        sdUp = new ScaleDrawable(d, 0, 10 * Configure.SCREEN_DENSITY, 8 * Configure.SCREEN_DENSITY);
        d = getResources().getDrawable(R.drawable.arrow_down);
        sdDown = new ScaleDrawable(d, 0, 10 * Configure.SCREEN_DENSITY, 8 * Configure.SCREEN_DENSITY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        flurryLogFastparkProcessing = true;

        // The handler is created here, so callbacks scheduled before activity creation are skipped
        // by the mHandler null checks elsewhere.
        mHandler = new Handler();
        svMain.setVisibility(View.VISIBLE);
        if (getArguments() != null) {

            strID = getArguments().getString("id", null);
            strType = getArguments().getString("type", null);
            strImageURL = getArguments().getString("image", null);
            strTitle = getArguments().getString("title", null);
        }

        // get cancelFastPark text
        getCancelFastParkTextMessage(false);

        // Starts collapsed with the down arrow, padded by five density units.
        tvShowMore.setCompoundDrawablesWithIntrinsicBounds(null, null, sdDown.getDrawable(), null);
        tvShowMore.setCompoundDrawablePadding((int) (5 * Configure.SCREEN_DENSITY));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both requests restart on every resume because onPause cancels the gift task and clears
        // the countdown state. The receiver is registered right after the status request is sent.
        getGiftDetail();
        getFastParkStatus();
        MyLocalBroadcastManager.getInstance(getContext()).registerReceiver(fastParkStatusUpdateBroadcastReceiver, new IntentFilter("broadcast_fast_park_status_update"));
    }

    @Override
    public void onPause() {
        // Unregistering first stops broadcasts from re-posting runnables during cleanup. The flags
        // are then reset, so the next status after resume redraws the content and restarts the
        // countdown from the server value.
        MyLocalBroadcastManager.getInstance(getContext()).unregisterReceiver(fastParkStatusUpdateBroadcastReceiver);
        if (getGiftDetailTask != null)
            getGiftDetailTask.cancel(true);
        if (mGetReserveGiftTextTask != null)
            mGetReserveGiftTextTask.cancel(true);
        if (mHandler != null) {
            mHandler.removeCallbacks(updateTimeRunnable);
            mHandler.removeCallbacks(waitForTimeOutRunnable);
            mHandler.removeCallbacks(waitForAcceptedRunnable);
        }
        timeToCount = 0;
        waitForTimeOutSync = false;
        setUpCountDownTimer = false;
        super.onPause();
    }

    /**
     * The member ID chain throws NullPointerException when member info is absent, and that makes
     * the call a no-op. Both callbacks ignore their argument, so this fragment's views change only
     * through the broadcast receiver.
     */
    private void getFastParkStatus() {
        try {
            APIManager.INSTANCE.getFastParkStatus(getContext(), ApiDataManager.getMemberInfo().result.data.memberID).subscribe(new SelfDisposeObserver<>(result -> {
                return Unit.INSTANCE;
            }, error -> {
                return Unit.INSTANCE;
            }));
        } catch (NullPointerException e) {
            //edge case
        }
    }

    /**
     * Fills the gift panel from the first list item of the detail response. A terms or how-to
     * section with empty text is hidden together with its label. The redeem-method pair is shown
     * or hidden explicitly each time.
     */
    void setupContent() {

        if (giftDetail != null) {
            if (giftDetail.terms != null && giftDetail.terms.length() > 0) {
                tvTnC.setText(giftDetail.terms);
            } else {
                tvLabelTnC.setVisibility(View.GONE);
                tvTnC.setVisibility(View.GONE);
            }

            if (giftDetail.howtouse != null && giftDetail.howtouse.length() > 0) {
                tvHowToUse.setText(giftDetail.howtouse);
            } else {
                tvHowToUse.setVisibility(View.GONE);
                tvLabelHowToUse.setVisibility(View.GONE);
            }

            if (giftDetail.redem_method != null && giftDetail.redem_method.length() > 0) {
                tvRedeemMethod.setText(giftDetail.redem_method);
                tvRedeemMethod.setVisibility(View.VISIBLE);
                tvLabelRedeemMethod.setVisibility(View.VISIBLE);
            } else {
                tvRedeemMethod.setVisibility(View.GONE);
                tvLabelRedeemMethod.setVisibility(View.GONE);
            }

            try {
                // When a title argument was passed, the fixed fast-park title is used instead of
                // the gift name; any exception from the title update is ignored.
                if (strTitle != null) {
                    updateToolbarTitle(Language.getString("fast_park_title", getContext()));
                } else {
                    updateToolbarTitle(giftDetail.name);
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    void setupFastParkContent(ApiResultClass.FastParkStatusResult result) {

        if (result == null || result.fastPark == null)
            return;

        // The car-plate and date strings are format templates; the server date goes from
        // "yyyy-MM-dd HH:mm:ss" to "dd/MM/yyyy" before it is inserted.
        tvCarPlate.setText(String.format(Language.getString("fast_park_detail_car_plate", getContext()), result.fastPark.car_plate_name));
        tvDate.setText(String.format(Language.getString("fast_park_detail_effective_date", getContext()), Utility.convertDateFormat1To2(result.fastPark.server_date, "yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy")));
        tvStatus.setText(result.fastPark.getDisplayStatus(getContext()));
        // When the banner coupon has a redemption point other than -1, the status message is
        // treated as a format string; for example, a message "Use %d points" with point 200
        // becomes "Use 200 points".
        if(FastParkBannerFragment.Companion.getFastParkCoupon() != null && FastParkBannerFragment.Companion.getFastParkCoupon().getRedemptionPoint() != -1){
            tvStatusDesc.setText(String.format(MiraApplication.mFastParkStatusResult.fastPark.message, FastParkBannerFragment.Companion.getFastParkCoupon().getRedemptionPoint()));
        }else{
            tvStatusDesc.setText(result.fastPark.message);
        }
        // Returns the layout to the non-countdown state and drops every pending tick, poll and
        // wait runnable, so the countdown and any queued status request stop here.
        tvTime.setVisibility(View.GONE);
        tvTimeUnit.setVisibility(View.GONE);
        llDetail.setVisibility(View.VISIBLE);
        if (mHandler != null) {
            mHandler.removeCallbacks(updateTimeRunnable);
            mHandler.removeCallbacks(waitForTimeOutRunnable);
            mHandler.removeCallbacks(waitForAcceptedRunnable);
        }

    }

    /**
     * Draws the remaining time as two-digit minutes and seconds, then schedules the next tick; for
     * example, timeToCount 125 gives 2 minutes and 5 seconds, shown as "02:05". A negative value
     * shows "00:00", requests a status and schedules no further tick, which ends the chain.
     */
    void updateTimeText() {

        if (timeToCount < 0) {
            tvTime.setText("00:00");
            waitForTimeOutSync = true;
            waitForTimeOut();
            return;
        }
        long minutes = timeToCount / 60;
        long seconds = timeToCount % 60;
        tvTime.setText(new StringBuilder().append(String.format("%02d", minutes)).append(":").append(String.format("%02d", seconds)).toString());
        mHandler.postDelayed(updateTimeRunnable, 1000);
    }

    /**
     * Only triggers a status request; the response reaches the screen through the broadcast
     * receiver.
     */
    void waitForTimeOut() {
        getFastParkStatus();
    }

    void waitForAcceptance() {
        getFastParkStatus();
    }

    /**
     * Cancels any earlier request before replacing the field, so at most one gift request runs.
     * The request uses type "FP" and the "id" argument. An empty or missing list leaves giftDetail
     * and the panel unchanged.
     */
    void getGiftDetail() {

        if (getGiftDetailTask != null)
            getGiftDetailTask.cancel(true);

        getGiftDetailTask = new ConnectionManager.GetGiftCouponListTask(new ApiResultClass.MiraGetGiftCouponDetailParams(getContext(), "FP", strID)) {

            @Override
            public void onPostExecute(ApiResultClass.MiraGiftCouponListResult result) {

                super.onPostExecute(result);

                if (result != null && result.result != null && result.result.data != null && result.result.data.list != null && result.result.data.list.size() > 0) {
                    giftDetail = result.result.data.list.get(0);

                    setupContent();
                }
            }
        };
        getGiftDetailTask.setProgressBar(pb);
        getGiftDetailTask.execute();
    }


    /**
     * Caches the response in the static cancelFastParkText. The flag is handed to the task, and
     * the progress bar is shown only when the request comes from a button tap, not from the silent
     * prefetch in onActivityCreated.
     */
    void getCancelFastParkTextMessage(boolean proceedToButtonClick) {
        if (mGetReserveGiftTextTask != null)
            mGetReserveGiftTextTask.cancel(true);

        mGetReserveGiftTextTask = new ConnectionManager.GetReserveGiftTextTask(new ApiResultClass.GetCancelFastParkTextParams(getContext())) {
            @Override
            public void onPostExecute(ApiResultClass.GetReserveGiftTextResult result) {
                super.onPostExecute(result);
                if (result != null) {
                    ReservedFastParkDetailFragment.cancelFastParkText = result;
                }
            }
        };
        mGetReserveGiftTextTask.proceedToButtonClick = proceedToButtonClick;
        if (proceedToButtonClick)
            mGetReserveGiftTextTask.setProgressBar(pb);
        mGetReserveGiftTextTask.execute();
    }

    // touching action

    void handleCancelButtonClick(){
        // Without a status object, the tap goes to handleCancelFastPark, which then returns at
        // once because the status is null.
        if(MiraApplication.mFastParkStatusResult != null && MiraApplication.mFastParkStatusResult.fastPark != null){
            if(MiraApplication.mFastParkStatusResult.fastPark.canRedeemAgain()){
               handleRedeemAgain();
            }else{
                handleCancelFastPark();
            }
        }else{
                handleCancelFastPark();
        }
    }

    /**
     * The parent fragment must be a BaseTabFragmentContainerFragment, or the cast throws.
     */
    void handleRedeemAgain() {
        ((BaseTabFragmentContainerFragment) getParentFragment()).backToFastParkRedeemAgain();
    }

    /**
     * Needs both a status and the cached dialog texts. If the texts are missing, this tap only
     * starts fetching them with the progress bar and returns without a dialog. "Yes" starts the
     * cancellation; "no" only dismisses.
     */
    void handleCancelFastPark() {

        if (MiraApplication.mFastParkStatusResult == null)
            return;

        if (cancelFastParkText == null) {
            getCancelFastParkTextMessage(true);
            return;
        }

        Utility.showAlert(getContext(), null, cancelFastParkText.confirm, Language.getString("yes", getContext()), Language.getString("no", getContext()), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                doFastParkCancellation();
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        }, true);
    }

    /**
     * Cancels any earlier cancellation task, then sends the language, member ID and stored auth
     * key. On failure with a message, the message is shown. On success, the shared status object
     * is cleared, so broadcast handling and the cancel button do nothing until a new status
     * arrives.
     */
    void doFastParkCancellation() {

        if (mGravitasCancelFastParkTask != null)
            mGravitasCancelFastParkTask.cancel(true);

        mGravitasCancelFastParkTask = new ConnectionManager.GravitasCancelFastParkTask(new ApiResultClass.GravitasCancelFastParkStatusParams(Language.getLanguage(getContext()), ApiDataManager.getMemberInfo().result.data.memberID, Preferences.getAuthKey(getContext()))) {

            @Override
            public void onPostExecute(String errorMsg) {
                super.onPostExecute(errorMsg);

                if (!status && errorMsg != null && errorMsg.length() > 0) {
                    Utility.showAlert(ReservedFastParkDetailFragment.this.getContext(), null, errorMsg, Language.getString("confirm", ReservedFastParkDetailFragment.this.getContext()), null, null, null, true);
                } else if (status) {
                    MiraApplication.mFastParkStatusResult = null;

                    if (ReservedFastParkDetailFragment.cancelFastParkText != null) {

                        int redemptionPt = 0;

                        try {
                            // A missing giftDetail or non-numeric points value falls back to 0;
                            // for example, redemptionPt "150" with a success text "Returned %d
                            // points" gives "Returned 150 points".
                            redemptionPt = Integer.parseInt(giftDetail.redemptionPt);
                        } catch (Exception e) {
                            // do nothing
                        }

                        // The last argument is false and the only button leads back to the top
                        // fragment through MainActivity, so the host activity must be a
                        // MainActivity.
                        Utility.showAlert(ReservedFastParkDetailFragment.this.getContext(), null, String.format(ReservedFastParkDetailFragment.cancelFastParkText.success, redemptionPt), Language.getString("confirm", ReservedFastParkDetailFragment.this.getContext()), null, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                ((MainActivity) ReservedFastParkDetailFragment.this.getActivity()).backToTopFragment();
                            }
                        }, null, false);
                    }
                }
            }
        };
        mGravitasCancelFastParkTask.setProgressBar(pb);
        mGravitasCancelFastParkTask.exec();
    }

    /**
     * The flag is set first so later broadcasts neither redraw the content nor start a second
     * countdown. Pending ticks are removed before updateTimeText posts a new one, so only one
     * one-second chain runs. The first frame shows the full server value, and the first decrement
     * comes one second later.
     */
    void setupCountDown() {
        setUpCountDownTimer = true;
        tvTime.setVisibility(View.VISIBLE);
        tvTimeUnit.setVisibility(View.VISIBLE);
        llDetail.setVisibility(View.GONE);
        timeToCount = MiraApplication.mFastParkStatusResult.fastPark.getCountDownTime();
        if (mHandler != null) {
            mHandler.removeCallbacks(updateTimeRunnable);
        }
        updateTimeText();
    }

    /**
     * Layout inflated by the base class; connectViews looks up its views by these IDs.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_fastpark_reserve_detail;
    }
}
