/*
 * Tab-fragment version of the auto-logout check. Each resume queries the login status for this
 * device. On a result of 0 it clears the local session, logs out remotely and then fetches a new
 * auth key. Pending status and auth-key tasks are cancelled in onPause. It also routes the
 * location-permission result to an overridable hook and leaves doMemberLogout open to subclasses.
 */
package com.dradavex.miraplace.base;

import com.dradavex.miraplace.Constants;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.MyLocalBroadcastManager;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.activity.MainActivity;
import com.dradavex.miraplace.api.ApiDataManager;
import com.dradavex.miraplace.api.ApiResultClass;
import com.dradavex.miraplace.api.ConnectionManager;
import com.dradavex.miraplace.fragment.home.HomeContainerFragment;
import com.dradavex.miraplace.fragment.member.MemberContainerFragment;
import com.dradavex.miraplace.fragment.member.smartparking.fastpark.FastParkBannerFragment;
import com.dradavex.miraplace.fragment.member.smartparking.reservation.ParkingReservationActivity;
import com.dradavex.miraplace.model.ParkingReservation;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public abstract class BaseAutoLogoutTabFragment extends BaseTabFragment {

    // 判斷 重覆登入
    ConnectionManager.GetLoginStatusTask mGetLoginStatusTask;
    // 取的 新的 authkey
    ConnectionManager.GravitasGetAuthInfoTask mGetAuthInfoTask;

    @Override
    public void onResume() {
        super.onResume();
        checkIsDuplicateLogin();
    }

    @Override
    public void onPause() {
        // Cancelled tasks skip onPostExecute, so a response arriving after pause neither logs out
        // nor navigates.
        if (mGetLoginStatusTask != null) {
            mGetLoginStatusTask.cancel(true);
        }
        if (mGetAuthInfoTask != null) {
            mGetAuthInfoTask.cancel(true);
        }
        super.onPause();
    }


    public void checkIsDuplicateLogin() {
        // Returns without a request when no member info is loaded; the next check also skips it
        // when the fragment has no context or activity.
        if(ApiDataManager.getMemberInfo() == null)
        {
            return ;
        }
        if (getContext() == null || getActivity() == null) {
            return;
        }


        // A pending status request from an earlier resume is cancelled so at most one result can
        // trigger logout.
        if (mGetLoginStatusTask != null) {
            mGetLoginStatusTask.cancel(true);
        }
        mGetLoginStatusTask = new ConnectionManager.GetLoginStatusTask(new ApiResultClass.GetLoginStatusParams(Preferences.getUDID(getContext()))) {
            @Override
            public void onPostExecute(ApiResultClass.GetLoginStatusResult result) {
                super.onPostExecute(result);
                // Anything but a non-null result with value 0 is ignored.
                if (result != null && result.result == 0) {
                    // The response can arrive after the fragment detached; doMemberLogout and the
                    // dialog both need the context.
                    if (getContext() == null) {
                        return;
                    }

                    doMemberLogout();


                    // The alert appears only when the server sent one; the logout itself has
                    // already happened either way.
                    if (result.alert != null && getActivity() != null && getContext() != null) {
                        ((BaseActivity) getActivity()).showDialogOnlyWhenResumed(new BaseAlertDialog.Builder(getContext(), result.alert.content)
                                .cancelExecuteDismiss()
                                .setDismissAction(new Function0<Unit>() {
                                    @Override
                                    public Unit invoke() {
                                        if (getActivity() instanceof ParkingReservationActivity) {
                                            getActivity().finish();
                                        }
                                        return Unit.INSTANCE;
                                    }
                                }).build());
                    }
                }
            }
        };
        mGetLoginStatusTask.execute();
    }



    /**
     * 取的 新的 authkey
     */

    public void getAuthKey() {


        // Assigned to the field so onPause can cancel it; a null or empty key is not stored and
        // triggers no navigation.
        mGetAuthInfoTask = new ConnectionManager.GravitasGetAuthInfoTask() {
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result != null && result.length() > 0) {

                    Preferences.setAuthKey(MiraApplication.getInstance(), result);
                    // Only MainActivity has tabs to reset; other hosts (e.g. the reservation screen) close on the alert.
                    if (getActivity() instanceof MainActivity) {
                       ((MainActivity) getActivity()).backToTopFragmentAfterAutoLogout();
                    }
                }
            }
        };
        mGetAuthInfoTask.execute();
    }



    /**
     * Protected so tab subclasses can add steps; an override that skips super loses both the
     * remote logout and the local clearing.
     */
    protected void doMemberLogout() {
        // Starts the asynchronous remote logout first; the preference and in-memory clearing below
        // does not wait for it.
        logoutGravitasAcc();
        FastParkBannerFragment.setFastParkCoupon(null);
        Preferences.setLoggedIn(getContext(), false);
        Preferences.setCRSToken(getContext(),"");
        Preferences.setAuthKey(getContext(),null);
        ApiDataManager.setMemberInfo(null);
        MiraApplication.getAuthKey();
        MiraApplication.setParkingReservation(new ParkingReservation()); //停車登出後，清空已登入帳號的訂位資訊
        MemberContainerFragment.reset = true;
        HomeContainerFragment.reset = true;
        MiraApplication.instance.stopValbeVelSDK();
        // Listeners on the local broadcast manager for this action are notified only after the
        // local state above is cleared.
        Intent intent = new Intent("broadcast_being_logged_out");
        MyLocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code LOCATION_PERMISSION_CODE goes to onLocationPermissionResult; only the first grant result
        // counts, and an empty result counts as denied.
        if(requestCode == Constants.LOCATION_PERMISSION_CODE){
            if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                onLocationPermissionResult(true);
            }else{
                onLocationPermissionResult(false);
            }

        }
        else{
            super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }

    /**
     * Empty by default; subclasses override it to act on the location permission decision
     * delivered by onRequestPermissionsResult.
     */
    public  void   onLocationPermissionResult(Boolean isGranted){

    }


    /**
     * GRAVITAS 登出
     */

    public void logoutGravitasAcc()
    {
        // The logout task is not stored, so onPause cannot cancel it; when it finishes, whatever
        // its result, getAuthKey requests a new key.
        new ConnectionManager.GravitasLogoutTask(new ApiResultClass.GravitasLogoutParam(Preferences.getUDID(getContext()))) {
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);
                getAuthKey();
            }
        }.execute();
    }
}
