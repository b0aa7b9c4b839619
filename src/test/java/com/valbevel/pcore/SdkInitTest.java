package com.valbevel.pcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valbevel.utils.database.ParkingLaneStore;
import com.valbevel.utils.database.PreferencesDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import stubserver.ServerTestRunner;

import java.io.File;

/** SDK initialisation: the first run imports garageData.ini, a later run the server's newer data; the maps are downloaded. */
@RunWith(ServerTestRunner.class)
public class SdkInitTest {

    @Test
    public void firstRunFromTheIniThenFromTheServerWithTheMaps() throws Exception {
        // The server holds the ini's version: the first run imports the ini and the server has nothing newer.
        SdkHost.server().store.data("garage").getAsJsonObject().addProperty("dataVer", 0);
        SdkHost host = new SdkHost();
        new PreferencesDao(org.robolectric.RuntimeEnvironment.getApplication()).setDataVer(-1); // a first run: no garage data stored yet
        Valbevel sdk = host.build("M1000001");
        PreferencesDao prefs = new PreferencesDao(host.activity);
        assertEquals(0f, prefs.getDataVer(), 0);
        assertEquals("MP01", prefs.getGarageId());
        assertEquals(12, new ParkingLaneStore(host.activity).getAll().size());
        File maps = host.activity.getDir("parking_map", Context.MODE_PRIVATE);
        SdkHost.idle(10, () -> new File(maps, "MP01_B3.svg").isFile());
        assertTrue(new File(maps, "MP01_B2.svg").isFile() && new File(maps, "MP01_B3.svg").isFile());
        sdk.close();

        SdkHost.server().store.data("garage").getAsJsonObject().addProperty("dataVer", 1);
        new File(maps, "MP01_B2.svg").delete();
        host.build("M1000001");
        SdkHost.idle(10, () -> new File(maps, "MP01_B2.svg").isFile());
        assertTrue(new File(maps, "MP01_B2.svg").isFile());
        assertEquals(1f, prefs.getDataVer(), 0);
        Valbevel.getInstance().close();
    }
}
