package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The garage server of the parking SDK, through HTTP as the SDK calls it (form POSTs to /garage/app.php and local.php). */
public class GarageServerTest {
    StubServer server;

    @Before
    public void start() throws Exception {
        server = StubServer.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    String post(String path, String form) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.base() + path))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    JsonObject page(String script, String page, String form) throws Exception {
        return JsonParser.parseString(post("garage//" + script + "?page=" + page, form)).getAsJsonObject();
    }

    @Test
    public void trackingInsertThenSpaceTrackingGivesTheCarsBay() throws Exception {
        assertEquals("102026", page("local.php", "space_tracking_lite", "memberID=M1000001&recordID=&now_datetime=0").get("response").getAsString());
        String pData = "[{\"floor\":\"B3\",\"area\":\"A\",\"id\":\"001\",\"E\":12,\"time\":\"t\"},{\"floor\":\"B3\",\"area\":\"A\",\"id\":\"002\",\"E\":30,\"time\":\"t\"}]";
        JsonObject insert = page("local.php", "parking_tracking_insert", "memberID=M1000001&N_data=%5B%5D&P_data=" + java.net.URLEncoder.encode(pData, "UTF-8")
                + "&reserved_id=&reserved_device=&locker_ip=&locker_off=-1&isOutGate=no");
        String recordID = insert.getAsJsonObject("response").get("recordID").getAsString();
        JsonObject car = page("local.php", "space_tracking_lite", "memberID=M1000001&recordID=" + recordID + "&now_datetime=0").getAsJsonObject("response");
        assertEquals("B3A002", car.get("device_id").getAsString());
        assertEquals("P", car.get("parking_type").getAsString());
        assertEquals("0", page("local.php", "get_one_space_status", "memberID=M1000001&device_id=B3A002").getAsJsonObject("response").get("BayStatus").getAsString());
    }

    @Test
    public void reservationReleasedByCrsIsNoLongerValid() throws Exception {
        String token = server.store.crsToken("M1000001");
        JsonObject set = JsonParser.parseString(post("crs/app.php?page=reserve_set", "access_token=" + token + "&lan=EN&carPlate=AB1234&specialNeed=")).getAsJsonObject();
        JsonObject booked = set.getAsJsonObject("response").getAsJsonObject("reserve_data");
        JsonObject valid = page("app.php", "sdk_valid_reserve_record", "memberID=M1000001").getAsJsonObject("response").getAsJsonObject("reserve_data");
        assertEquals(booked.get("device_id").getAsString(), valid.get("device_id").getAsString());
        assertFalse(valid.get("sentinel_1").getAsString().isEmpty());
        String device = valid.get("device_id").getAsString();
        assertEquals("2", page("local.php", "get_one_space_status", "memberID=M1000001&device_id=" + device).getAsJsonObject("response").get("BayStatus").getAsString());

        post("crs/app.php?page=reserve_cancel", "access_token=" + token + "&lan=EN&reserve_id=" + booked.get("reserve_id").getAsString());
        JsonObject none = page("app.php", "sdk_valid_reserve_record", "memberID=M1000001");
        assertEquals("success", none.get("status").getAsString());
        assertFalse(none.has("response"));
        assertEquals("1", page("local.php", "get_one_space_status", "memberID=M1000001&device_id=" + device).getAsJsonObject("response").get("BayStatus").getAsString());
    }

    @Test
    public void lockerAnswersOkOnlyForABayLocker() throws Exception {
        assertEquals("OK", post("garage/socketclient.php?IP=10.20.2.1&Port=5000&Status=LockerOff", ""));
        assertEquals("Fail", post("garage/socketclient.php?IP=10.9.9.9&Port=5000&Status=LockerOff", ""));
    }

    @Test
    public void garageDataAndMapsMatchTheCrsBays() throws Exception {
        JsonObject data = page("app.php", "get_garage_data", "memberID=M1000001&garage_id=&dataVer=-1.0").getAsJsonObject("response");
        assertEquals("MP01", data.getAsJsonObject("garage_data").get("garage_id").getAsString());
        assertEquals("127.0.0.1:" + server.port(), data.getAsJsonObject("garage_data").get("garage_domain").getAsString());
        assertEquals("", page("app.php", "get_garage_data", "memberID=M1000001&garage_id=MP01&dataVer=1.0").get("response").getAsString());
        assertEquals(8, page("app.php", "parking_space_list", "memberID=M1000001&garage_id=MP01").getAsJsonArray("response").size());
        assertTrue(post("garage/maps/B2.svg", "").contains("id=\"p_001\" x=\"150\" y=\"80\""));
    }
}
