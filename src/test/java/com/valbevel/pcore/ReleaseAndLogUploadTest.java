/*
 * Checks that closing the SDK takes the car out of the lot, ends the instance and uploads its log.
 * SdkHost.start builds the SDK with garage data and bound services, and the car is put in the lot
 * first. After close, the test waits for the stub server's garage store to gain an opinion entry
 * naming the member and mentioning onDestroy, whose logFile names a zip among the uploaded logs.
 */
package com.valbevel.pcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valbevel.utils.enums.NSEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import stubserver.ServerTestRunner;

import java.io.File;
import java.util.zip.ZipFile;

/** close(): the SDK is released (car out of the lot, no instance) and its log goes up: zip to uploadLog, then user_opinion. */
@RunWith(ServerTestRunner.class)
public class ReleaseAndLogUploadTest {

    @Test
    public void closeReleasesTheSdkAndUploadsItsLog() throws Exception {
        SdkHost host = new SdkHost();
        Valbevel sdk = host.start("M1000001");
        assertEquals("", sdk.setCarPositionState(NSEnum.InLot.getVal()));
        JsonArray opinions = SdkHost.server().store.data("garage").getAsJsonObject().getAsJsonArray("opinions");
        // The count is taken after the car enters the lot, so only entries added by close() count;
        // idle re-reads size() on this same JsonArray from the server store.
        int before = opinions.size();

        sdk.close();
        assertFalse(Valbevel.isInstance());
        // The listener's last recorded event must be the out-of-lot position, so close reports the
        // car leaving before the instance goes.
        assertEquals("position " + NSEnum.OutLot.getVal(), host.events.get(host.events.size() - 1));
        SdkHost.idle(15, () -> opinions.size() > before);
        JsonObject opinion = opinions.get(opinions.size() - 1).getAsJsonObject();
        assertEquals("M1000001", opinion.get("memberID").getAsString());
        assertTrue(opinion.get("opinion").getAsString().contains("onDestroy"));
        // The stored file's name is the member prefix followed by the logFile value from the
        // opinion.
        File zip = new File(SdkHost.server().store.files("garage-logs"), "M1000001_" + opinion.get("logFile").getAsString());
        assertTrue(opinion.get("logFile").getAsString().startsWith("1.8_M1000001_"));
        // Opening the ZipFile throws if the file is missing or not a valid zip, so opening and
        // closing it is the whole check.
        new ZipFile(zip).close();
    }
}
