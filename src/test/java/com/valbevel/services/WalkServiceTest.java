/*
 * Counts the application's registered receivers whose filter has the walk sensor register action,
 * before and after a create-and-destroy cycle of WalkService. Equal counts show that the service
 * leaves no such receiver registered once destroyed.
 */
package com.valbevel.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.valbevel.broadcast.BroadcastAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The step counter service listens for the walk sensor broadcasts only while it lives. */
@RunWith(RobolectricTestRunner.class)
public class WalkServiceTest {

    private static long walkReceivers(Application app) {
        // Only receivers whose IntentFilter has the walk register action are counted; other
        // registered receivers are ignored.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(BroadcastAction.WalkSensorAction.ACTION_WALK_SENSOR_REGISTER.getVal())).count();
    }

    @Test
    public void aDestroyedServiceNoLongerListens() {
        Application app = RuntimeEnvironment.getApplication();
        // The baseline is taken first because the application may already hold such receivers from
        // elsewhere.
        long before = walkReceivers(app);
        Robolectric.buildService(WalkService.class).create().destroy();
        assertEquals(before, walkReceivers(app));
    }
}
