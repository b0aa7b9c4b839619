package com.dradavex.miraplace.fragment.offers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.InAppBrowserActivity;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.base.BaseTabFragment;
import com.dradavex.miraplace.flurry.Flurry;
import com.dradavex.miraplace.fragment.WebViewTabFragment;
import com.dradavex.miraplace.fragment.shopdirectory.ShopDetailFragment;
import com.dradavex.miraplace.utils.Utility;

public class SpecialOfferDetailFragment extends BaseTabFragment {
    public static final String TAG = "SpecialOfferDetailFragment";
    WebView mWebView;
    ImageView ivImage;
    TextView tvPromoTitle;
    LinearLayout llContent;
    ProgressBar pb;

    String promoID;

    ConnectionManager.GetPromotionDetailTask mGetPromotionDetailTask;
    ApiResultClass.PromotionDetail mPromotionDetail;
    /**
     * Makes the analytics event fire once per instance. It is reset in onCreate, which runs once
     * per instance, so setupContent running again after the view is recreated logs nothing.
     */
    boolean hasLogged = false;

    /**
     * Always gives the fragment a non-null arguments Bundle, using an empty one when b is null.
     */
    public static BaseControlToolbarFragment newInstance(Bundle b) {
        BaseControlToolbarFragment f = new SpecialOfferDetailFragment();
        if (b != null)
            f.setArguments(b);
        else
            f.setArguments(new Bundle());
        return f;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_special_offer_detail;
    }

    @Override
    protected void connectViews(View v) {
        pb = (ProgressBar) v.findViewById(R.id.pb);
        mWebView = (WebView) v.findViewById(R.id.webview);
        ivImage = (ImageView) v.findViewById(R.id.iv_special_offer_detail);
        tvPromoTitle = (TextView) v.findViewById(R.id.tv_special_offer_detail_title);
        llContent = (LinearLayout) v.findViewById(R.id.ll_sv_content);
    }

    @Override
    protected void setTextLang() {

    }

    @Override
    protected String toolbarTitle() {
        return Language.getString("title_offer", getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hasLogged = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before the request, so the clients and settings are in place when setupContent
        // loads HTML.
        setupWebView();

        if (getArguments() != null) {
            // promoID is null when "id" is missing, and getPromotionDetail then makes no request.
            promoID = getArguments().getString("id");

            getPromotionDetail();
        }
    }

    protected void setupWebView() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (pb != null)
                    pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (pb != null)
                    pb.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling cancels the load on certificate errors
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.contains("google.com")) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(url));
                    // Targets the maps app's activity by name. If it is absent, startActivity
                    // throws ActivityNotFoundException and the same URL is retried as a plain
                    // ACTION_VIEW, then a toast is shown if nothing can handle it.
                    intent.setClassName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {

                        try {
                            Intent unrestrictedIntent = new Intent(
                                    android.content.Intent.ACTION_VIEW, Uri
                                    .parse(url));
                            startActivity(unrestrictedIntent);
                        } catch (ActivityNotFoundException innerEx) {
                            Toast.makeText(getActivity(),
                                    "Please install a maps application", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    return true;
                } else if (url.startsWith("miraplace://webview")) {
                    // Pausing and stopping this WebView keeps the page from running while the
                    // pushed fragment is shown.
                    mWebView.onPause();
                    mWebView.stopLoading();

                    Bundle b = new Bundle();
                    b.putString("url", url);

                    pushFragment(WebViewTabFragment.newInstance(b));
                    return true;

                } else if (url.startsWith("miraplace://shop")) {
                    mWebView.onPause();
                    mWebView.stopLoading();

                    Bundle b = new Bundle();
                    b.putString("id", url.replace("miraplace://shop/", ""));
                    pushFragment(ShopDetailFragment.newInstance(b));
                    return true;

                } else if (url.startsWith("http://") || url.startsWith("https://")) {

                    // Web links open in InAppBrowserActivity with the URL as the "url" extra, not
                    // inside this WebView.
                    Intent intent = new Intent(getActivity(), InAppBrowserActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                }

                // Other schemes go to Utility.getUrlIntentAction. A null result falls through to
                // the default handling.
                Intent intentFromRes = Utility.getUrlIntentAction(getContext(), url);
                if (intentFromRes != null){

                    startActivity(intentFromRes);

                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // OK, Cancel and dismissing the dialog each invoke the callback, with allow true only for
        // OK. Passing retain false means the answer is not remembered for the origin. A detached
        // fragment denies at once, since no dialog can be built without an activity.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                if (getActivity() == null) {
                    callback.invoke(origin, false, false);
                    return;
                }
                new AlertDialog.Builder(getActivity())
                        .setMessage("Allow this page to use your location?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }
        });

        // JavaScript and DOM storage are on for the promotion HTML. LOAD_DEFAULT uses the cache
        // under normal HTTP cache rules.
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setBuiltInZoomControls(false);
        ws.setLoadWithOverviewMode(true);
        ws.setDomStorageEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setAllowFileAccess(true);

        // The transparent background lets the layout behind the WebView show through.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
    }

    /**
     * Requires mPromotionDetail to be set; it is called only from the detail callback, after the
     * result is stored.
     */
    void setupContent() {
        if (!hasLogged){
            hasLogged = true;
            Flurry.logClickEvent("Hot Offer", mPromotionDetail.nameTC);
        }

        // The image is loaded only for a non-empty URL; otherwise ivImage keeps what the layout
        // gives it.
        if (mPromotionDetail.imageURL != null && mPromotionDetail.imageURL.length() > 0)
            Glide.with(getContext()).load(mPromotionDetail.imageURL).into(ivImage);

        // With no shop name, the title is hidden. Otherwise English shows getShopNameWithTC and
        // other languages show getShopName.
        if (mPromotionDetail.getShopName() != null && mPromotionDetail.getShopName().length()!=0){
            if ("en".equalsIgnoreCase(Language.getLanguage(getContext())))
                tvPromoTitle.setText(mPromotionDetail.getShopNameWithTC());
            else
                tvPromoTitle.setText(mPromotionDetail.getShopName());

            // The title becomes an accent-coloured link to ShopDetailFragment only when shopID is
            // non-empty. Otherwise it is black, and its click listener is cleared so no earlier
            // one stays.
            if (mPromotionDetail.shopID != null && mPromotionDetail.shopID.length() > 0){
                tvPromoTitle.setTextColor(getResources().getColor(R.color.accent));
                tvPromoTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle b = new Bundle();
                        b.putString("id", mPromotionDetail.shopID);
                        pushFragment(ShopDetailFragment.newInstance(b));
                    }
                });

            } else {
                tvPromoTitle.setTextColor(getResources().getColor(R.color.mira_black));
                tvPromoTitle.setOnClickListener(null);
            }

        } else {
            tvPromoTitle.setVisibility(View.GONE);
        }

        if (mPromotionDetail.html != null) {

            // Wrapping the HTML in a body with zero margin removes the WebView's default page
            // margin.
            String html = "<body style=\"margin: 0\">"+mPromotionDetail.html+"</body>";
            mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    void getPromotionDetail() {
        // With no id there is nothing to fetch.
        if (promoID == null)
            return;

        // Cancels a previous request, so only the latest response reaches setupContent.
        if (mGetPromotionDetailTask != null)
            mGetPromotionDetailTask.cancel(true);

        (mGetPromotionDetailTask = new ConnectionManager.GetPromotionDetailTask(new ApiResultClass.GetPromotionDetailParams(Preferences.getUDID(getContext()), promoID, Language.getLanguage(getContext()))) {
            @Override
            public void onPostExecute(ApiResultClass.PromotionDetail promotionDetail) {
                super.onPostExecute(promotionDetail);

                // A null result, or one arriving after the fragment has detached, is dropped
                // without touching the views.
                if (promotionDetail != null && getContext() != null) {
                    mPromotionDetail = promotionDetail;
                    setupContent();
                }
            }
        }).setProgressBar(pb);
        mGetPromotionDetailTask.execute();
    }


    /**
     * Clears the view references and cancels any pending detail request before the base class
     * tears the view down.
     */
    @Override
    public void onDestroyView() {
        ivImage = null;
        mWebView = null;

        if (mGetPromotionDetailTask != null)
            mGetPromotionDetailTask.cancel(true);
        super.onDestroyView();
    }
}
