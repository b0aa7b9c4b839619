/*
 * Shows an animated splash while gathering what the app needs before opening MainActivity: a
 * stored auth key, fetched from the server if absent, and answers to the location and Bluetooth
 * permission prompts. A first start without a chosen language goes to LanguageSelectionActivity
 * instead. Several events each check the shared flags and the stored key: the end of the 3-second
 * translate animation, the auth task returning a key, and each permission result. Whichever of
 * these comes last starts MainActivity and finishes. The activity is registered on the EventBus
 * while started.
 */
package com.dradavex.miraplace.activity;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.base.BaseActivity;
import com.dradavex.miraplace.eventbus.SplashActivityErrorMessage;
import com.dradavex.miraplace.geofence.GeoFenceManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends BaseActivity {

    RelativeLayout rlImage;
    ImageView ivTop, ivMiddle, ivBtm;

    /**
     * Shared by the animation listener, the auth callback and both permission callbacks.
     * MainActivity opens only when the animation has ended, neither permission is pending and an
     * auth key is stored.
     */
    private boolean animationEnded = false;
    private boolean isStillAskingPermission = false, isStillAskingBluetoothPermission = false;

    ConnectionManager.GravitasGetAuthInfoTask mAuthTask;

    @Override
    protected void setTextLang() {

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_splash;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The first start asks for the language; its choice opens the splash again.
        if (!Preferences.getLanguageSelected(this)) {
            startActivity(new Intent(this, LanguageSelectionActivity.class));
            finish();
            return;
        }

        animationEnded = false;

        // The top image fades from opaque to transparent over 200 ms after a 900 ms delay, so it
        // is gone by 1.1 s, and it stays faded because of setFillAfter.
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(200);
        fadeOut.setStartOffset(900);
        fadeOut.setFillAfter(true);


        // Shifts the image block right by 90 dp (90 times the screen density, in pixels) over 3 s
        // with no vertical move; the end of this animation drives the hand-off check below.
        TranslateAnimation translate = new TranslateAnimation(0, 90.0f * Configure.SCREEN_DENSITY,  0, 0.0f * Configure.SCREEN_DENSITY);
        translate.setFillAfter(true);
        translate.setDuration(3000);

        ivTop = (ImageView)findViewById(R.id.iv_splash_image_top);
        ivBtm = (ImageView)findViewById(R.id.iv_splash_image_btm);
        ivMiddle = (ImageView)findViewById(R.id.iv_splash_image_middle);

        rlImage = (RelativeLayout)findViewById(R.id.rl_splash);

        // Grows from half size to 1.3 times, pivoting at absolute x=0 and the view's bottom edge,
        // over the same 3 s as the translate.
        ScaleAnimation scale = new ScaleAnimation(0.5f, 1.3f, 0.5f, 1.3f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 1f);
        scale.setDuration(3000);

        // The true argument makes both animations share one interpolator, and setFillAfter keeps
        // the final transform so the block does not snap back.
        AnimationSet as = new AnimationSet(true);
        as.addAnimation(translate);
        as.addAnimation(scale);
        as.setFillAfter(true);

        rlImage.startAnimation(as);
        ivTop.startAnimation(fadeOut);

        AnimatorSet animMiddle = (AnimatorSet)AnimatorInflater.loadAnimator(this, R.animator.splash_middle_in_animator);
        animMiddle.setTarget(ivMiddle);
        animMiddle.start();

        AnimatorSet animBtm = (AnimatorSet)AnimatorInflater.loadAnimator(this, R.animator.splash_btm_in_animator);
        animBtm.setTarget(ivBtm);
        animBtm.start();

        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationEnded = true;

                // If the key is still empty here, the auth callback opens MainActivity later; if a
                // permission is still pending, its result callback does.
                if ( !Preferences.getAuthKey(SplashActivity.this).isEmpty() && !isStillAskingPermission && !isStillAskingBluetoothPermission) {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    SplashActivity.this.finish();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // With a stored key no request is made, and the splash proceeds on the animation and
        // permissions alone.
        if ( Preferences.getAuthKey(this).isEmpty() ) {
            getAuthKey();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The location prompt is shown only once, because the preference is set right after asking
        // and later resumes skip this block.
        if ( !Preferences.getAskedLocationPermission(this) ) {
            isStillAskingPermission = true;
            askForLocationPermission();

            Preferences.setAskedLocationPermission(this, true);
        }

        // The flag is raised before the call and cleared if the call returns false, meaning no
        // Bluetooth result needs waiting for. This check repeats on every resume.
        isStillAskingBluetoothPermission = true;
        if ( !askForBluetoothPermission() ) {
            isStillAskingBluetoothPermission = false;
        }
    }

    @Override
    protected void onLocationPermissionResult(boolean success){

        // A granted permission starts geofencing; the flag is cleared either way, so a denial does
        // not hold the splash.
        if ( success ) {
            GeoFenceManager.INSTANCE.startFencing();
        }

        isStillAskingPermission = false;
        if ( animationEnded && !Preferences.getAuthKey(this).isEmpty() && !isStillAskingBluetoothPermission ) {
            Intent i = new Intent(this,MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onBluetoothPermissionResult(boolean success){
        isStillAskingBluetoothPermission = false;
        if ( animationEnded && !Preferences.getAuthKey(this).isEmpty() && !isStillAskingPermission ) {
            Intent i = new Intent(this,MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Cancels any earlier task so only one request is in flight. A null or empty result retries at
     * once with a fresh task, with no delay and no cap on attempts.
     */
    public void getAuthKey() {
        if ( mAuthTask != null ) {
            mAuthTask.cancel(true);
        }

        mAuthTask = new ConnectionManager.GravitasGetAuthInfoTask() {
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result != null && result.length() > 0) {
                    // Stored before the check so the other callbacks, which read the key from
                    // Preferences, see it too.
                    Preferences.setAuthKey(SplashActivity.this, result);

                    if ( animationEnded && !isStillAskingPermission && !isStillAskingBluetoothPermission) {
                        Intent i = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(i);
                        SplashActivity.this.finish();
                    }
                } else {
                    // retry
                    SplashActivity.this.getAuthKey();
                }
            }
        };

        mAuthTask.execute(new Void[0]);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps the pair balanced. The handler
        // below is empty, so error messages are received but not acted on.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SplashActivityErrorMessage error) {
    }
}
