/*
 * Success handler for the extension timer info request: it passes the response to
 * MiraApplication.setParkingTimerInfo, which ignores null and otherwise refreshes the reminder.
 */
package com.dradavex.miraplace;

import com.dradavex.miraplace.model.ExtendReservationTimerInfoResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class SetTimerInfoCallback implements Function1<ExtendReservationTimerInfoResponse, Unit> {

    @Override
    public Unit invoke(ExtendReservationTimerInfoResponse info) {
        MiraApplication.setParkingTimerInfo(info);

        return Unit.INSTANCE;
    }
}
