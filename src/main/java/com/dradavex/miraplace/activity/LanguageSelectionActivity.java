/*
 * Offers three language choices, each bound to a TextView whose click handler runs the same steps
 * with a different code: "en", "tc" or "sc". The steps record that a language has been chosen,
 * switch the app language and start SplashActivity. They then broadcast
 * "broadcast_language_change" through MyLocalBroadcastManager to registered listeners and finish
 * this screen. Duplicating the listener three times means any change to the sequence must be made
 * in all of them.
 */
package com.dradavex.miraplace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dradavex.miraplace.Language;
import com.dradavex.miraplace.MyLocalBroadcastManager;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;

public class LanguageSelectionActivity extends AppCompatActivity {
    TextView tvLangEn, tvLangTc, tvLangSc;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        tvLangEn = findViewById(R.id.tv_lang_en);
        tvLangTc = findViewById(R.id.tv_lang_tc);
        tvLangSc = findViewById(R.id.tv_lang_sc);

        tvLangEn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Each option sets the selected flag to true before changing the language, so any
                // choice counts as a completed selection.
                Preferences.setLanguageSelected(LanguageSelectionActivity.this, true);
                Language.changeLanguage("en", LanguageSelectionActivity.this);
                // SplashActivity is started before the broadcast and finish, so the new screen is
                // already queued when listeners hear of the change. finish then removes this
                // screen from the back stack.
                startActivity(new Intent(LanguageSelectionActivity.this, SplashActivity.class));
                MyLocalBroadcastManager.getInstance(LanguageSelectionActivity.this).sendBroadcast(
                    new Intent("broadcast_language_change"));
                finish();
            }
        });

        tvLangTc.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Preferences.setLanguageSelected(LanguageSelectionActivity.this, true);
                Language.changeLanguage("tc", LanguageSelectionActivity.this);
                startActivity(new Intent(LanguageSelectionActivity.this, SplashActivity.class));
                MyLocalBroadcastManager.getInstance(LanguageSelectionActivity.this).sendBroadcast(
                    new Intent("broadcast_language_change"));
                finish();
            }
        });

        tvLangSc.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Preferences.setLanguageSelected(LanguageSelectionActivity.this, true);
                Language.changeLanguage("sc", LanguageSelectionActivity.this);
                startActivity(new Intent(LanguageSelectionActivity.this, SplashActivity.class));
                MyLocalBroadcastManager.getInstance(LanguageSelectionActivity.this).sendBroadcast(
                    new Intent("broadcast_language_change"));
                finish();
            }
        });
    }
}
