/*
 * Failure handler for the inner parking beacon request: it logs a warning through DLog and leaves
 * MiraApplication's address list as it was, empty until a fetch succeeds.
 */
package com.dradavex.miraplace;

import com.dradavex.miraplace.extensions.DLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class InnerBeaconErrorCallback implements Function1<Throwable, Unit> {

    final MiraApplication app;

    InnerBeaconErrorCallback(MiraApplication app) {
        this.app = app;
    }

    @Override
    public Unit invoke(Throwable throwable) {
        DLog.w("InnerBeacons", "Failed to get inner beacon mac addresses");
        return Unit.INSTANCE;
    }
}
