/*
 * Result handler for the cancel-reservation request: it logs the returned Boolean under the
 * CancelReservation tag, for example "Cancel Parking reservation result:true", and changes no
 * state.
 */
package com.dradavex.miraplace;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class CancelReservationResultCallback implements Function1<Boolean, Unit> {

    final MiraApplication app;

    CancelReservationResultCallback(MiraApplication app) {
        this.app = app;
    }

    @Override
    public Unit invoke(Boolean aBoolean) {
        String message = "Cancel Parking reservation result:" + aBoolean;
        Log.i("CancelReservation", message);
        return Unit.INSTANCE;
    }
}
