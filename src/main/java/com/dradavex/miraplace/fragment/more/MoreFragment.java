/*
 * Shows the More tab's menu, where each of four text rows pushes a new screen onto the tab and
 * logs an analytics section name. A push-token row and a version label are also bound, but both
 * are hidden while the views are connected. connectViews binds the views, routes the four menu
 * clicks to onClick, and fills the token label from an asynchronous FirebaseMessaging request.
 * setTextLang puts the localized labels on the menu rows. The About and Parking entries pass a url
 * and a title in a Bundle to WebViewTabFragment, and the Parking entry adds one flag.
 */
package com.dradavex.miraplace.fragment.more;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.base.BaseTabFragment;
import com.dradavex.miraplace.flurry.Flurry;
import com.dradavex.miraplace.fragment.WebViewTabFragment;

public class MoreFragment extends BaseTabFragment implements View.OnClickListener {
	public static final String TAG = "MoreFragment";

	TextView tvMenuTopProducts;
	TextView tvMenuAboutMira;
	TextView tvMenuParking;
	TextView tvMenuSettings;

	LinearLayout llmenuPushToken;
	TextView tvToken;
	TextView tvVersion;

	/**
	 * Replaces the primary clip of the system clipboard with the text, as plain text labelled
	 * "Copied Text".
	 */
	private void setClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(
				"Copied Text", text);
		clipboard.setPrimaryClip(clip);
	}

	/**
	 * Always attaches an arguments Bundle, and an empty one when null is passed, so the fragment's
	 * arguments are set whatever the caller supplies.
	 */
	public static BaseControlToolbarFragment newInstance(Bundle bundle) {
		BaseControlToolbarFragment frag = new MoreFragment();
		if (bundle != null)
			frag.setArguments(bundle);
		else {
			Bundle b = new Bundle();
			frag.setArguments(b);
		}
		return frag;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_more;
	}

	@Override
	protected void connectViews(View view) {
		tvMenuTopProducts = (TextView) view.findViewById(R.id.tv_menu_top_products);
		tvMenuAboutMira = (TextView) view.findViewById(R.id.tv_menu_about_mira);
		tvMenuParking = (TextView) view.findViewById(R.id.tv_menu_parking);
		tvMenuSettings = (TextView) view.findViewById(R.id.tv_menu_settings);
		tvVersion = (TextView) view.findViewById(R.id.tv_version);
		tvToken = (TextView) view.findViewById(R.id.tv_menu_token);
		llmenuPushToken = (LinearLayout) view.findViewById(R.id.ll_menu_push_token);
		// The token row starts hidden, and nothing in this class makes it visible again.
		llmenuPushToken.setVisibility(View.GONE);

		// Tapping the token copies the current push token to the clipboard
		tvToken.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The token is requested again on each tap rather than read back from tvToken.
				// Only success is handled, so a failed request leaves the clipboard as it was.
				FirebaseMessaging.getInstance().getToken()
						.addOnSuccessListener(new OnSuccessListener<String>() {
							@Override
							public void onSuccess(String token) {
								setClipboard(getContext(), token);
							}
						});
			}
		});

		tvMenuTopProducts.setOnClickListener(this);
		tvMenuAboutMira.setOnClickListener(this);
		tvMenuParking.setOnClickListener(this);
		tvMenuSettings.setOnClickListener(this);

		// INVISIBLE hides the version label but keeps its space in the layout, unlike the GONE
		// used for the token row.
		tvVersion.setVisibility(View.INVISIBLE);

		// The label changes only when the asynchronous request succeeds. Until then it keeps its
		// layout text, and on failure it is never updated.
		FirebaseMessaging.getInstance().getToken()
				.addOnSuccessListener(new OnSuccessListener<String>() {
					@Override
					public void onSuccess(String token) {
						tvToken.setText(token);
					}
				});
	}

	@Override
	protected void setTextLang() {
		tvMenuTopProducts.setText(Language.getString("title_top_products", getContext()));
		tvMenuAboutMira.setText(Language.getString("title_about_mira_place", getContext()));
		tvMenuParking.setText(Language.getString("title_parking", getContext()));
		tvMenuSettings.setText(Language.getString("title_settings", getContext()));
	}

	@Override
	protected String toolbarTitle() {
		return Language.getString("title_more", getContext());
	}

	@Override
	protected int leftButtonRes() {
		return 0;
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id, and any id not listed does nothing. Each branch
		// pushes its screen first and then logs its section name.
		switch (v.getId()) {
		case R.id.tv_menu_top_products:
			pushFragment(TopProductsScrollViewFragment.newInstance(null));
			Flurry.logSectionEvent("Top 10 Products");
			break;
		case R.id.tv_menu_about_mira: {
			Bundle aboutMiraBundle = new Bundle();
			// The page address depends on the current language code, so the same row opens a
			// different URL per language.
			aboutMiraBundle.putString("url",
					Configure.getAboutMira(Language.getLanguage(getContext())));
			aboutMiraBundle.putString("title",
					Language.getString("webview_title_about_mira", getContext()));
			pushFragment(WebViewTabFragment.newInstance(aboutMiraBundle));
			Flurry.logSectionEvent("About Mira Place");
		}
			break;
		case R.id.tv_menu_parking: {
			Bundle b = new Bundle();
			b.putString("url",
					Configure.getMiraParking(Language.getLanguage(getContext())));
			b.putString("title",
					Language.getString("webview_title_parking", getContext()));
			// Only the Parking entry sets parkinglayout. Apart from this flag it passes the same
			// url and title keys as the About entry.
			b.putBoolean("parkinglayout", true);
			pushFragment(WebViewTabFragment.newInstance(b));
			Flurry.logSectionEvent("Parking");
		}
			break;
		case R.id.tv_menu_settings:
			pushFragment(SettingsFragment.newInstance(null));
			Flurry.logSectionEvent("Settings");
			break;
		}

	}
}
