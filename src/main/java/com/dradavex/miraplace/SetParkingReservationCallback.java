/*
 * Success handler for the reservation record request: it hands the received reservation to
 * MiraApplication.setParkingReservation, which stores it, updates the reminder notification and
 * broadcasts the change.
 */
package com.dradavex.miraplace;

import com.dradavex.miraplace.model.ParkingReservation;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class SetParkingReservationCallback implements Function1<ParkingReservation, Unit> {

    final MiraApplication app;

    SetParkingReservationCallback(MiraApplication app) {
        this.app = app;
    }

    @Override
    public Unit invoke(ParkingReservation p) {
        MiraApplication.setParkingReservation(p);

        return Unit.INSTANCE;
    }

}
