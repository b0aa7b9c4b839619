/*
 * Holds the app-wide state and start-up work. onCreate restores or requests the auth key, starts
 * background fetches that fill per-language caches and the inner beacon list, and registers
 * language, Bluetooth and screen receivers. The reservation lives in static fields:
 * setParkingReservation stores it, keeps the reminder notification in step and may start the
 * beacon service. The parking SDK listener and Bluetooth turning on both call
 * refreshParkingReservationRecord, whose callbacks feed back into setParkingReservation. A Handler
 * countdown ticks once a second and broadcasts when a reservation session runs out.
 */
package com.dradavex.miraplace;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dradavex.miraplace.api.APIManager;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.fragment.member.smartparking.FindMyCarBeaconScanner;
import com.dradavex.miraplace.fragment.member.smartparking.ForegroundBeaconService;
import com.dradavex.miraplace.geofence.GeoFenceManager;
import com.dradavex.miraplace.libraries.SelfDisposeObserver;
import com.dradavex.miraplace.model.ExtendReservationTimerInfoResponse;
import com.dradavex.miraplace.model.MembershipTextResponse;
import com.dradavex.miraplace.model.PGSParkingRecord;
import com.dradavex.miraplace.model.ParkingReservation;
import com.dradavex.miraplace.model.SmartParkingStaticInfoResponse;
import com.dradavex.miraplace.model.VIPParkingInfoResponse;
import com.dradavex.miraplace.utils.Utility;
import com.rollbar.android.Rollbar;
import com.valbevel.pcore.Valbevel;
import com.valbevel.utils.enums.NSEnum;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.danlew.android.joda.JodaTimeAndroid;

public class MiraApplication extends MultiDexApplication {
    /**
     * Set in onCreate; the static helpers reach their Context and the broadcast manager through
     * getInstance(), so they need onCreate to have run first.
     */
    public static MiraApplication instance;
    /**
     * Read by the three cache getters and getValbeVelLanguage: "en" and "sc" pick their own slot,
     * and any other value falls to the tc slot. onCreate overwrites this default with the value
     * from Language.
     */
    public static String currentLanguage = "en";

    /**
     * Replaced wholesale by InnerBeaconAddressesCallback; it stays empty if that fetch fails.
     */
    public static List<String> innerParkingBeaconMacAddresses = new ArrayList<>();
    /**
     * Starts as a default-built reservation, and setParkingReservation ignores null, so
     * getParkingReservation never returns null.
     */
    private static ParkingReservation parkingReservation = new ParkingReservation();
    /**
     * Same rule as the reservation: it starts default-built and setParkingTimerInfo ignores null.
     */
    private static ExtendReservationTimerInfoResponse parkingTimerInfo = new ExtendReservationTimerInfoResponse();
    /**
     * Each per-language cache is null until its request in the matching update method succeeds; a
     * failed request leaves the old value in place.
     */
    private static SmartParkingStaticInfoResponse smartParkingStaticInfoEn = null;
    private static SmartParkingStaticInfoResponse smartParkingStaticInfoTc = null;
    private static SmartParkingStaticInfoResponse smartParkingStaticInfoSc = null;
    private static MembershipTextResponse membershipTextEn = null;
    private static MembershipTextResponse membershipTextTc = null;
    private static MembershipTextResponse membershipTextSc = null;
    private static VIPParkingInfoResponse vipParkingInfoEn = null;
    private static VIPParkingInfoResponse vipParkingInfoTc = null;
    private static VIPParkingInfoResponse vipParkingInfoSc = null;
    /**
     * Written by updateSmartParkStatus; it stays false if that request fails.
     */
    public static boolean isParkingReservationEnabled = false;



    @Override
    public void onCreate() {
        super.onCreate();
        // Rollbar is initialised first so that the start-up info log just after it can be sent.
        Rollbar.init(this);
        String uuid = Utility.getUDID(this);
        Rollbar.instance().info( "uuid: " + uuid + "App start");

        // Set before getAuthKey and Language.getLanguage, which both reach the application through
        // instance.
        instance = this;

        //Typeface existing fonts
        overrideFont("SERIF", "serif");
        // Each call swaps one of Typeface's static default faces by reflection, so views using the
        // defaults pick up these families.
        overrideFont("DEFAULT", "sans-serif");
        overrideFont("SANS_SERIF", "sans-serif");

        Utility.initialConfiguration(this);
        // Runs before the auth-key check: a pending forced password change clears the stored key,
        // so the branch below fetches a new key instead of loading the member.
        checkForceChangePWD();


        // With no stored key a new one is requested; otherwise the member profile is loaded, and
        // an error 100 from that request falls back to getAuthKey.
        if (Preferences.getAuthKey(this).isEmpty())
            getAuthKey();
        else
            getMemberInfo();

        // These fetches run asynchronously and pass explicit language codes, so their caches fill
        // later whatever currentLanguage holds, and setting the language only further down does
        // not affect them.
        updateSmartParkingStaticInfo();
        getInnerParkingBeacons();

        updateMembershipText();
        updateVIPParkingInfo();
        updateSmartParkStatus();

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, "FLURRY_API_KEY");

        //Language
        currentLanguage = Language.getLanguage(instance);

        GeoFenceManager.INSTANCE.startFencing();
        // Channel names come from Language strings for the app's language.
        updateNotificationChannel();

        // Language changes arrive through the app's local broadcast manager, while Bluetooth state
        // changes are system broadcasts and so are registered on the Context.
        MyLocalBroadcastManager.getInstance(this).registerReceiver(languageUpdateBroadcastReceiver, new IntentFilter("broadcast_language_change"));
        registerReceiver(bluetoothUpdateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        JodaTimeAndroid.init(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        BroadcastReceiver mReceiver = new ScreenReceiver();
        MyLocalBroadcastManager.getInstance(this).registerReceiverExported(
            mReceiver, filter);


        // initialize firebase app
        FirebaseApp.initializeApp(instance);
        // Firebase is initialised just above, before the token is requested.
        getPushToken();
    }

    private void getPushToken() {
        // Only success is handled; if the token fetch fails, nothing is stored and the previously
        // saved token stays.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(final String token) {
                Preferences.setPushToken(MiraApplication.this, token);
                // Marks that the newly stored token still needs updating.
                Preferences.setNeedUpdatePushToken(MiraApplication.this, true);
            }
        });
    }

    @Override
    public void onTerminate() {
        // The countdown runnable reposts itself every second, so it has to be removed here or it
        // keeps scheduling itself.
        parkingReservationCountdownHandler.removeCallbacks(parkingReservationCountdownRunnable);

        super.onTerminate();
    }

    /**
     * Clears the auth key and the flag together, so a forced change drops the key once and later
     * starts proceed normally.
     */
    void checkForceChangePWD() {
        if (Preferences.getForceChangePWD(this)) {
            Preferences.setAuthKey(this, null);
            Preferences.setForceChangePWD(this, false);
        }
    }

    public static MiraApplication getInstance() {
        return instance;
    }

    /**
     * Static and shared by every caller, so a new request cancels any task still running, and only
     * the latest task stores its key.
     */
    public static ConnectionManager.GravitasGetAuthInfoTask mAuthTask = null;

    public static void getAuthKey() {

        if (mAuthTask != null) {
            mAuthTask.cancel(true);
        }

        mAuthTask = new ConnectionManager.GravitasGetAuthInfoTask() {
            @Override
            public void onPostExecute(String authKey) {
                super.onPostExecute(authKey);

                // A null or empty key leaves the stored key unchanged.
                if (authKey != null && authKey.length() > 0) {
                    Preferences.setAuthKey(instance, authKey);
                }
            }
        };
        mAuthTask.execute();

    }

    /**
     * Kept so that a repeated call cancels the profile request still in flight before starting a
     * new one.
     */
    ConnectionManager.GetMemberProfileTask mGetMemberProfileTask = null;

    public void getMemberInfo() {

        if (mGetMemberProfileTask != null) {
            mGetMemberProfileTask.cancel(true);
        }

        mGetMemberProfileTask = new ConnectionManager.GetMemberProfileTask(new ApiResultClass.MiraGetMemberProfileParams(this), this) {
            @Override
            public void onPostExecute(ApiResultClass.MiraMemberResult result) {

                // Only a successful result that carries data is stored.
                if (result != null && result.success && result.result != null) {

                    ApiDataManager.setMemberInfo(result);

                } else if (result != null && !result.success && "100".equalsIgnoreCase(result.err)) {
                    // Error 100 clears the cached member info and requests a fresh auth key; a
                    // null result or any other error changes nothing.
                    Utility.Error("MiraApplication", "err=" + "100");

                    ApiDataManager.setMemberInfo(null);
                    getAuthKey();
                }


            }
        };
        mGetMemberProfileTask.execute();

    }

    /**
     * Creates a normal-style Typeface for the family name and writes it into Typeface's static
     * field of the given name. Any failure, such as a field name that does not exist, is printed
     * and logged rather than thrown, so start-up carries on.
     */
    public static void overrideFont(String typefaceConstant, String overrideFontPath) {
        try {
            Typeface customFontTypeface = Typeface.create(overrideFontPath, Typeface.NORMAL);
            Field field = Typeface.class.getDeclaredField(typefaceConstant);
            field.setAccessible(true);
            field.set(null, customFontTypeface);
            String s = "Use custom font " + (overrideFontPath) + " success!";
            Utility.Log(s);
        } catch (Exception e) {
            e.printStackTrace();
            String s = "Can not set custom font " + (overrideFontPath) + " instead of " + (typefaceConstant);
            Utility.Log(s);
        }
    }


    /**
     * Builds the parking SDK for the logged-in member (a second build only reports onCreated) and
     * passes on what the app knows: its language and, for a reservation already in the gate, the
     * car in the lot.
     */
    public void startValbeVelSDK(Activity activity) {
        // getMemberData() must already hold the logged-in member, because its memberID is read
        // straight away.
        new Valbevel.Builder(activity).setMemberID(ApiDataManager.getMemberData().memberID).build(new Valbevel.Builder.OnBuildCallBack() {
            @Override
            public void onCreated(int carPositionState) {
                Valbevel.getInstance().setOnValbeVelListener(valbeVelListener);
                Valbevel.getInstance().setLanguage(getValbeVelLanguage());
                // Only OutLot is corrected to InLot; any other state the SDK reports is left as it
                // is.
                if (getParkingReservation().isInGate() && carPositionState == NSEnum.OutLot.getVal()) {
                    Valbevel.getInstance().setCarPositionState(NSEnum.InLot.getVal());
                }
            }

            @Override
            public void onError(String errorCode) {
                Utility.Error("ValbeVelSDK", "build error " + errorCode);
            }
        });
    }

    public void stopValbeVelSDK() {
        // The guard makes stop a no-op when the SDK was never built.
        if (Valbevel.isInstance()) {
            Valbevel.getInstance().close();
        }
    }

    /** The SDK's language code (EN, CHT, CHS) of the app's language. */
    private static String getValbeVelLanguage() {
        // For example "en" gives EN and "sc" gives CHS, while "tc" or any other code falls through
        // to CHT.
        return "en".equals(currentLanguage) ? "EN" : "sc".equals(currentLanguage) ? "CHS" : "CHT";
    }

    /**
     * The SDK's events: the find-my-car progress dialog dismissed, a changed reservation
     * refreshed, and the SDK's requests to stop or restart the find-my-car beacon scan.
     */
    private final Valbevel.OnValbeVelListener valbeVelListener = new Valbevel.OnValbeVelListener() {
        @Override
        public void onError(String errorCode) {
            Utility.Error("ValbeVelSDK", "error " + errorCode);
        }

        @Override
        public void onCarPositionChange(int carPositionState) {
        }

        @Override
        public void onFindMyCarDialogDismiss() {
            MyLocalBroadcastManager.getInstance(MiraApplication.this).sendBroadcast(new Intent("parking_find_my_car_dismiss"));
        }

        @Override
        public void onReserveChanged() {
            // Refetches the reservation and timer info, so the app's stored copy follows the
            // change the SDK reports.
            refreshParkingReservationRecord();
        }

        @Override
        public void onBLEScanChange(Boolean isScanning) {
            // Passes the SDK's scanning flag straight on, letting the find-my-car scanner stop or
            // restart.
            FindMyCarBeaconScanner.onBLEScanChange(isScanning);
        }
    };

    private void updateNotificationChannel() {

        // Notification channels exist only from API 26; older versions skip the whole block.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            final NotificationChannel geofenceNotificationChannel = new NotificationChannel("geofence_notification_channel_id",
                Language.getString("notification_channel_geofence", this), NotificationManager.IMPORTANCE_HIGH);

            final NotificationChannel generalNotificationChannel = new NotificationChannel("general_notification_channel_id",
                Language.getString("notification_channel_general", this), NotificationManager.IMPORTANCE_DEFAULT);

            final NotificationChannel parkingBeaconNotificationChannel = new NotificationChannel("parking_beacon_notification_channel_id",
                Language.getString("notification_channel_e_parking", this), NotificationManager.IMPORTANCE_HIGH);

            geofenceNotificationChannel.enableVibration(true);
            generalNotificationChannel.enableVibration(true);
            parkingBeaconNotificationChannel.enableVibration(true);

            // Creating a channel whose id already exists updates its name, so calling this again
            // after a language change renames the existing channels.
            notificationManager.createNotificationChannel(geofenceNotificationChannel);
            notificationManager.createNotificationChannel(generalNotificationChannel);
            notificationManager.createNotificationChannel(parkingBeaconNotificationChannel);
        }

    }

    /**
     * Last stored fast park status result.
     */
    public static ApiResultClass.FastParkStatusResult mFastParkStatusResult;

    /**
     * The result is stored before the broadcast, so receivers can read mFastParkStatusResult when
     * the intent arrives.
     */
    public void setFastParkStatusResult(ApiResultClass.FastParkStatusResult result) {
        mFastParkStatusResult = result;

        // send broadcast if receiver is available
        Intent i = new Intent("broadcast_fast_park_status_update");
        MyLocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * A no-argument Handler binds to the thread that creates the application, the main thread, so
     * the countdown ticks run there.
     */
    private Handler parkingReservationCountdownHandler = new Handler();

    /**
     * Milliseconds left in the session; -1 means no countdown is running.
     */
    public static long parkingReservationRemainingTime = -1;
    /**
     * Ticks once a second for as long as it is posted. Each tick takes 1000 off while at least
     * 1000 remains, and the tick that drops the value below 1000 sends the expiry broadcast once.
     * For example, notifyIn 2500 gives 1500, then 500 with the broadcast, and after that the value
     * no longer changes. The runnable keeps reposting itself past expiry until stop or onTerminate
     * removes it.
     */
    private Runnable parkingReservationCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (parkingReservationRemainingTime >= 1000) {
                parkingReservationRemainingTime -= 1000;
                if (parkingReservationRemainingTime < 1000) {
                    Intent i = new Intent("parking_reservation_session_expired");
                    MyLocalBroadcastManager.getInstance(getInstance()).sendBroadcast(i);
                }
            }
            parkingReservationCountdownHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Removing any pending tick first keeps a single chain of ticks when this is called again, and
     * the first tick comes one second after the call. A notifyIn below 1000, zero included, is
     * never decremented and so never broadcasts.
     */
    public void startParkingReservationCountdown(long notifyIn) {
        parkingReservationRemainingTime = notifyIn;
        parkingReservationCountdownHandler.removeCallbacks(parkingReservationCountdownRunnable);
        parkingReservationCountdownHandler.postDelayed(parkingReservationCountdownRunnable, 1000);
    }

    public void stopParkingReservationCountdown() {
        // Resetting to -1 shows readers of the static field that no countdown is running.
        parkingReservationRemainingTime = -1;
        parkingReservationCountdownHandler.removeCallbacks(parkingReservationCountdownRunnable);
    }

    private static void removeSmartParkNotification() {
        SmartParkNotification.INSTANCE.remove();
    }

    /**
     * A non-empty reservation that is not in gate (re)schedules the reminder, using the
     * before-expiry value from the smart parking info for the current language (if that info is
     * not loaded, the reminder is left as it is); otherwise it is removed. A refresh of the same
     * reservation leaves a reminder on show.
     */
    private static void setSmartParkNotification() {
        if (!parkingReservation.isEmpty() && !parkingReservation.isInGate()) {
            SmartParkingStaticInfoResponse info = getSmartParkingStaticInfo();
            if (info != null) {
                SmartParkNotification.INSTANCE.add(parkingReservation, info.getBeforeReservationExpired());
            }
        } else {
            removeSmartParkNotification();
        }
    }

    /**
     * A null response is ignored and the previous timer info kept; a stored response also
     * refreshes the reminder notification.
     */
    public static void setParkingTimerInfo(ExtendReservationTimerInfoResponse info) {
        if (info == null)
            return;

        parkingTimerInfo = info;
        setSmartParkNotification();
    }

    public static void setParkingReservation(ParkingReservation reservation) {
        // Ignoring null keeps the stored reservation non-null.
        if (reservation == null)
            return;

        // Store reservation
        parkingReservation = reservation;

        // The reminder notification is updated from the new reservation before any broadcast goes
        // out.
        setSmartParkNotification();

        // Scanning is skipped only when every test fails: a non-empty, not reserved reservation
        // that is in the gate with its unlock timed out, while touch-free parking is off. Any
        // single difference, for example an empty reservation, is enough to ask for location and
        // Bluetooth and start scanning for an active member.
        if (parkingReservation.isEmpty()
            || parkingReservation.isReserved()
            || !parkingReservation.isInGate()
            || !parkingReservation.isUnlockTimedOut()
            || Preferences.getIsParkUsingTouchFree(MiraApplication.getInstance())) {
            // Needs loaded member info; when there is none, nothing is sent or started.
            if (ApiDataManager.getMemberInfo() != null && ApiDataManager.getMemberInfo().result.data.isStatusActive()) {

                Intent i = new Intent("need_location_and_bluetooth");
                MyLocalBroadcastManager.getInstance(getInstance()).sendBroadcast(i);

                // getInstance() is used because this method is static.
                getInstance().startSmartParkingBeaconScanning();
            }
        }

        // A non-empty reservation skips the record lookup; only the "parking_reservation_updated"
        // broadcast is sent for it.
        if (!parkingReservation.isEmpty()) {
            MyLocalBroadcastManager.getInstance(getInstance()).sendBroadcast(new Intent("parking_reservation_updated"));
            return;
        }

        // For an empty reservation, the record is looked up by the octopus number unless
        // touch-free parking is on, in which case the last entered car plate is used.
        if (!Preferences.getIsParkUsingTouchFree(MiraApplication.getInstance())) {
            Observable<String> octopusNumber = APIManager.INSTANCE.getOctopusNumber(getInstance());

            // A null observable means there is no number to look up, so no record request is made.
            if (octopusNumber != null) {
                Observable<Boolean> parkingRecord =
                        octopusNumber
                                .flatMap(new Function<String, ObservableSource<Boolean>>() {
                                    @Override
                                    public ObservableSource<Boolean> apply(String s) throws Exception {
                                        // A null or empty number raises an error, which
                                        // IgnoreErrorCallback swallows, so the record request is
                                        // never sent.
                                        if (s == null || s.isEmpty()) {
                                            throw new Exception();
                                        }
                                        return APIManager.INSTANCE.getPGSParkingRecord(s).map(new Function<PGSParkingRecord, Boolean>() {
                                            @Override
                                            public Boolean apply(PGSParkingRecord pgsParkingRecord) throws Exception {
                                                // Each record is reduced to whether the car is
                                                // parked.
                                                return pgsParkingRecord.isCarParked();
                                            }
                                        });
                                    }
                                });

                parkingRecord.subscribe(new SelfDisposeObserver<>(new Function1<Boolean, Unit>() {
                    @Override
                    public Unit invoke(Boolean parked) {
                        return Unit.INSTANCE;
                    }
                }, new IgnoreErrorCallback()));
            }
        } else {
            String plateNo = Preferences.getLastEnteredCarPlateNumber(getInstance());
            Observable<Boolean> parkingRecord = APIManager.INSTANCE.getPGSParkingRecordByCarPlate(plateNo)
                    .map(new Function<PGSParkingRecord, Boolean>() {
                        @Override
                        public Boolean apply(PGSParkingRecord t) throws Exception {
                            return t.isCarParked();
                        }
                    });

            parkingRecord.subscribe(new SelfDisposeObserver<>(new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean parked) {
                    return Unit.INSTANCE;
                }
            }, new IgnoreErrorCallback()));
        }


        // This broadcast goes out right after subscribing, without waiting for the record lookup
        // to finish.
        Intent i = new Intent("parking_reservation_updated");
        MyLocalBroadcastManager.getInstance(getInstance()).sendBroadcast(i);
    }

    public static ParkingReservation getParkingReservation() {
        return parkingReservation;
    }

    public static ExtendReservationTimerInfoResponse getParkingTimerInfo() {
        return parkingTimerInfo;
    }

    /**
     * Sends three independent requests, one per language code, and each writes only its own cache
     * slot. A failure is ignored and leaves that slot as it was. Called at start-up and again on
     * each language change.
     */
    public void updateSmartParkingStaticInfo() {

        APIManager.INSTANCE.getSmartParkingStaticInfo(this, "en")
            .subscribe(new SelfDisposeObserver<>(new Function1<SmartParkingStaticInfoResponse, Unit>() {
                @Override
                public Unit invoke(SmartParkingStaticInfoResponse response) {
                    smartParkingStaticInfoEn = response;

                    return Unit.INSTANCE;
                }
            }, new IgnoreErrorCallback()));

        APIManager.INSTANCE.getSmartParkingStaticInfo(this, "tc")
            .subscribe(new SelfDisposeObserver<>(new Function1<SmartParkingStaticInfoResponse, Unit>() {
                @Override
                public Unit invoke(SmartParkingStaticInfoResponse response) {
                    smartParkingStaticInfoTc = response;

                    return Unit.INSTANCE;
                }
            }, new IgnoreErrorCallback()));

        APIManager.INSTANCE.getSmartParkingStaticInfo(this, "sc")
            .subscribe(new SelfDisposeObserver<>(new Function1<SmartParkingStaticInfoResponse, Unit>() {
                @Override
                public Unit invoke(SmartParkingStaticInfoResponse response) {
                    smartParkingStaticInfoSc = response;

                    return Unit.INSTANCE;
                }
            }, new IgnoreErrorCallback()));

    }

    /**
     * Uses the same per-language pattern as the smart parking info, but the language receiver does
     * not refetch these, so a failed slot stays null until this method runs again.
     */
    public void updateMembershipText() {

        APIManager.INSTANCE.getMembershipText(this, "en")
            .subscribe(new SelfDisposeObserver<>(new Function1<MembershipTextResponse, Unit>() {
                @Override
                public Unit invoke(MembershipTextResponse response) {
                    membershipTextEn = response;
                    return Unit.INSTANCE;
                }
            }, new IgnoreErrorCallback()));

        APIManager.INSTANCE.getMembershipText(this, "tc")
            .subscribe(new SelfDisposeObserver<>(new Function1<MembershipTextResponse, Unit>() {
                @Override
                public Unit invoke(MembershipTextResponse response) {
                    membershipTextTc = response;
                    return Unit.INSTANCE;
                }
            }, new IgnoreErrorCallback()));

        APIManager.INSTANCE.getMembershipText(this, "sc")
            .subscribe(new SelfDisposeObserver<>(new Function1<MembershipTextResponse, Unit>() {
                @Override
                public Unit invoke(MembershipTextResponse response) {
                    membershipTextSc = response;
                    return Unit.INSTANCE;
                }
            }, new IgnoreErrorCallback()));
    }

    /**
     * Same per-language pattern; it is not refetched on a language change either.
     */
    public void updateVIPParkingInfo() {

        APIManager.INSTANCE.getVIPParkingInfo(this, "en")
            .subscribe(new SelfDisposeObserver<>(new Function1<VIPParkingInfoResponse, Unit>() {
                @Override
                public Unit invoke(VIPParkingInfoResponse response) {
                    vipParkingInfoEn = response;
                    return Unit.INSTANCE;
                }
            }, new IgnoreErrorCallback()));

        APIManager.INSTANCE.getVIPParkingInfo(this, "tc")
            .subscribe(new SelfDisposeObserver<>(new Function1<VIPParkingInfoResponse, Unit>() {
                @Override
                public Unit invoke(VIPParkingInfoResponse response) {
                    vipParkingInfoTc = response;
                    return Unit.INSTANCE;
                }
            }, new IgnoreErrorCallback()));

        APIManager.INSTANCE.getVIPParkingInfo(this, "sc")
            .subscribe(new SelfDisposeObserver<>(new Function1<VIPParkingInfoResponse, Unit>() {
                @Override
                public Unit invoke(VIPParkingInfoResponse response) {
                    vipParkingInfoSc = response;
                    return Unit.INSTANCE;
                }
            }, new IgnoreErrorCallback()));
    }



    /**
     * Sets the flag from the response; on failure the flag keeps its previous value, false at
     * start.
     */
    public void updateSmartParkStatus() {

        APIManager.INSTANCE.getSmartParkStatus(this)
            .subscribe(new SelfDisposeObserver<>(new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean response) {
                    isParkingReservationEnabled = response;
                    return Unit.INSTANCE;
                }
            }, new IgnoreErrorCallback()));

    }


    /**
     * Returns the slot for currentLanguage, which is null while its request is pending or after it
     * failed. An unknown code such as "fr" reaches the default case and gets the tc slot.
     */
    public static SmartParkingStaticInfoResponse getSmartParkingStaticInfo() {

        switch (currentLanguage) {
            case "en":
                return smartParkingStaticInfoEn;

            case "sc":
                return smartParkingStaticInfoSc;

            default:
            case "tc":
                return smartParkingStaticInfoTc;
        }
    }

    /**
     * Same language lookup as the smart parking info, with the same null while the slot is
     * unloaded.
     */
    public static MembershipTextResponse getMembershipText() {

        switch (currentLanguage) {
            case "en":
                return membershipTextEn;

            case "sc":
                return membershipTextSc;

            default:
            case "tc":
                return membershipTextTc;
        }
    }

    /**
     * Same language lookup; isVIPParkingOpen turns a null from here into false.
     */
    public static VIPParkingInfoResponse getVIPParkingInfo() {

        switch (currentLanguage) {
            case "en":
                return vipParkingInfoEn;
            case "sc":
                return vipParkingInfoSc;
            default:
            case "tc":
                return vipParkingInfoTc;
        }
    }

    /**
     * Returns false when the VIP info for the current language has not loaded or its result is
     * null, and otherwise the result itself.
     */
    public static boolean isVIPParkingOpen() {
        VIPParkingInfoResponse vipInfo = getVIPParkingInfo();
        Boolean result = vipInfo == null ? Boolean.FALSE : vipInfo.getResult();
        return result != null ? result : false;
    }

    /**
     * Only a return value of 0 from bluetoothState starts the service. From API 26 the service must
     * be started as a foreground service.
     */
    public void startSmartParkingBeaconScanning() {
        // In any other Bluetooth state nothing starts. When Bluetooth later turns on, the
        // Bluetooth receiver refreshes the reservation, and setParkingReservation can call this
        // method again.
        if (BLEManager.INSTANCE.bluetoothState() == BLEManager.BLUETOOTH_ON) {
            // Success, go straight to smart parking scanning
            // Start foreground service to scanning BLE devices
            Intent intent = new Intent(instance, ForegroundBeaconService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                instance.startForegroundService(intent);
            } else {
                instance.startService(intent);
            }

        }
    }

    /** The member's reservation from CRS (stored by setParkingReservation) and its extension timer info. */
    public void refreshParkingReservationRecord() {
        // Two independent requests that may finish in either order. The record goes through
        // SetParkingReservationCallback into setParkingReservation, and a disabled-reservation
        // error stores a new default reservation. The timer info goes to setParkingTimerInfo, and
        // its errors are ignored.
        APIManager.INSTANCE.getParkingReservationRecord(this)
            .subscribe(new SelfDisposeObserver<>(new SetParkingReservationCallback(this), new ReservationErrorCallback(this)));
        APIManager.INSTANCE.getExtendReservationTimerInfo(this)
            .subscribe(new SelfDisposeObserver<>(new SetTimerInfoCallback(), new IgnoreErrorCallback()));
    }

    private void getInnerParkingBeacons() {
        // Private and called only from onCreate; on failure the address list stays empty.
        APIManager.INSTANCE.getInnerParkingBeaconMacAddresses()
            .subscribe(new SelfDisposeObserver<>(new InnerBeaconAddressesCallback(this), new InnerBeaconErrorCallback(this)));
    }

    /** Cancels the reservation of the given id (the reservation screen passes its current reservation's id). */
    public void cancelParkingReservation(String lotCategory) {
        if (lotCategory == null) return; // the form was left before a reservation was made
        // The result is only logged and errors are dropped, so the stored reservation is not
        // changed by this call.
        APIManager.INSTANCE.cancelReservation(this, lotCategory)
            .subscribe(new SelfDisposeObserver<>(new CancelReservationResultCallback(this), new CancelReservationErrorCallback(this)));
    }

    /**
     * On a language change, channel names are updated, smart parking info is refetched and the
     * parking SDK speaks the new language. Membership text and VIP info keep their cached values.
     */
    private BroadcastReceiver languageUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            updateNotificationChannel();
            updateSmartParkingStaticInfo();
            // The SDK is told only if it has been built; otherwise startValbeVelSDK sets the
            // language when it builds.
            if (Valbevel.isInstance()) {
                Valbevel.getInstance().setLanguage(getValbeVelLanguage());
            }
        }
    };

    private BroadcastReceiver bluetoothUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra reads as ERROR and falls into the default case.
            final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            switch (bluetoothState) {
                case BluetoothAdapter.STATE_ON:
                    // Only a change to on triggers a refresh, and that refresh can start beacon
                    // scanning now that Bluetooth is available.
                    refreshParkingReservationRecord();
                    break;

                default:
                    break;
            }
        }
    };

}
