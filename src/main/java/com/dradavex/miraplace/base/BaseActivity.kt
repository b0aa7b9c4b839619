/*
 * Base for the app's activities: onCreate applies the window and status-bar style before inflating
 * layoutRes, a local broadcast re-runs setTextLang when the language changes, and
 * runtime-permission results are routed to one open callback per request code. Rx subscriptions
 * passed to addToCompositeDisposable live until onDestroy. isPaused, switched in onResume and
 * onPause, decides whether dialogs are shown at once or queued and replayed on the next resume.
 * onResume also records the window brightness, which toggleBrightness(false) restores and which
 * onPause always applies.
 */
package com.dradavex.miraplace.base

import com.dradavex.miraplace.Constants
import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.annotation.CallSuper
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.dradavex.miraplace.BLEManager
import com.dradavex.miraplace.MiraApplication
import com.dradavex.miraplace.MyLocalBroadcastManager
import com.dradavex.miraplace.Preferences
import com.dradavex.miraplace.R
import com.dradavex.miraplace.extensions.checkPermission
import com.dradavex.miraplace.extensions.checkPermissions
import com.dradavex.miraplace.extensions.isLocationEnabled
import com.dradavex.miraplace.extensions.registerLocalBraodcast
import com.dradavex.miraplace.extensions.unregisterLocalBroadcast
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseActivity : FragmentActivity(), BaseSimpleDialogFragment.SimpleDialogCallbacks {

    /**
     * Read only in onCreate, so a subclass must set this and the other style flags before calling
     * super.onCreate, for example in a property initializer; true lets content draw under a
     * transparent status bar.
     */
    protected var isFullScreen = true
    /**
     * Turns true once onDestroy has run; nothing here resets it.
     */
    var hasDestroyed = false
    /**
     * Starts false, so dialogs requested before the first pause are shown immediately; onPause
     * sets it only after super.onPause returns.
     */
    var isPaused = false
    private val compositeDisposable = CompositeDisposable()
    /**
     * Dialogs requested while paused, with their fragment tags, replayed in insertion order on the
     * next onResume and then cleared.
     */
    private val queuedDialogs = mutableListOf<Pair<DialogFragment, String>>()
    private val queuedAlertDialogs = mutableListOf<AlertDialog>()
    /**
     * Guards the location and Bluetooth broadcast against repeated handling; set true on first
     * receipt and set back to false only when location is on and Bluetooth is reported as not on.
     */
    var isAskingUserToTurnOnLocationOrBlueTooth = false
    var isRequestingUserToTurnOnLocation = false
    // onResume時記下原本螢幕亮度，之後用來還原
    private var originalBrightness = 0f
    /**
     * Takes precedence over isFullScreen: when true the title and status bar are hidden and the
     * other two style flags are ignored.
     */
    protected var isNoStatusBar = false
    /**
     * Only used when isFullScreen is true; true asks for dark status-bar icons.
     */
    protected var isStatusBarTextDark = true

    /**
     * Registered in onCreate and unregistered in onDestroy, so language changes refresh text even
     * while the activity is paused or stopped.
     */
    private val languageChangeBroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            setTextLang()
        }
    }

    /**
     * Registered only between onResume and onPause, so only the foreground activity reacts to
     * need_location_and_bluetooth.
     */
    private val requestLocationAndBlueToothBroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            if (isAskingUserToTurnOnLocationOrBlueTooth) {
                return
            }

            // 先把變數設為true，避免重複處理
            isAskingUserToTurnOnLocationOrBlueTooth = true

            // 假如用戶選了不再詢問，那這邊就不用問了
            if (Preferences.getDontAskLocationAndBlueTooth(this@BaseActivity)) {
                return
            }

            if (this@BaseActivity.isLocationEnabled() && BLEManager.bluetoothState() != BLEManager.BLUETOOTH_ON) {
                isAskingUserToTurnOnLocationOrBlueTooth = false
            }
        }
    }

    /**
     * Inflated by onCreate through setContentView after the window setup.
     */
    protected abstract val layoutRes: Int

    /**
     * Called from onPostCreate and again on every language-change broadcast, so it must be safe to
     * run repeatedly.
     */
    protected abstract fun setTextLang()

    protected val context: Context
        get() = this

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (isNoStatusBar) {
            // requestWindowFeature must run before setContentView, which is why the window is set
            // up before the layout is inflated.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        } else {
            if (isFullScreen) {
                if (isStatusBarTextDark) {
                    // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the layout extend under the status
                    // bar; LIGHT_STATUS_BAR switches its icons to a dark colour.
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
            } else {
                // Opaque status bar tinted with the primary colour; content stays below it.
                window.statusBarColor = ContextCompat.getColor(this, R.color.primary)
            }
        }

        setContentView(layoutRes)

        MyLocalBroadcastManager.getInstance(this)
            .registerReceiver(languageChangeBroadcastReceiver, IntentFilter("broadcast_language_change"))
        // Each new activity clears the don't-ask choice, so a refusal recorded in onActivityResult
        // only suppresses prompts until the next activity is created.
        Preferences.setDontAskLocationAndBlueTooth(this, false)
    }

    @CallSuper
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Runs after onCreate, so views a subclass set up there already exist when setTextLang
        // reads them.
        setTextLang()
    }

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()
        hasDestroyed = true
        // Once disposed, CompositeDisposable disposes anything added later right away, so late
        // addToCompositeDisposable calls do not keep subscriptions alive.
        compositeDisposable.dispose()
        MyLocalBroadcastManager.getInstance(this).unregisterReceiver(languageChangeBroadcastReceiver)
    }

    override fun onStart() {
        super.onStart()

        MiraApplication.instance.updateSmartParkingStaticInfo()
    }

    @CallSuper
    override fun onResume() {
        super.onResume()
        isPaused = false
        // Captured on each resume; the system default is a negative value
        // (BRIGHTNESS_OVERRIDE_NONE), which toggleBrightness(false) writes back to hand brightness
        // to the system.
        originalBrightness = window.attributes.screenBrightness
        // isPaused is already false, so dialogs requested during this resume go straight to the
        // fragment manager; the lists are cleared afterwards so nothing is shown twice.
        queuedDialogs.forEach { it.first.show(supportFragmentManager, it.second) }
        queuedDialogs.clear()
        queuedAlertDialogs.forEach { it.show() }
        queuedAlertDialogs.clear()
        registerLocalBraodcast(
            requestLocationAndBlueToothBroadcastReceiver,
            "need_location_and_bluetooth"
        )
    }

    @CallSuper
    override fun onPause() {
        // Receiver removed and brightness restored before super.onPause, so a brightened screen
        // does not stay at full brightness after leaving.
        unregisterLocalBroadcast(requestLocationAndBlueToothBroadcastReceiver)
        toggleBrightness(false)
        super.onPause()
        isPaused = true
    }

    @CallSuper
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Granted only when the result array is non-empty and its first entry is
            // PERMISSION_GRANTED; an empty array, as when the request is interrupted, yields
            // false. For multi-permission requests such as the two Bluetooth ones, only the first
            // result is checked.
            Constants.CAMERA_PERMISSION_CODE -> onCameraPermissionResult(!(grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED))
            Constants.STORAGE_PERMISSION_CODE -> onStoragePermissionResult(!(grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED))
            Constants.LOCATION_PERMISSION_CODE -> onLocationPermissionResult(!(grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED))
            Constants.READ_STORAGE_PERMISSION_CODE -> onReadStoragePermissionResult(!(grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED))
            Constants.BLUETOOTH_PERMISSION_CODE -> onBluetoothPermissionResult(!(grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED))
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Constants.REQUEST_CHECK_LOCATION_SETTINGS) {
            // 用戶沒有同意，之後就不再詢問定位及藍芽
            if (resultCode != RESULT_OK) {
                Preferences.setDontAskLocationAndBlueTooth(this, true)
            }
        } else {
            // Other request codes go to super; the location-settings code is consumed here.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    protected open fun onLocationPermissionResult(granted: Boolean) {}

    protected open fun onCameraPermissionResult(granted: Boolean) {}

    protected open fun onStoragePermissionResult(granted: Boolean) {}

    protected open fun onReadStoragePermissionResult(granted: Boolean) {}

    protected open fun onBluetoothPermissionResult(granted: Boolean) {}

    /*
        BaseSimpleDialogFragment抽象interface的實作，這邊被繼承的activity不一定有用到，把它實作成空方法
     */
    override fun onDialogPositiveButtonClick(dialogID: Int) {}

    override fun onDialogNegativeButtonClick(dialogID: Int) {}

    override fun onDismissDialog(dialogID: Int) {}

    /*
        邏輯處理們
     */

    fun addToCompositeDisposable(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    /*
        用於繼承的activity詢問用戶的方法
     */
    fun askForCameraPermission() {
        checkPermission(Manifest.permission.CAMERA, Constants.CAMERA_PERMISSION_CODE)
    }

    fun askForStoragePermission() {
        checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.STORAGE_PERMISSION_CODE)
    }

    fun askForReadStoragePermission() {
        checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Constants.READ_STORAGE_PERMISSION_CODE)
    }

    fun askForLocationPermission() {
        checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Constants.LOCATION_PERMISSION_CODE)
    }

    /**
     * Returns a Boolean: on API 31 (S) and later, the negation of checkPermissions for
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT; below S those runtime permissions do not exist and it
     * returns false.
     */
    fun askForBluetoothPermission() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checkPermissions(
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
                Constants.BLUETOOTH_PERMISSION_CODE
            ).not()
        } else {
            false
        }

    fun toggleBrightness(brighten: Boolean) {
        // The attributes object must be assigned back to window.attributes for the change to
        // apply; brighten sets 1f, full brightness.
        window.attributes = window.attributes.apply {
            screenBrightness = if (brighten) 1f else originalBrightness
        }
    }

    fun showDialogOnlyWhenResumed(dialogFragment: DialogFragment, tag: String) {

        // While paused the dialog is only queued; onResume shows it with the same tag.
        if (isPaused) {
            queuedDialogs.add(Pair(dialogFragment, tag))
        } else {
            dialogFragment.show(supportFragmentManager, tag)
        }
    }

    fun showDialogOnlyWhenResumed(alertDialog: AlertDialog?) {
        // A null dialog is ignored.
        alertDialog ?: return
        if (isPaused) {
            queuedAlertDialogs.add(alertDialog)
        } else {
            alertDialog.show()
        }
    }
}
