/*
 * Loads the URL from the "url" extra into a WebView under the base toolbar, with a close button
 * that finishes the activity and no title or logo. Links ending in ".pdf" are rewritten to the
 * Google Docs viewer, with the original URL percent-encoded as its url parameter. This applies
 * both to the first URL and to any the page navigates to. Other navigations first ask
 * Utility.getUrlIntentAction for an Intent, and when one comes back it is started instead of
 * loading in the WebView. A progress bar follows page start and finish, and geolocation requests
 * are put to the user in a dialog.
 */
package com.dradavex.miraplace.activity;

import android.app.AlertDialog;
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
import android.widget.ProgressBar;

import com.dradavex.miraplace.R;
import com.dradavex.miraplace.base.BaseToolbarActivity;
import com.dradavex.miraplace.utils.Utility;

public class InAppBrowserActivity extends BaseToolbarActivity {
    WebView mWebView;
    String mURL;
    ProgressBar pb;

    @Override
    protected int getContentRes() {
        return R.layout.activity_inappbrowser;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pb = (ProgressBar) findViewById(R.id.pb);
        mWebView = (WebView) findViewById(R.id.webview);
        setupWebView();

        // With no extras nothing loads; with extras but no "url" key, mURL stays null.
        if (getIntent().getExtras() != null) {
            mURL = getIntent().getExtras().getString("url");
            if (mURL != null && mURL.endsWith(".pdf")) {
                // Uri.encode escapes the separators, so a link ending "a/b.pdf" is sent as
                // "…gview?url=…a%2Fb.pdf" and reaches the viewer as one parameter.
                mURL = "https://docs.google.com/gview?url=" + Uri.encode(mURL);
            }
            mWebView.loadUrl(mURL);
        }
    }

    @Override
    protected int backgroundDrawable() {
        return 0;
    }

    @Override
    protected void leftButtonClick() {
        finish();
    }

    @Override
    protected int leftButtonRes() {
        return R.drawable.btn_close;
    }

    @Override
    protected void rightButtonClick() {
    }

    @Override
    protected boolean getToolbarHasLogo() {
        return false;
    }

    @Override
    protected String toolbarTitle() {
        return null;
    }

    @Override
    protected void setTextLang() {

    }

    /**
     * Called from onCreate before the first loadUrl, so the clients and settings below are in
     * place for the initial page.
     */
    protected void setupWebView() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) { //show loading
                super.onPageStarted(view, url, favicon);
                if (pb != null) pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) { //hide loading
                super.onPageFinished(view, url);
                if (pb != null) pb.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { //reject pages with certificate errors
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // The match is on the literal end of the string, so a PDF link followed by a query
                // string or fragment is not rewritten. Returning true tells the WebView this
                // navigation was handled here.
                if (url.endsWith(".pdf")) {
                    webView.loadUrl("https://docs.google.com/gview?url=" + Uri.encode(url));
                    return true;
                } else {
                    Intent intent = Utility.getUrlIntentAction(InAppBrowserActivity.this, url);

                    // A null Intent means the URL stays in the WebView, and the super call
                    // supplies the default decision.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(webView, url);
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Back cannot dismiss the dialog, so the callback is answered through OK or
                // Cancel. The final false passed to invoke means the choice is not retained for
                // later requests from the same origin.
                new AlertDialog.Builder(InAppBrowserActivity.this)
                        .setTitle(origin)
                        .setMessage("This page wants to use your device location.")
                        .setCancelable(false)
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
                        .show();
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        // JavaScript and DOM storage are enabled for ordinary pages. LOAD_DEFAULT lets the WebView
        // reuse cached responses under normal HTTP caching rules.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);

        // A transparent background lets whatever lies behind the WebView show through before
        // content draws.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
    }
}
