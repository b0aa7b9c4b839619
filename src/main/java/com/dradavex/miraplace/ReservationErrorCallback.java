/*
 * Failure handler for the reservation record request: only a ParkingReservationDisabledException
 * replaces the app's reservation, storing a freshly built one through setParkingReservation, and
 * any other error leaves it unchanged.
 */
package com.dradavex.miraplace;

import com.dradavex.miraplace.api.APIManager;
import com.dradavex.miraplace.model.ParkingReservation;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class ReservationErrorCallback implements Function1<Throwable, Unit> {

    final MiraApplication app;

    ReservationErrorCallback(MiraApplication app) {
        this.app = app;
    }

    @Override
    public Unit invoke(Throwable error) {

        if (error instanceof APIManager.ParkingReservationDisabledException) {
            MiraApplication.setParkingReservation(new ParkingReservation());
        }

        return Unit.INSTANCE;
    }
}
