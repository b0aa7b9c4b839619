package com.valbevel.pcore;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.valbevel.utils.database.ParkingSpaceDetailDao;
import com.valbevel.utils.model.BaySensor;
import com.valbevel.utils.enums.NSEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import stubserver.ServerTestRunner;

import java.util.TreeMap;

/** The car into and out of the lot, and its size marking the bays it fits. */
@RunWith(ServerTestRunner.class)
public class CarPositionTest {

    @Test
    public void inAndOutOfTheLotWithTheCarsSize() throws Exception {
        SdkHost host = new SdkHost();
        Valbevel sdk = host.start("M1000001");
        assertEquals("", sdk.setCarPositionState(NSEnum.InLot.getVal()));
        assertEquals("202001", sdk.setCarPositionState(NSEnum.InLot.getVal()));
        assertEquals("202001", sdk.setCarPositionState(NSEnum.InLot_InParkingSpace.getVal()));
        assertEquals(NSEnum.InLot.getVal(), sdk.getCarPositionState());

        // 4.8 m x 1.9 m x 1.8 m: too big for the S bays (4.3 x 1.8 x 1.6), fits M and L.
        assertEquals("", sdk.withCar(4800, 1900, 1800));
        assertEquals("{B2 001=0, B2 002=1, B2 003=1, B2 004=1, B3 001=1, B3 002=1, B3 003=0, B3 004=1}", fits(host));
        assertEquals("202002", sdk.withCar(4800, 1900, 0));

        assertEquals("", sdk.setCarPositionState(NSEnum.OutLot.getVal()));
        assertEquals("[position 1, error 202001, error 202001, error 202002, position 4]", host.events.subList(host.events.size() - 5, host.events.size()).toString());
        // Out of the lot: the leaving is reported (isOutGate) and the size forgotten.
        JsonObject tracking = SdkHost.server().store.data("garage").getAsJsonObject().getAsJsonObject("tracking");
        SdkHost.idle(10, () -> tracking.has("M1000001"));
        assertEquals("yes", tracking.getAsJsonObject("M1000001").get("_isOutGate").getAsString());
        assertEquals(8, fits(host).split("=1").length - 1);
        SdkHost.idle(5, () -> !host.ble.get().isTrackingInsertRunning());
        sdk.close();
    }

    static String fits(SdkHost host) {
        TreeMap<String, Integer> fit = new TreeMap<>();
        for (BaySensor b : new ParkingSpaceDetailDao(host.activity).getAll()) fit.put(b.getFloor() + " " + b.getSpace_name(), b.getIsFitSize());
        return fit.toString();
    }
}
