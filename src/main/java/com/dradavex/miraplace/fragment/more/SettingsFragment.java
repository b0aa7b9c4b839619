/*
 * Runs the settings screen: a language picker, three legal web pages, and a member section that is
 * shown only when Preferences reports a login. Picking a new language relabels the screen and
 * moves the selection. It then broadcasts "broadcast_language_change" locally, re-registers the
 * device and saves the language on the server through background tasks. The member rows open
 * profile, password and web screens, or log out. Account termination first asks for confirmation,
 * then sends a request whose success alert logs the member out. Each of the three task types is
 * held in a static field, so a new request of that type cancels the earlier one across every
 * instance.
 */
package com.dradavex.miraplace.fragment.more;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.MyLocalBroadcastManager;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseAutoLogoutTabFragment;
import com.dradavex.miraplace.base.BaseControlToolbarFragment;
import com.dradavex.miraplace.fragment.WebViewTabFragment;
import com.dradavex.miraplace.fragment.member.ChangePasswordFragment;
import com.dradavex.miraplace.utils.Utility;

public class SettingsFragment extends BaseAutoLogoutTabFragment implements View.OnClickListener {
	public static final String TAG = "SettingsFragment";

	LinearLayout llContainer;
	TextView tvLabelLanguage;
	TextView tvLangEn;
	TextView tvLangTc;
	TextView tvLangSc;
	TextView tvPrivacy;
	TextView tvDisclaimer;
	TextView tvTnC;
	LinearLayout llMember;
	TextView tvLabelMember;
	TextView tvMemberEdit;
	TextView tvMemberTnC;
	TextView tvMemberFAQ;
	TextView tvMemberChangePWD;
	TextView tvMemberLogout;
	TextView tvMemberTerminateAccount;

	/**
	 * Like the other screens' factories, this always sets an arguments Bundle, substituting an
	 * empty one when null is passed.
	 */
	public static BaseControlToolbarFragment newInstance(Bundle bundle) {
		BaseControlToolbarFragment frag = new SettingsFragment();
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
		return R.layout.fragment_settings;
	}

	/**
	 * Only binds views and click listeners. The labels come from setTextLang, and the member
	 * section's visibility is set in onActivityCreated.
	 */
	@Override
	protected void connectViews(View view) {

		llContainer = (LinearLayout) view.findViewById(R.id.ll_settings_sv_container);
		tvLabelLanguage = (TextView) view.findViewById(R.id.tv_settings_label_language);
		tvLangEn = (TextView) view.findViewById(R.id.tv_settings_lang_en);
		tvLangTc = (TextView) view.findViewById(R.id.tv_settings_lang_tc);
		tvLangSc = (TextView) view.findViewById(R.id.tv_settings_lang_sc);
		tvPrivacy = (TextView) view.findViewById(R.id.tv_settings_privacy);
		tvDisclaimer = (TextView) view.findViewById(R.id.tv_settings_disclaimer);
		tvTnC = (TextView) view.findViewById(R.id.tv_settings_tnc);
		llMember = (LinearLayout) view.findViewById(R.id.ll_settings_member);
		tvLabelMember = (TextView) view.findViewById(R.id.tv_settings_label_member);
		tvMemberEdit = (TextView) view.findViewById(R.id.tv_settings_member_edit_profile);
		tvMemberTnC = (TextView) view.findViewById(R.id.tv_settings_member_tnc);
		tvMemberFAQ = (TextView) view.findViewById(R.id.tv_settings_member_faq);
		tvMemberChangePWD = (TextView) view.findViewById(R.id.tv_settings_member_change_pwd);
		tvMemberLogout = (TextView) view.findViewById(R.id.tv_settings_member_logout);
		tvMemberTerminateAccount = (TextView) view.findViewById(R.id.tv_settings_terminate_account);

		tvLangEn.setOnClickListener(this);
		tvLangTc.setOnClickListener(this);
		tvLangSc.setOnClickListener(this);
		tvPrivacy.setOnClickListener(this);
		tvDisclaimer.setOnClickListener(this);
		tvTnC.setOnClickListener(this);
		tvMemberEdit.setOnClickListener(this);
		tvMemberTnC.setOnClickListener(this);
		tvMemberFAQ.setOnClickListener(this);
		tvMemberChangePWD.setOnClickListener(this);
		tvMemberLogout.setOnClickListener(this);
		tvMemberTerminateAccount.setOnClickListener(this);

	}

	@Override
	protected void setTextLang() {
		tvLabelLanguage.setText(Language.getString("settings_language", getContext()));
		// The language names come from string resources instead of Language.getString, unlike
		// every other label here.
		tvLangEn.setText(R.string.lang_en);
		tvLangTc.setText(R.string.lang_tc);
		tvLangSc.setText(R.string.lang_sc);
		tvPrivacy.setText(Language.getString("settings_privacy", getContext()));
		tvDisclaimer.setText(Language.getString("settings_disclaimer", getContext()));
		tvTnC.setText(Language.getString("settings_tnc", getContext()));
		tvLabelMember.setText(Language.getString("settings_member", getContext()));
		tvMemberEdit.setText(Language.getString("settings_edit_profile", getContext()));
		// The member terms row reuses the general settings_tnc label; only the URL it opens in
		// onClick differs.
		tvMemberTnC.setText(Language.getString("settings_tnc", getContext()));
		tvMemberFAQ.setText(Language.getString("settings_faq", getContext()));
		tvMemberChangePWD.setText(Language.getString("settings_change_pwd", getContext()));
		tvMemberLogout.setText(Language.getString("settings_logout", getContext()));
		tvMemberTerminateAccount.setText(Language.getString("account_termination", getContext()));
		// The toolbar title is refreshed here too, because the language branches of onClick call
		// this method while the screen is already showing.
		updateToolbarTitle(toolbarTitle());
	}

	@Override
	protected String toolbarTitle() {
		return Language.getString("title_settings", getContext());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs before the member check, so a device registration is sent on every activity
		// creation, not only after a language change.
		updateLanguage();
		if (Preferences.getLoggedIn(getContext()))
			llMember.setVisibility(View.VISIBLE);
		else
			llMember.setVisibility(View.GONE);
	}

	/**
	 * Clears all three selections before setting one, so exactly one option is selected. Any code
	 * other than en or tc, including null, selects the simplified option. It ends by
	 * re-registering the device, so each language switch triggers a registration.
	 */
	void updateLanguage() {
		tvLangEn.setSelected(false);
		tvLangTc.setSelected(false);
		tvLangSc.setSelected(false);

		String lang = Language.getLanguage(getContext());
		if ("en".equalsIgnoreCase(lang))
			tvLangEn.setSelected(true);
		else if ("tc".equalsIgnoreCase(lang))
			tvLangTc.setSelected(true);
		else
			tvLangSc.setSelected(true);

		registerDevice();
	}

	@Override
	protected void doMemberLogout() {
		super.doMemberLogout();
		// Hides the member section after the base logout. INVISIBLE keeps its space, whereas
		// onActivityCreated uses GONE when the user is logged out.
		llMember.setVisibility(View.INVISIBLE);
	}

	/**
	 * Asks for confirmation first. Only the confirm button starts terminateAccount, and cancel
	 * just dismisses the dialog.
	 */
	protected void doMemberTerminateAccount() {
		Utility.showAlert(
				getContext(),
				Language.getString("account_termination_question_title", getContext()),
				Language.getString("account_termination_question_message", getContext()),
				Language.getString("confirm", getContext()),
				Language.getString("cancel", getContext()),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						terminateAccount();
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				},
				false);
	}

	/**
	 * Static, so one registration is tracked across all instances of this fragment. A new call
	 * cancels any earlier task still held before replacing it.
	 */
	static ConnectionManager.RegisterDeviceTask mRegisterDeviceTask;
    
    void registerDevice(){
        if(mRegisterDeviceTask != null){
            mRegisterDeviceTask.cancel(true);
        }
        mRegisterDeviceTask = new ConnectionManager.RegisterDeviceTask(new ApiResultClass.RegisterDeviceParams(getContext())){
            
            @Override
            public void onPostExecute(ApiResultClass.RegisterDeviceResult integer) {
                // Stores the registration info only for a non-null result whose result field is 1.
                // Any other outcome is dropped without feedback to the user.
                if(integer != null){
                    if(integer.result == 1)
						ApiDataManager.setRegisterDeviceInfo(integer);
                }
            }
        };
        
        mRegisterDeviceTask.execute();
    }

	/**
	 * Static like the other task fields, so a second confirmation cancels a termination request
	 * still held from the first.
	 */
	static ConnectionManager.AccountTerminationTask mAccountTerminationTask;

	protected void terminateAccount() {
		if (mAccountTerminationTask != null) {
			mAccountTerminationTask.cancel(true);
		}
		// The name is built as last name, a space, then first name. The member number comes from
		// the same record, so ApiDataManager must already hold member info with its data set
		// before this runs.
		String name = ApiDataManager.getMemberInfo().result.data.lastname + " "
				+ ApiDataManager.getMemberInfo().result.data.firstname;
		mAccountTerminationTask = new ConnectionManager.AccountTerminationTask(
				new ApiResultClass.AccountTerminationParam(
						Preferences.getUDID(getContext()),
						ApiDataManager.getMemberInfo().result.data.memberno,
						name,
						Language.getLanguage(getContext()))) {

			@Override
			public void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// The confirmation dialog appears only when result is 1. Its OK handler logs the
				// member out, whose account is gone.
				if (result != null && result == 1 && getContext() != null) {
					Utility.showAlert(getContext(), null, Language.getString("account_termination_confirm", getContext()),
							Language.getString("ok", getContext()), null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									doMemberLogout();
								}
							},
							null,
							false);

				}
			}
		};

		mAccountTerminationTask.execute();
	}

	@Override
	public void onClick(View v) {
		// Each language branch returns early when that language is already active, so a repeat tap
		// causes no relabel, broadcast or save. Otherwise the stored language is changed first,
		// because setTextLang, updateLanguage and the settings parameters all read it back through
		// Language.
		switch (v.getId()) {
			case R.id.tv_settings_lang_en:
				if ("en".equalsIgnoreCase(Language.getLanguage(getContext())))
					return;
				Language.changeLanguage("en", getContext());
				setTextLang();
				updateLanguage();
				// Lets other screens react to the switch, through the app's local broadcast
				// manager with the action broadcast_language_change.
				MyLocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("broadcast_language_change"));

				// Sends the device UDID and the newly chosen language to the server.
				doGravitasSaveSettings();
				break;
			case R.id.tv_settings_lang_tc:
				if ("tc".equalsIgnoreCase(Language.getLanguage(getContext())))
					return;
				Language.changeLanguage("tc", getContext());
				setTextLang();
				updateLanguage();
				MyLocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("broadcast_language_change"));

				doGravitasSaveSettings();
				break;
			case R.id.tv_settings_lang_sc: {
				if ("sc".equalsIgnoreCase(Language.getLanguage(getContext())))
					return;
				Language.changeLanguage("sc", getContext());
				setTextLang();
				updateLanguage();

				MyLocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("broadcast_language_change"));

				doGravitasSaveSettings();
				break;
			}
			// Each web-page row passes the current language's URL and a localized title to
			// WebViewTabFragment, using the same url and title keys as the More menu.
			case R.id.tv_settings_privacy: {
				Bundle bundle = new Bundle();
				bundle.putString("url",
						Configure.getPrivacy(Language.getLanguage(getContext())));
				bundle.putString("title",
						Language.getString("settings_privacy", getContext()));
				pushFragment(WebViewTabFragment.newInstance(bundle));
			}
			break;
			case R.id.tv_settings_disclaimer: {
				Bundle bundle = new Bundle();
				bundle.putString("url",
						Configure.getDisclaimer(Language.getLanguage(getContext())));
				bundle.putString("title",
						Language.getString("settings_disclaimer", getContext()));
				pushFragment(WebViewTabFragment.newInstance(bundle));
			}
			break;
			case R.id.tv_settings_tnc: {
				Bundle bundle = new Bundle();
				bundle.putString("url",
						Configure.getTnC(Language.getLanguage(getContext())));
				bundle.putString("title",
						Language.getString("settings_tnc", getContext()));
				pushFragment(WebViewTabFragment.newInstance(bundle));
			}
			break;
			case R.id.tv_settings_member_edit_profile:
				pushFragment(EditMemberProfileFragment.newInstance(null));
				break;
			case R.id.tv_settings_member_tnc: {
				Bundle bundle = new Bundle();
				bundle.putString("url",
						Configure.getTnCMemberShip(Language.getLanguage(getContext())));
				bundle.putString("title",
						Language.getString("settings_tnc", getContext()));
				pushFragment(WebViewTabFragment.newInstance(bundle));
			}
			break;
			case R.id.tv_settings_member_faq: {
				Bundle bundle = new Bundle();
				bundle.putString("url",
						Configure.getFAQ(Language.getLanguage(getContext())));
				bundle.putString("title",
						Language.getString("settings_faq", getContext()));
				pushFragment(WebViewTabFragment.newInstance(bundle));
			}
			break;
			case R.id.tv_settings_member_change_pwd:
				pushFragment(ChangePasswordFragment.newInstance(null));
				break;
			case R.id.tv_settings_member_logout:
				// Logs out through the override above, which also hides the member section.
				doMemberLogout();
				break;
			case R.id.tv_settings_terminate_account:
				doMemberTerminateAccount();
				break;
		}
	}

	/**
	 * A quick second language switch cancels a save still held from the first, so normally only
	 * the latest language is sent.
	 */
	static ConnectionManager.GravitasSaveSettingsTask mGravitasSaveSettingsTask;

	void doGravitasSaveSettings() {
		if (mGravitasSaveSettingsTask != null)
			mGravitasSaveSettingsTask.cancel(true);

		mGravitasSaveSettingsTask = new ConnectionManager.GravitasSaveSettingsTask(new ApiResultClass.GravitasSaveSettingsParams(Preferences.getUDID(getContext()), Language.getLanguage(getContext()))) {

			// Only calls through to the parent, so the returned string is not used here.
			@Override
			public void onPostExecute(String s) {
				super.onPostExecute(s);
			}
		};

		mGravitasSaveSettingsTask.execute();
	}
}
