package stubserver;

import static org.junit.Assert.assertEquals;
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

/** The e-parking replacement servers (CRS, PGS, Gravitas parking and card commands, LBMS parking) through HTTP; the encrypted
 * commands, made by the app's RSA, are tested in com.dradavex.miraplace.encryption.EncryptedGravitasRequestTest. */
public class ParkingServerTest {
    StubServer server;
    String key, amy, ben;

    @Before
    public void start() throws Exception {
        server = StubServer.start(0);
        key = post("gravitas", "application/x-www-form-urlencoded", "cmd=getAuthInfo").getAsJsonObject("result").get("key").getAsString();
        lbms("DoMemberLogin", "{\"email\":\"amy@example.com\",\"password\":\"amy12345\",\"android_id\":\"phone-1\"}");
        amy = post("gravitas", "application/x-www-form-urlencoded", "cmd=getCRSToken&uuid=phone-1&authKey=" + key).get("access_token").getAsString();
        ben = server.store.crsToken("M1000002");
    }

    @After
    public void stop() {
        Billing.approveCharges = false;
        server.stop();
    }

    JsonObject post(String path, String type, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.base() + path)).header("Content-Type", type);
        if (headers.length > 0) request.header(headers[0], headers[1]);
        return JsonParser.parseString(HttpClient.newHttpClient().send(request.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    JsonObject crs(String page, String token, String form) throws Exception {
        return post("crs/app.php?page=" + page, "application/x-www-form-urlencoded", "access_token=" + token + "&lan=EN&" + form);
    }

    JsonObject lbms(String command, String params) throws Exception {
        return post("lbms/", "application/json", "{\"command\":\"" + command + "\",\"key\":\"" + key + "\",\"params\":" + params + "}");
    }

    @Test
    public void noVacancyWhenNoFreeBayFitsTheCar() throws Exception {
        assertEquals("success", crs("user_car_set", amy, "op=add&isCarInDB=yes&carPlate=al1&carBrand=Toyota&carModel=Alphard&isDefaultCar=0").get("status").getAsString());
        JsonObject vip = crs("reserve_set", ben, "carPlate=VIP888&specialNeed=").getAsJsonObject("response").getAsJsonObject("reserve_data");
        assertEquals("B3B004", vip.get("device_id").getAsString()); // the plain large bay; the VIP one is kept for last
        JsonObject full = crs("reserve_set", amy, "carPlate=AL1&specialNeed=");
        assertEquals("fail", full.get("status").getAsString());
        assertEquals("104006", full.get("response").getAsString());
        assertEquals("B2", crs("reserve_set", amy, "carPlate=AB1234&specialNeed=1").getAsJsonObject("response").getAsJsonObject("reserve_data").get("floor").getAsString());
    }

    @Test
    public void aPlateIsRegisteredOnce() throws Exception {
        JsonObject duplicate = crs("user_car_set", amy, "op=add&isCarInDB=yes&carPlate=vip888&carBrand=BMW&carModel=320i&isDefaultCar=0");
        assertEquals("101060", duplicate.get("response").getAsString());
        assertEquals("This car plate is already registered.", duplicate.get("message").getAsString());
    }

    @Test
    public void freeParkingIsRedeemedOnceOnARecord() throws Exception {
        String epan = "100000000000000000000001", redeem = "{\"pc_id\":\"P1\",\"epan_no\":\"" + epan + "\",\"hour\":2,\"lang\":\"en\"}";
        String pgs = post("gravitas", "application/x-www-form-urlencoded", "cmd=getPGSToken").getAsJsonObject("content").get("accessToken").getAsString();
        JsonObject before = post("pgs/getMemberParkingRecord/", "application/json", "{\"lpn\":\"CD5678\"}", "Authorization", "Bearer " + pgs);
        assertEquals(40.0, before.getAsJsonArray("data").get(0).getAsJsonObject().get("parkingFee").getAsDouble(), 0); // 95 minutes: 2 hours at 20
        assertTrue(lbms("RedeemParking", redeem).get("success").getAsBoolean());
        assertEquals("1000", server.store.members.get("M1000001").get("totpoint").getAsString());
        JsonObject again = lbms("RedeemParking", redeem);
        assertEquals("Free parking has already been redeemed for this record.", again.get("msg").getAsString());
        assertEquals(0, post("pgs/updateParkingPayment/", "application/json", "{\"epanNo\":\"" + epan + "\",\"couponID\":\"SHOP1H0001\"}",
                "Authorization", "Bearer " + pgs).get("status").getAsInt());
        JsonObject after = post("pgs/getMemberParkingRecord/", "application/json", "{\"lpn\":\"CD5678\"}", "Authorization", "Bearer " + pgs)
                .getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(0.0, after.get("parkingFee").getAsDouble(), 0);
        assertEquals(120, after.get("discount").getAsInt());
    }
}
