/*
 * Fragment base that, on each resume, asks the server for the login status of this device and, on
 * a result of 0, signs the member out locally and remotely. The flow runs from
 * checkIsDuplicateLogin to doMemberLogout, which starts the remote logout; that task's completion
 * calls getAuthKey. getAuthKey stores the returned key and sends MainActivity back to its top
 * screen. The status and auth-key tasks are held in fields so onPause can cancel them. A server
 * alert is shown, and dismissing it closes a parking reservation host.
 */
package com.dradavex.miraplace.base;

import android.content.Intent;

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

public abstract class BaseAutoLogoutFragment extends BaseControlToolbarFragment {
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
        // Cancelled tasks skip onPostExecute, so a late response neither logs out nor navigates
        // while paused; the remote logout started by doMemberLogout is not held here and keeps
        // running.
        if (mGetLoginStatusTask != null)
            mGetLoginStatusTask.cancel(true);
        if (mGetAuthInfoTask != null)
            mGetAuthInfoTask.cancel(true);

        super.onPause();
    }



    public void checkIsDuplicateLogin() {
        // Without member info there is no session to check, so no request is made.
        if(ApiDataManager.getMemberInfo() == null)
        {
            return ;
        }
        if (getContext() == null || getActivity() == null) {
            return;
        }
        // Only one status request is kept; a resume while one is pending replaces it.
        if (mGetLoginStatusTask != null) {
            mGetLoginStatusTask.cancel(true);
        }
        mGetLoginStatusTask = new ConnectionManager.GetLoginStatusTask(new ApiResultClass.GetLoginStatusParams(Preferences.getUDID(getContext()))) {
            @Override
            public void onPostExecute(ApiResultClass.GetLoginStatusResult result) {
                super.onPostExecute(result);
                // Only a result value of 0 logs out; a null result or any other value leaves the
                // session alone.
                if (result != null && result.result == 0) {
                    // The fragment may have detached while the request ran, and doMemberLogout
                    // needs a context.
                    if (getContext() == null) {
                        return;
                    }

                    doMemberLogout();


                    if (result.alert != null && getActivity() != null && getContext() != null) {
                        ((BaseActivity) getActivity()).showDialogOnlyWhenResumed(new BaseAlertDialog.Builder(getContext(), result.alert.content)
                                .cancelExecuteDismiss()
                                .setDismissAction(new Function0<Unit>() {
                                    @Override
                                    public Unit invoke() {
                                        // Dismissing the alert closes the host only when it is the
                                        // parking reservation screen.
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


        mGetAuthInfoTask = new ConnectionManager.GravitasGetAuthInfoTask() {
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);

                if (result != null && result.length() > 0) {
                    Preferences.setAuthKey(MiraApplication.getInstance(), result);

                    if (getActivity() instanceof MainActivity) {
                      ((MainActivity) getActivity()).backToTopFragmentAfterAutoLogout();
                    }
                }
            }
        };
        mGetAuthInfoTask.execute();
    }



    private void doMemberLogout() {
        // The remote logout starts first and is asynchronous, ending in a fresh auth-key request;
        // the local clearing below runs without waiting for it.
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
        // Components registered for this action on the local broadcast manager are told of the
        // logout once local state is cleared.
        Intent intent = new Intent("broadcast_being_logged_out");

        MyLocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

    }


    /**
     * GRAVITAS 登出
     */

    public void logoutGravitasAcc()
    {
        new ConnectionManager.GravitasLogoutTask(new ApiResultClass.GravitasLogoutParam(Preferences.getUDID(getContext()))) {
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);
                getAuthKey();
            }
        }.execute();
    }


}
