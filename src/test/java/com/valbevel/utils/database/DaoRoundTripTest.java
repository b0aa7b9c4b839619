/*
 * Writes through three DAOs over the SDK's database and reads the values back: the preferences
 * row, floor areas keyed by garage and floor, and lane nodes looked up by floor and then by
 * sequence id. Each test first closes and re-initialises the database, because DBHelper keeps a
 * single static one. Read-back goes through a new PreferencesDao instance, not the one that wrote.
 */
package com.valbevel.utils.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;

import org.robolectric.RuntimeEnvironment;

import com.valbevel.tools.AppContext;
import com.valbevel.utils.db.DBHelper;
import com.valbevel.utils.model.AreaData2;
import com.valbevel.utils.model.ParkingSpot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The SDK's tables in parkingtek.db: what is written is what is read back. */
@RunWith(RobolectricTestRunner.class)
public class DaoRoundTripTest {

    private Context context;

    @Before
    public void openFreshDatabase() {
        context = RuntimeEnvironment.getApplication();
        new AppContext(context);
        // the helper keeps one static database: close the one a previous test opened
        DBHelper.getDatabase(context).close();
        // initDatabase runs after the close, so each test works on a freshly opened database.
        DBHelper.initDatabase(context);
    }

    @Test
    public void preferencesRowStartsUnimportedAndKeepsWhatIsSet() {
        PreferencesDao prefs = new PreferencesDao(context);
        // a negative data version sends the first run to assets/garageData.ini
        assertTrue(prefs.getDataVer() < 0);
        assertEquals(false, prefs.getTrackingInsert());

        prefs.setGarageId("MP01");
        prefs.setDataVer(3f);
        prefs.setTrackingInsert(true);
        prefs.setLanguage("CHT");

        PreferencesDao again = new PreferencesDao(context);
        assertEquals("MP01", again.getGarageId());
        // After only setGarageId, the database name reads back as the same value as the garage id.
        assertEquals("MP01", again.getGarageDbName());
        assertEquals(3f, again.getDataVer(), 0f);
        assertTrue(again.getTrackingInsert());
        assertEquals("CHT", again.getLanguage());
    }

    @Test
    public void floorAreasAreStoredPerGarageAndFloor() {
        AreaData2 a = new AreaData2();
        a.setAreaId("A");
        a.setABayQty(4);
        AreaData2 b = new AreaData2();
        b.setAreaId("B");
        b.setABayQty(2);
        FloorAreaDao dao = new FloorAreaDao(context);
        // The two floats are stored with every area in the batch; the first reads back as the x
        // shift.
        assertTrue(dao.batchInsert("MP01", "B1", 10f, 20f, Arrays.asList(a, b)));

        // The stored areas are read back by garage and floor.
        List<AreaData2> b1 = dao.getByGarageFloor("MP01", "B1");
        assertEquals(2, b1.size());
        assertEquals(10f, b1.get(0).getX_Shift(), 0f);
        // A floor with no rows gives an empty list, not null.
        assertTrue(dao.getByGarageFloor("MP01", "B2").isEmpty());

        // updateFloorArea receives only the object, so its garage and floor are set on it first;
        // the row is then read back by garage, floor and area id.
        b.setGarage_id("MP01");
        b.setFloor("B1");
        b.setAvailableCount(1);
        assertTrue(dao.updateFloorArea(b));
        // The count is compared as an Integer, the getter's boxed value.
        assertEquals(Integer.valueOf(1), dao.getByGarageFloorArea("MP01", "B1", "B").getAvailableCount());
    }

    @Test
    public void laneNodesKeepTheirLinks() {
        ParkingSpot node = new ParkingSpot();
        node.setFloor("B1");
        node.setSensor_id("MPB1N02");
        node.setSeq_id(2);
        node.setX(400f);
        node.setNext_N(new int[]{1, 3});
        node.setPre_N(new String[]{"1", "3"});
        node.setT(new String[]{"1_3_S"});
        ParkingLaneStore store = new ParkingLaneStore(context);
        assertTrue(store.replaceAll(Arrays.asList(node)));

        SparseArray<ParkingSpot> b1 = store.getByFloor("B1");
        // The SparseArray is keyed by seq_id, so get(2) finds the node stored with sequence 2.
        ParkingSpot read = b1.get(2);
        assertEquals("MPB1N02", read.getSensor_id());
        // The link arrays must survive storage element for element.
        assertArrayEquals(new int[]{1, 3}, read.getNext_N());
        assertArrayEquals(new String[]{"1_3_S"}, read.getT());
        // A floor with no nodes gives an empty SparseArray.
        assertEquals(0, store.getByFloor("B2").size());
    }
}
