package com.dradavex.miraplace.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Pair;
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

import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.activity.InAppBrowserActivity;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.base.BaseTabFragment;
import com.dradavex.miraplace.fragment.shopdirectory.ShopDetailFragment;
import com.dradavex.miraplace.utils.Utility;

import java.net.URLDecoder;

public class WebViewTabFragment extends BaseTabFragment {
    public static final String TAG = "WebViewTabFragment";
    ProgressBar progressBar;
    WebView mWebView;
    /**
     * Address most recently loaded; both handleURL and setupTabView overwrite it before calling
     * loadUrl.
     */
    String mURL;
    TextView tvTabParking;
    TextView tvTabRate;
    ImageView ivTabParkingShader;
    ImageView ivTabRateShader;
    LinearLayout llParking;
    /**
     * Decides which tab setupTabView selects; false (parking) until a tab click or a parkingrate
     * link sets it.
     */
    boolean isShowingRateTab;
    /**
     * Toolbar title returned by toolbarTitle; comes from the "title" argument or is derived from a
     * miraplace link in handleURL.
     */
    String title;

    /**
     * Always gives the fragment a non-null argument Bundle, so onActivityCreated's getArguments
     * branch runs even for a null caller bundle; the url then defaults to "", which matches no
     * branch in handleURL and loads nothing.
     */
    public static BaseControlToolbarFragment newInstance(Bundle oBundle) {
        BaseControlToolbarFragment oFragment = new WebViewTabFragment();
        if (oBundle != null) {
            oFragment.setArguments(oBundle);
        } else {
            oFragment.setArguments(new Bundle());
        }
        return oFragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_webview;
    }

    @Override
    protected void connectViews(View rootView) {
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb);
        mWebView = (WebView) rootView.findViewById(R.id.webview);
        tvTabParking = (TextView) rootView.findViewById(R.id.tv_tab_parking);
        tvTabRate = (TextView) rootView.findViewById(R.id.tv_tab_parking_rate);
        ivTabParkingShader = (ImageView) rootView.findViewById(R.id.iv_tab_parking_shader);
        ivTabRateShader = (ImageView) rootView.findViewById(R.id.iv_tab_parking_rate_shader);
        llParking = (LinearLayout) rootView.findViewById(R.id.ll_tab_webview_parking);
        // The tab strip starts hidden; only setupTabView makes it visible, and it runs only when a
        // parking page is requested.
        llParking.setVisibility(View.GONE);
        tvTabParking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isShowingRateTab = false;
                setupTabView();
            }
        });
        tvTabRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isShowingRateTab = true;
                setupTabView();
            }
        });
    }

    /**
     * Selects the chosen tab's label, shows the shader image over the unselected tab only, and
     * loads that tab's page for the current language. Called by both tab clicks, by the
     * parkinglayout argument and by parking links in handleURL.
     */
    void setupTabView(){
        llParking.setVisibility(View.VISIBLE);
        if(isShowingRateTab){
            tvTabParking.setSelected(false);
            ivTabParkingShader.setVisibility(View.VISIBLE);
            tvTabRate.setSelected(true);
            ivTabRateShader.setVisibility(View.INVISIBLE);
            mURL = Configure.getMiraParkingRate(Language.getLanguage(getContext()));
        }else{
            tvTabParking.setSelected(true);
            ivTabParkingShader.setVisibility(View.INVISIBLE);
            tvTabRate.setSelected(false);
            ivTabRateShader.setVisibility(View.VISIBLE);
            mURL = Configure.getMiraParking(Language.getLanguage(getContext()));
        }
        mWebView.loadUrl(mURL);
    }

    @Override
    protected void setTextLang() {
        tvTabParking.setText(Language.getString("webview_parking_privilege", getContext()));
        tvTabRate.setText(Language.getString("webview_parking_rate", getContext()));
    }

    @Override
    protected String toolbarTitle() {
        return title;
    }

    /**
     * setupWebView has to run before handleURL so the clients and settings are in place for the
     * first load. When parkinglayout is true, setupTabView runs after handleURL and its parking
     * page replaces any page handleURL just loaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupWebView();
        if (getArguments() != null) {
            String url = getArguments().getString("url", "");
            title = getArguments().getString("title", null);
            if(title!=null){
                // Only an explicit title updates the toolbar here; a miraplace link can still
                // replace title inside handleURL.
                updateToolbarTitle(title);
            }
            handleURL(url);
            if(getArguments().getBoolean("parkinglayout", false)){
                setupTabView();
            }
        }
    }

    /**
     * Branch order matters: the google.com test is a substring check made first, so even an http
     * link containing google.com goes to a maps app instead of the WebView.
     */
    void handleURL(String urlStr) {
        Utility.Log("handleURL:" + urlStr);
        if (urlStr.contains("google.com")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
            // Targets the Google Maps activity by class; if that app is missing, the second intent
            // lets the system pick any handler for the URL, and the toast covers the case where
            // none exists.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            try {
                //Try the Google Maps app
                startActivity(intent);
            } catch (ActivityNotFoundException innerEx) {
                //Open url web page.
                try {
                    Intent webviewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                    startActivity(webviewIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "Please install a maps application", Toast.LENGTH_LONG).show();
                }
            }
        } else if (urlStr.startsWith("http")) {
            mURL = urlStr;
            mWebView.loadUrl(mURL);
        } else if (urlStr.startsWith("miraplace://")) {
            final String theSlashMarkupTag = "miraplace://webview/";
            final String miraTag = "miraplace://";
            String link = urlStr.replace(theSlashMarkupTag, "").replace(miraTag, "");
            String[] tokens = link.split("/");
            String key;
            // Exactly two tokens mean title then key; any other count takes the first token as key
            // and leaves the title empty, so Configure's title is used below.
            if (tokens.length == 2) {
                key = tokens[1];
                try {
                    title = URLDecoder.decode(tokens[0], "utf-8");
                } catch (Exception e) {
                    title = "";
                    e.printStackTrace();
                }
            } else {
                key = tokens[0];
                title = "";
            }
            // Only the parking and parkingrate keys show the tab strip; setupTabView loads its
            // page at once, and the loadUrl below replaces it when Configure returns a pair.
            if(key.equalsIgnoreCase("parking") || key.equalsIgnoreCase("parkingrate")){
                if(key.equalsIgnoreCase("parkingrate")){
                    isShowingRateTab = true;
                }else{
                    isShowingRateTab = false;
                }
                setupTabView();
            }else{
                llParking.setVisibility(View.GONE);
            }
            // A null pair ends the method, leaving the toolbar unchanged; otherwise a title
            // decoded from the link wins over pair.first.
            Pair<String, String> pair = Configure.getTitleAndLink(getContext(), Language.getLanguage(getContext()), key);
            if(pair == null){
                return;
            }
            mURL = pair.second;
            if(title == null || title.isEmpty()){
                title = pair.first;
            }
            mWebView.loadUrl(mURL);
            updateToolbarTitle(title);
        }
    }

    /**
     * Installs a page client that drives the progress bar and routes tapped links, a chrome client
     * that asks the user before a page gets the location, and the settings pages run with.
     */
    protected void setupWebView() {

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError e) {
                // The default implementation cancels the load on certificate errors
                super.onReceivedSslError(view, handler, e);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("google.com")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    try {
                        //Try the Google Maps app
                        startActivity(intent);
                    } catch (ActivityNotFoundException innerEx) {
                        //Open url web page.
                        try {
                            Intent webviewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(webviewIntent);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), "Please install a maps application", Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }else if (url.startsWith("miraplace://webview")) {
                    // Pauses and stops this page before pushing a new WebViewTabFragment, which
                    // resolves the same link through its own handleURL.
                    mWebView.onPause();
                    mWebView.stopLoading();
                    Bundle oBundle = new Bundle();
                    oBundle.putString("url", url);
                    pushFragment(WebViewTabFragment.newInstance(oBundle));
                    return true;
                } else if (url.startsWith("miraplace://shop")) {
                    mWebView.onPause();
                    mWebView.stopLoading();
                    Bundle oBundle = new Bundle();
                    String id = url.replace("miraplace://shop/", "");
                    oBundle.putString("id", id);
                    pushFragment(ShopDetailFragment.newInstance(oBundle));
                    return true;
                } else if (url.startsWith("http://")) {
                    Intent intent = new Intent(getActivity(), InAppBrowserActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                } else {
                    // When Utility returns an intent it is started and the link is consumed; a
                    // null intent means the WebView's default handling applies.
                    Intent intent = Utility.getUrlIntentAction(getContext(), url);
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                }

            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Ask the user before sharing the location with the page
                if (getActivity() == null) {
                    // No activity means no dialog can be shown, so location is denied; the third
                    // argument false means the answer is not retained and the page will be asked
                    // again next time.
                    callback.invoke(origin, false, false);
                    return;
                }
                new AlertDialog.Builder(getActivity())
                        .setMessage("Allow " + origin + " to access your location?")
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog counts as a deny, so the page's pending
                                // location request is answered in every case.
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }
        });
        final WebSettings settings = mWebView.getSettings();

        // JavaScript and DOM storage are on for the loaded pages, and overview mode fits wide
        // pages to the screen width.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);
        // Transparent background lets the fragment's own layout show behind the page while it
        // loads.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
    }
}
