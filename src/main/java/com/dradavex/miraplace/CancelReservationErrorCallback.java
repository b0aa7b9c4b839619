/*
 * Error handler for the cancel-reservation request made by MiraApplication: it takes the failure
 * and returns Unit without acting on it.
 */
package com.dradavex.miraplace;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class CancelReservationErrorCallback implements Function1<Throwable, Unit> {

    final MiraApplication app;

    CancelReservationErrorCallback(MiraApplication app) {
        this.app = app;
    }

    @Override
    public Unit invoke(Throwable throwable) {
        return Unit.INSTANCE;
    }
}
