/*
 * Shows one shop's detail screen from the shop ID and title passed in its arguments. Two network
 * tasks start together when the activity is created. One fills mShopDetailItem and runs
 * setupContent, which builds the header, info rows, floor plan, top-products strip and hot-offer
 * rows. The other fills couponList and runs setupCouponList. Both results end in setupCouponList,
 * so the coupon list renders from whichever result arrives last. A timer auto-scrolls the products
 * strip between onResume and onPause, and onDestroyView stops the timer, cancels both tasks and
 * clears view fields so late callbacks can see the view is gone.
 */
package com.dradavex.miraplace.fragment.shopdirectory;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dradavex.miraplace.Cache;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.ImageViewerActivity;
import com.dradavex.miraplace.activity.InAppBrowserActivity;
import com.dradavex.miraplace.adapter.Top10ProductImageRecyclerViewAdapter;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.base.BaseTabFragment;
import com.dradavex.miraplace.flurry.Flurry;
import com.dradavex.miraplace.fragment.member.GiftDetailFragment;
import com.dradavex.miraplace.fragment.more.TopProductDetailFragment;
import com.dradavex.miraplace.fragment.more.TopProductsScrollViewFragment;
import com.dradavex.miraplace.fragment.offers.SpecialOfferDetailFragment;
import com.dradavex.miraplace.utils.Utility;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment pushed on a tab stack; the base classes supply connectViews, setTextLang, toolbarTitle
 * and pushFragment hooks, which are overridden or called here.
 */
public class ShopDetailFragment extends BaseTabFragment {
    public static final String TAG = ShopDetailFragment.class.getSimpleName();

    /**
     * Read from the "id" argument in onCreate; when it is null, onActivityCreated starts neither
     * request and the screen stays empty.
     */
    String shopID;
    String title;

    ImageView ivMain;
    ImageView ivOverlayLarge;
    ImageView ivOverlaySmall;
    TextView tvShopName;
    TextView tvShopDesc;

    ScrollView svShopDesc;
    ScrollView svShopDetail;

    TextView tvLabelOpeningHours;
    TextView tvLabelTel;
    TextView tvLabelLocation;
    TextView tvLabelWebsite;
    TextView tvLabelOffers;
    TextView tvLabelTopProducts;
    TextView tvLabelGetThere;

    TextView tvOpeningHours;
    TextView tvTel;
    TextView tvLocation;
    TextView tvWebsite;
    TextView tvOpenRice;
    TextView tvReservation;
    ImageView ivFloorPlan;
    ImageView ivFloorSection;

    TextView tvGetThere;
    TableLayout tableLayout;

    LinearLayout llTopProducts;
    RecyclerView mRecyclerView;
    Top10ProductImageRecyclerViewAdapter mAdapter;

    LinearLayout llOfferList;
    LinearLayout llOffersContainer;

    TableRow rowOpening;
    TableRow rowTel;
    TableRow rowLocation;
    TableRow rowWebsite;
    TableRow rowOPenRice;
    TableRow rowReservation;

    ProgressBar pb;

    /**
     * Kept so a new request can cancel the one in flight, and so onDestroyView can cancel both.
     */
    ConnectionManager.GetShopDetailTask mGetShopDetailTask;
    ConnectionManager.GetShopECouponTask mGetShopECouponTask;


    /** cached data **/
    ApiResultClass.ShopDetailItem mShopDetailItem;
    /**
     * Filled only by the coupon task; setupContent reads it too, so coupons that arrive before the
     * shop detail are still shown once the detail is ready.
     */
    ArrayList<ApiResultClass.MiraGiftCouponListResultDataListItem> couponList;


    public ShopDetailFragment() {
    }

    /**
     * Always attaches a Bundle, even an empty one, so getArguments() is never null later in
     * onCreate.
     */
    public static BaseControlToolbarFragment newInstance(Bundle parameter) {
        BaseControlToolbarFragment fragment = new ShopDetailFragment();
        if (parameter != null) {
            fragment.setArguments(parameter);
        } else {
            fragment.setArguments(new Bundle());
        }
        return fragment;
    }

    @Override
    protected void connectViews(View view) {
        // Binds every view field once per view creation; onDestroyView nulls several of them, and
        // the async callbacks check those fields for null.
        pb = (ProgressBar) view.findViewById(R.id.pb);
        ivMain = (ImageView) view.findViewById(R.id.iv_shop_detail_image);
        ivOverlayLarge = (ImageView) view.findViewById(R.id.iv_overlay_large);
        ivOverlaySmall = (ImageView) view.findViewById(R.id.iv_overlay_small);
        tvShopName = (TextView) view.findViewById(R.id.tv_shop_detail_title);
        tvShopDesc = (TextView) view.findViewById(R.id.tv_shop_detail_title_desc);
        svShopDesc = (ScrollView) view.findViewById(R.id.sv_shop_desc);
        svShopDetail = (ScrollView) view.findViewById(R.id.sv_shop_detail);

        tvLabelOpeningHours = (TextView) view.findViewById(R.id.tv_label_shop_detail_opening_hours);
        tvLabelTel = (TextView) view.findViewById(R.id.tv_label_shop_detail_tel);
        tvLabelLocation = (TextView) view.findViewById(R.id.tv_label_shop_detail_location);
        tvLabelWebsite = (TextView) view.findViewById(R.id.tv_label_shop_detail_website);
        tvLabelGetThere = (TextView) view.findViewById(R.id.tv_label_shop_detail_get_there);

        tvOpeningHours = (TextView) view.findViewById(R.id.tv_shop_detail_opening_hours);
        tvTel = (TextView) view.findViewById(R.id.tv_shop_detail_tel);
        tvLocation = (TextView) view.findViewById(R.id.tv_shop_detail_location);
        tvWebsite = (TextView) view.findViewById(R.id.tv_shop_detail_website);

        tvOpenRice = (TextView) view.findViewById(R.id.tv_shop_detail_open_rice);
        tvReservation = (TextView) view.findViewById(R.id.tv_shop_detail_reservation);

        tvGetThere = (TextView) view.findViewById(R.id.tv_shop_detail_get_there);
        ivFloorPlan = (ImageView) view.findViewById(R.id.iv_shop_detail_floorplan);
        ivFloorSection = (ImageView) view.findViewById(R.id.iv_shop_detail_floor_level);

        tableLayout = (TableLayout) view.findViewById(R.id.table_layout);

        rowOpening = (TableRow) view.findViewById(R.id.row_opening);
        rowTel = (TableRow) view.findViewById(R.id.row_tel);
        rowLocation = (TableRow) view.findViewById(R.id.row_location);
        rowWebsite = (TableRow) view.findViewById(R.id.row_website);
        rowOPenRice = (TableRow) view.findViewById(R.id.row_openrice);
        rowReservation = (TableRow) view.findViewById(R.id.row_reservation);


        llTopProducts = (LinearLayout) view.findViewById(R.id.ll_shop_detail_top_products);
        llOfferList = (LinearLayout) view.findViewById(R.id.ll_shop_detail_offers);

        llOffersContainer = (LinearLayout) view.findViewById(R.id.ll_shop_detail_offers_container);
        tvLabelOffers = (TextView) view.findViewById(R.id.tv_label_shop_detail_offers);

        tvLabelTopProducts = (TextView) view.findViewById(R.id.tv_label_shop_detail_top_products);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset per fragment instance so the shop click event is logged once per instance, not
        // once per detail refresh.
        hasLogged = false;

        if (getArguments() != null) {
            // Missing keys give null; a null title makes toolbarTitle fall back to the directory
            // title.
            title = getArguments().getString("title", null);
            shopID = getArguments().getString("id", null);
        }
    }

    @Override
    protected int getLayoutResId() {
        return com.dradavex.miraplace.R.layout.fragment_shop_detail;
    }


    @Override
    protected void setTextLang() {
        tvLabelOpeningHours.setText(Language.getString("shop_detail_opening_hours", getContext()));
        tvLabelTel.setText(Language.getString("shop_detail_tel", getContext()));
        tvLabelLocation.setText(Language.getString("shop_detail_location", getContext()));
        tvLabelWebsite.setText(Language.getString("shop_detail_website", getContext()));

        tvLabelOffers.setText(Language.getString("shop_detail_enjoy_offer", getContext()));
        tvLabelTopProducts.setText(Language.getString("shop_detail_top_10_products", getContext()));
        tvLabelGetThere.setText(Language.getString("how_to_get_there", getContext()));
        tvOpenRice.setText(Language.getString("shop_detail_openrice_link", getContext()));
    }


    @Override
    protected String toolbarTitle() {
        // Used only until the shop detail arrives, when setupContent replaces the toolbar title
        // with the shop category.
        return title == null ? Language.getString("title_directory", getContext()) : title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both requests start here in parallel, and either may finish first; each callback renders
        // only its own part.
        if (shopID != null) {
            getShopDetail();
            getShopECoupon();
        }
    }

    boolean hasLogged = false;

    void setupContent() {
        // Both the detail callback and its caller depend on this guard, since every step below
        // dereferences mShopDetailItem.
        if (mShopDetailItem == null) {
            return;
        }
        if (!hasLogged) {
            hasLogged = true;
            // Logs the second-language name when present, else the main name, so the logged label
            // does not depend on the current UI language.
            Flurry.logClickEvent("Shop", mShopDetailItem.nameTC != null ? mShopDetailItem.nameTC : mShopDetailItem.name);
        }
        // Starts collapsed: small overlay shown, description hidden; the name click below swaps
        // these two states.
        ivOverlayLarge.setVisibility(View.GONE);
        ivOverlaySmall.setVisibility(View.VISIBLE);
        svShopDesc.setVisibility(View.GONE);
        updateToolbarTitle(mShopDetailItem.category);

        // The name becomes a toggle only when there is a description; with none, it gets no show
        // icon and no click listener, so the description stays hidden.
        if (mShopDetailItem.description != null && mShopDetailItem.description.length() > 0) {
            tvShopName.setCompoundDrawablesWithIntrinsicBounds(0, 0, com.dradavex.miraplace.R.drawable.btn_detail_show, 0);
            tvShopName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (svShopDesc.getVisibility() == View.VISIBLE) {
                        svShopDesc.setVisibility(View.GONE);
                        ivOverlaySmall.setVisibility(View.VISIBLE);
                        ivOverlayLarge.setVisibility(View.GONE);
                        tvShopName.setCompoundDrawablesWithIntrinsicBounds(0, 0, com.dradavex.miraplace.R.drawable.btn_detail_show, 0);
                    } else {
                        svShopDesc.setVisibility(View.VISIBLE);
                        ivOverlayLarge.setVisibility(View.VISIBLE);
                        ivOverlaySmall.setVisibility(View.GONE);
                        tvShopName.setCompoundDrawablesWithIntrinsicBounds(0, 0, com.dradavex.miraplace.R.drawable.btn_detail_hide, 0);
                    }
                }
            });
        }
        String title = mShopDetailItem.name;
        // In English mode the second-language name is added on its own line, but only when it is
        // non-empty and differs ignoring case; for example name "Cafe" and nameTC "CAFE" give just
        // "Cafe".
        if ("en".equalsIgnoreCase(Language.getLanguage(getContext())) && mShopDetailItem.nameTC != null && mShopDetailItem.nameTC.length() > 0
                && !mShopDetailItem.nameTC.equalsIgnoreCase(mShopDetailItem.name)
                ) {
            title += "\n" + mShopDetailItem.nameTC;
        }
        tvShopName.setText(title);

        // trailing newline so the last line is not cut off by the scroll view
        tvShopDesc.setText(mShopDetailItem.description + "\n");

        // let the description scroll inside the outer scroll view
        svShopDesc.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the outer detail scroll view from taking over the gesture; returning false
                // lets the inner description view still handle the event and scroll.
                svShopDetail.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Each info row follows the same rule: a null or empty value hides the whole row instead
        // of showing an empty label.
        if (mShopDetailItem.openHours != null && mShopDetailItem.openHours.length() > 0) {
            tvOpeningHours.setText(mShopDetailItem.openHours);
        } else {
            rowOpening.setVisibility(View.GONE);
        }
        if (mShopDetailItem.location != null && mShopDetailItem.location.length() > 0) {
            tvLocation.setText(mShopDetailItem.location);
        } else {
            rowLocation.setVisibility(View.GONE);
        }

        if (mShopDetailItem.phone != null && mShopDetailItem.phone.length() > 0) {
            tvTel.setText(mShopDetailItem.phone);
            // The number goes into the tag so the shared click code reads it from the view rather
            // than the field.
            tvTel.setTag(mShopDetailItem.phone);
            tvTel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String num = (String) v.getTag();
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // is placed without the user; any failure to start it is caught and
                        // printed.
                        Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num));
                        getContext().startActivity(phoneIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } else {
            rowTel.setVisibility(View.GONE);
        }

        if (mShopDetailItem.website != null && mShopDetailItem.website.length() > 0) {
            tvWebsite.setText(mShopDetailItem.website);
            tvWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The website opens in the in-app browser through the "url" extra; the
                    // reservation link below uses an external browser instead.
                    Intent intent = new Intent(getActivity(), InAppBrowserActivity.class);
                    intent.putExtra("url", mShopDetailItem.website);
                    startActivity(intent);
                }
            });
        } else {
            rowWebsite.setVisibility(View.GONE);
        }

        // Visibility is set both ways, and the listener is cleared when there is no URL, so a row
        // hidden by a later refresh stays inert.
        if (mShopDetailItem.openriceURL != null && mShopDetailItem.openriceURL.length() > 0) {
            rowOPenRice.setVisibility(View.VISIBLE);
            tvOpenRice.setTag(mShopDetailItem.openriceURL);
            tvOpenRice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() == null) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), InAppBrowserActivity.class);
                    intent.putExtra("url", (String) v.getTag());
                    startActivity(intent);
                }
            });
        } else {
            rowOPenRice.setVisibility(View.GONE);
            tvOpenRice.setOnClickListener(null);
        }

        if (mShopDetailItem.reservationURL != null && mShopDetailItem.reservationURL.length() > 0) {
            rowReservation.setVisibility(View.VISIBLE);
            tvReservation.setText(Language.getString("shop_detail_reservation", getContext()));
            tvReservation.setTag(mShopDetailItem.reservationURL);
            tvReservation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() == null) {
                        return;
                    }
                    final String url = (String) v.getTag();
                    // The reservation link asks for confirmation first; only the positive button
                    // starts ACTION_VIEW with the URL, and the negative button has no handler.
                    Utility.showAlert(getContext(), null, Language.getString("shop_detail_reservation_pop_up_msg", getContext()),
                            Language.getString("yes", getContext()), Language.getString("no", getContext()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(browserIntent);
                                }
                            }, null, false
                            );
                }
            });
        } else {
            rowReservation.setVisibility(View.GONE);
            tvReservation.setOnClickListener(null);
        }

        // The main image loads asynchronously; Glide ties the request to the view.
        Glide.with(getContext())
                .load(mShopDetailItem.imageURL)
                .into(ivMain);

        // The get-there text, floor plan, building section and click handler are set only when a
        // floor plan exists; without one these views keep their layout defaults.
        if (mShopDetailItem.floorPlan != null) {
            tvGetThere.setText(mShopDetailItem.howToGetThere);
            Glide.with(getContext())
                    .asBitmap()
                    .load(mShopDetailItem.floorPlan.imageURL)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> glideAnimation) {
                            // Glide may deliver after onDestroyView has cleared ivFloorPlan or the
                            // fragment has detached (pinFloorLocation needs getResources()); the
                            // result is dropped in either case.
                            if (getContext() == null || ivFloorPlan == null) return;
                            // pinFloorLocation resizes the view to the image's aspect ratio and
                            // may return a copy with the pin drawn on it.
                            ivFloorPlan.setImageBitmap(pinFloorLocation(bitmap));
                        }
                    });
            Glide.with(getContext())
                    .load(mShopDetailItem.floorPlan.buildingSectionImageURL)
                    .into(ivFloorSection);

            // The click handler reads the bitmap back from the view, so it does nothing until the
            // floor plan has loaded.
            ivFloorPlan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView img = (ImageView) v;
                    if (img.getDrawable() != null) {
                        // Passes the image to the viewer as a temp file named "tempFloor" rather
                        // than through the Intent; the cast holds because the drawable was set
                        // with setImageBitmap.
                        Cache.saveImageToFile(getContext(),
                                Cache.getTempImageFile(getContext(), "tempFloor"),
                                ((BitmapDrawable) img.getDrawable()).getBitmap());

                        Intent intent = new Intent(getContext(), ImageViewerActivity.class);
                        intent.putExtra("imageFile", "tempFloor");
                        intent.putExtra("location",
                                new int[]{mShopDetailItem.floorPlan.getPointerX(), mShopDetailItem.floorPlan.getPointerY()});
                        startActivity(intent);
                    }
                }
            });
        }

        // Shows the products strip only for a non-empty list; setupTop10Product needs at least one
        // product for its middle-position math.
        if (mShopDetailItem.topProducts != null && mShopDetailItem.topProducts.size() > 0) {
            llTopProducts.setVisibility(View.VISIBLE);
            setupTop10Product();
        } else {
            llTopProducts.setVisibility(View.GONE);
        }

        if (mShopDetailItem.hotOffers != null && mShopDetailItem.hotOffers.size() > 0) {
            // Each hot offer becomes a new row added to the info table; rows are appended on every
            // call and never removed here.
            for (int i = 0; i < mShopDetailItem.hotOffers.size(); i++) {
                TableRow row = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.item_shop_detail_to_hot_offer_table_row, null);
                TextView tv = (TextView) row.findViewById(R.id.tv_shop_detail_hot_offer);
                // The "" + String.valueOf(...) turns the offer value into a String, which the
                // click handler casts back to get the offer ID.
                tv.setTag("" + String.valueOf(mShopDetailItem.hotOffers.get(i)));
                tv.setText(Language.getString("shop_detail_hot_offer", getContext()));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String id = (String) v.getTag();
                        Bundle bundle = new Bundle();
                        bundle.putString("id", id);
                        pushFragment(com.dradavex.miraplace.fragment.offers.SpecialOfferDetailFragment.newInstance(bundle));
                    }
                });

                tableLayout.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        // to setup coupon list
        setupCouponList();
    }

    void setupTop10Product() {
        // Also guards direct calls; it does not check for an empty list, which the caller rules
        // out.
        if (mShopDetailItem == null || mShopDetailItem.topProducts == null) {
            return;
        }
        // The section label opens the full top-products screen; each item opens its own detail
        // through mTopProductClickListener.
        tvLabelTopProducts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFragment(TopProductsScrollViewFragment.newInstance(null));
            }
        });
        // Reuses the adapter across refreshes and only swaps its data; onDestroyView clears it, so
        // a new view builds a new one.
        if (mAdapter == null) {
            mAdapter = new Top10ProductImageRecyclerViewAdapter(getContext(), mShopDetailItem.topProducts, mTopProductClickListener);
        } else {
            mAdapter.setData(mShopDetailItem.topProducts);
        }

        // Horizontal strip; the layout manager is set on every call because the RecyclerView may
        // be new after the view is rebuilt.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        /** to enable auto scroll **/
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Records the scroll state so the auto-scroll timer pauses whenever the list is
                // not idle, such as during a user drag or fling.
                scrollState = newState;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // scroll to middle
        int size = mShopDetailItem.topProducts.size();
        // Picks a multiple of size near half of Integer.MAX_VALUE, so the list can scroll far in
        // both directions; for size 10, 2147483647 / 20 = 107374182, times 10 gives 1073741820.
        int middle = Integer.MAX_VALUE / (size * 2) * size;
        mRecyclerView.getLayoutManager().scrollToPosition(middle);

        // A paused screen starts it in onResume.
        if (isResumed()) {
            // Starting only when resumed avoids running the timer on a paused screen; startTimer
            // ignores the call if a timer already runs.
            startTimer();
        }

    }

    /**
     * scroll state of the recycler view
     * 0 -> idle, not scrolling; auto scroll only runs then
     */
    int scrollState = 0;
    /**
     * Non-null only while auto-scroll runs; startTimer and stopTimer use null to mean "not
     * running", which keeps at most one timer at a time.
     */
    Timer scrollTimer;

    /**
     * Scrolls the top-products strip 1 px every 10 ms, which is about 100 px per second. It is
     * started from both onResume and, while resumed, setupTop10Product.
     */
    public void startTimer() {
        // Guarding on null makes repeated calls from onResume and setupTop10Product harmless.
        if (scrollTimer == null) {
            scrollTimer = new Timer();
            scrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the timer's own thread, so the scroll is posted to the
                    // UI thread, where views may be touched.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The null check covers ticks that land after onDestroyView clears
                            // mRecyclerView; a non-idle state skips the tick instead of fighting
                            // the user's scroll.
                            if (scrollState == 0 && mRecyclerView != null) {
                                mRecyclerView.scrollBy(1, 0);
                            }
                        }
                    });
                }
            }, 0L, 10L);

        }
    }

    public void stopTimer() {
        if (scrollTimer != null) {
            // Cancel stops future ticks; clearing the field lets the next startTimer create a
            // fresh Timer, since a cancelled one cannot be reused.
            scrollTimer.cancel();
            scrollTimer = null;
        }
    }

    /**
     * Shared by all top-product items; the adapter is expected to tag each item view with its
     * product ID, and untagged views are ignored.
     */
    View.OnClickListener mTopProductClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                String id = (String) view.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("id", id);
                pushFragment(TopProductDetailFragment.newInstance(bundle));
            }
        }
    };


    void getShopDetail() {
        // Cancels any earlier request so only the newest result fills mShopDetailItem.
        if (mGetShopDetailTask != null) {
            mGetShopDetailTask.cancel(true);
        }
        (mGetShopDetailTask = new ConnectionManager.GetShopDetailTask(
                new ApiResultClass.GetShopDetailParams(Preferences.getUDID(getContext()), shopID, Language.getLanguage(getContext()))) {
            @Override
            public void onPostExecute(ApiResultClass.ShopDetailItem result) {
                // Drops null results and results that arrive after the fragment has detached, when
                // getContext() would be null and setupContent would fail.
                if (result != null && getContext() != null) {
                    mShopDetailItem = result;
                    setupContent();
                }
            }
        }).setProgressBar(pb);
        mGetShopDetailTask.execute();
    }

    void getShopECoupon() {
        if (mGetShopECouponTask != null) {
            mGetShopECouponTask.cancel(true);
        }
        mGetShopECouponTask = new ConnectionManager.GetShopECouponTask(
                new ApiResultClass.MiraGetShopECouponParams(getContext(), shopID)) {
            @Override
            public void onPostExecute(ApiResultClass.MiraGetShopECouponResult result) {
                super.onPostExecute(result);
                // Any missing level in the result leaves couponList as it was and skips rendering.
                if (result != null && result.result != null && result.result.dataList != null) {
                    ShopDetailFragment.this.couponList = result.result.dataList;
                    setupCouponList();
                }
            }
        };
        mGetShopECouponTask.execute();
    }

    void setupCouponList() {
        // An empty or missing list hides the whole offers section, including its label.
        if (couponList == null || couponList.size() == 0) {
            llOffersContainer.setVisibility(View.GONE);
            return;
        }
        llOffersContainer.setVisibility(View.VISIBLE);
        // Clearing first lets this run from both callbacks without duplicating coupon rows.
        llOfferList.removeAllViews();
        for (int i = 0; i < couponList.size(); i++) {
            // coupon list item
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_gift_list_item, null);
            view.findViewById(R.id.tv_item_gift_shop_name_tc).setVisibility(View.GONE);
            view.findViewById(R.id.tv_item_gift_shop_name).setVisibility(View.GONE);
            // The last item hides its divider line so the list does not end with a separator.
            if (i == couponList.size() - 1) {
                view.findViewById(R.id.iv_line).setVisibility(View.GONE);
            }

            ((TextView) view.findViewById(R.id.tv_item_gift_name)).setText(couponList.get(i).name);
            TextView tvPoint = (TextView) view.findViewById(R.id.tv_item_gift_points);
            TextView tvOverlay = (TextView) view.findViewById(R.id.tv_item_image_overlay);
            tvOverlay.setVisibility(View.GONE);
            RelativeLayout rlItemContainer = (RelativeLayout) view.findViewById(R.id.rl_item_container);
            // The coupon object itself is the tag; the click handler reads every field it sends to
            // the gift detail screen from it.
            rlItemContainer.setTag(couponList.get(i));
            rlItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() == null) {
                        return;
                    }
                    ApiResultClass.MiraGiftCouponListResultDataListItem item = (ApiResultClass.MiraGiftCouponListResultDataListItem) v.getTag();

                    Bundle bundle = new Bundle();
                    bundle.putString("id", item.id);
                    bundle.putSerializable("coupon", item);
                    bundle.putString("type", "EC");
                    bundle.putString("image", item.thumburl);
                    bundle.putBoolean("isVIP", item.isVIP());
                    bundle.putString("normalTag", item.normalLabel);
                    bundle.putString("VIPTag", item.vipLabel);
                    // Opens the gift detail as an "EC" coupon, passing the whole item as
                    // Serializable plus its image, VIP flag and labels.
                    pushFragment(GiftDetailFragment.newInstance(bundle), false, true, "GiftDetailFragment");
                }
            });
            // Points are hidden for null, empty or "0" values; any other string is formatted as-is
            // into the localized points text.
            if (couponList.get(i).redemptionPt == null || couponList.get(i).redemptionPt.length() <= 0
                    || "0".equalsIgnoreCase(couponList.get(i).redemptionPt)) {
                tvPoint.setVisibility(View.GONE);
            } else {
                tvPoint.setVisibility(View.VISIBLE);
                tvPoint.setText(String.format(Language.getString("bonus_point_value", getContext()), couponList.get(i).redemptionPt));
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.iv_item_image);
            Glide.with(getContext())
                    .load(couponList.get(i).thumburl)
                    .into(imageView);
            // Because && binds tighter than ||, this greys the item when it is expired, when stock
            // is "0", or when it is not eligible while member info exists and the member status is
            // active.
            if (couponList.get(i).expired || "0".equalsIgnoreCase(couponList.get(i).currentStock)
                    || !couponList.get(i).isEligible && ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().result.data.isStatusActive()) {
                tvOverlay.setVisibility(View.VISIBLE);
                rlItemContainer.setBackgroundColor(Color.parseColor("#C5C5C5"));
                // The label checks expired first, then eligibility, and uses out-of-stock only
                // when neither applies; an expired coupon with zero stock shows "expired".
                if (couponList.get(i).expired) {
                    tvOverlay.setText(Language.getString("expired", getContext()));
                } else if (!couponList.get(i).isEligible) {
                    tvOverlay.setText(Language.getString("not_available", getContext()));
                } else {
                    tvOverlay.setText(Language.getString("out_of_stock", getContext()));
                }
                ((TextView) view.findViewById(R.id.tv_item_gift_name)).setTextColor(getResources().getColor(R.color.mira_black));
            }

            llOfferList.addView(view);
        }
    }

    /**
     * Returns the bitmap for the floor-plan view; it is called from the Glide callback only after
     * the context and view have been checked.
     */
    Bitmap pinFloorLocation(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        if (ivFloorPlan != null) {
            int bHeight = bmp.getHeight();
            int bWidth = bmp.getWidth();
            int w = ivFloorPlan.getWidth();
            // Sets the view height from its current width and the bitmap's aspect ratio; for a
            // view 1080 px wide and an 800x600 bitmap, the height becomes 1080 * 600 / 800.0 =
            // 810.
            ivFloorPlan.getLayoutParams().height = (int) (w * bHeight / (bWidth * 1.0));
        }
        // A pointer of (0,0) means no location, and the loaded bitmap is returned unchanged.
        if (mShopDetailItem.floorPlan.getPointerX() == 0 && mShopDetailItem.floorPlan.getPointerY() == 0) {
            return bmp;
        }

        // Draws on a mutable copy, since Canvas needs a mutable bitmap.
        Bitmap working = bmp.copy(bmp.getConfig(), true);
        Canvas canvas = new Canvas(working);
        Bitmap pin = BitmapFactory.decodeResource(getResources(), com.dradavex.miraplace.R.drawable.sfp_pin);
        int pinWidth = pin.getWidth();
        int pinHeight = pin.getHeight();
        // Centres the pin on the pointer horizontally and puts its bottom edge on the pointer;
        // with pointer (300,200) and a 40x60 pin it is drawn at (280,140).
        int x = mShopDetailItem.floorPlan.getPointerX() - pinWidth / 2;
        int y = mShopDetailItem.floorPlan.getPointerY() - pinHeight;
        // Negative offsets are clamped to 0, so a pointer near the top or left edge shifts the pin
        // inward instead of cutting it off.
        canvas.drawBitmap(pin, Math.max(x, 0), Math.max(y, 0), new Paint());
        return working;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts auto-scroll after a pause; before the products load, the timer only ticks with
        // nothing to scroll.
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping on pause keeps the timer from posting scroll work while the screen is not
        // visible.
        stopTimer();
    }

    @Override
    public void onDestroyView() {
        // The timer must stop before mRecyclerView is cleared; any tick already posted also sees
        // the null field and skips.
        stopTimer();
        ivMain = null;
        ivOverlayLarge = null;
        ivOverlaySmall = null;
        ivFloorPlan = null;
        ivFloorSection = null;
        // Dropping the adapter makes setupTop10Product build a fresh one for the next view.
        mAdapter = null;
        mRecyclerView = null;
        if (mGetShopECouponTask != null) {
            // Cancelling both tasks keeps their callbacks from touching views that are gone; the
            // detail callback also checks getContext().
            mGetShopECouponTask.cancel(true);
        }
        if (mGetShopDetailTask != null) {
            mGetShopDetailTask.cancel(true);
        }
        super.onDestroyView();
    }
}
