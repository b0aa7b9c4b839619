/*
 * Success handler for the inner parking beacon request: it replaces MiraApplication's static
 * address list with the received list, storing that reference as given.
 */
package com.dradavex.miraplace;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

class InnerBeaconAddressesCallback implements Function1<List<String>, Unit> {

    final MiraApplication app;

    InnerBeaconAddressesCallback(MiraApplication app) {
        this.app = app;
    }

    @Override
    public Unit invoke(List<String> addresses) {
        MiraApplication.innerParkingBeaconMacAddresses = addresses;
        return Unit.INSTANCE;
    }
}
