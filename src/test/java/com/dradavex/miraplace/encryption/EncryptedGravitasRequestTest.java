package com.dradavex.miraplace.encryption;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dradavex.miraplace.model.AddCreditCardRequest;
import com.dradavex.miraplace.model.GravitasRequestKt;
import com.dradavex.miraplace.model.SmartParkPayRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.Billing;
import stubserver.ServerTestRunner;
import stubserver.TestServer;

/** The encrypted Gravitas commands as the app's RSA makes them (the asset's public key), decrypted by the server from stubs/. */
@RunWith(ServerTestRunner.class)
public class EncryptedGravitasRequestTest {
    Context context;
    String base, key, crs, device = "rsa-" + System.nanoTime();

    JsonObject post(String path, String type, String body) throws Exception {
        return JsonParser.parseString(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    JsonObject form(String path, String body) throws Exception {
        return post(path, "application/x-www-form-urlencoded", body);
    }

    JsonObject lbms(String command, String params) throws Exception {
        return post("lbms/", "application/json", "{\"command\":\"" + command + "\",\"key\":\"" + key + "\",\"params\":" + params + "}");
    }

    /** The request encrypted by the app (encryptToGravitasRequest: Gson, URL-encoding, RSA.encrypt), posted as the app posts it. */
    JsonObject encrypted(Object request) throws Exception {
        return post("gravitas/", "application/json; charset=UTF-8", new Gson().toJson(GravitasRequestKt.encryptToGravitasRequest(request, context)));
    }

    @Before
    public void member() throws Exception { // a member of this test's own, signed up and logged in on this device
        base = TestServer.start().base();
        context = RuntimeEnvironment.getApplication();
        key = form("gravitas", "cmd=getAuthInfo").getAsJsonObject("result").get("key").getAsString();
        String email = device + "@example.com";
        lbms("RegisterMember", "{\"salutation\":\"Mr\",\"firstname\":\"Rsa\",\"lastname\":\"Test\",\"countrycode\":\"HK\",\"mobile\":\"61234567\",\"email\":\""
                + email + "\",\"birth\":\"1990-01-02\",\"password\":\"rsa12345\"}");
        lbms("DoMemberLogin", "{\"email\":\"" + email + "\",\"password\":\"rsa12345\",\"android_id\":\"" + device + "\"}");
        crs = form("gravitas", "cmd=getCRSToken&uuid=" + device + "&authKey=" + key).get("access_token").getAsString();
    }

    @After
    public void undo() {
        Billing.approveCharges = false;
    }

    @Test
    public void anEncryptedCreateTokenStoresTheMaskedCard() throws Exception {
        JsonObject created = encrypted(new AddCreditCardRequest("smartParkCreateToken", device, "5555444433331111", null, "07", "30", "Default", key, "en"));
        assertEquals(1, created.get("result").getAsInt());
        JsonObject card = form("gravitas", "cmd=getSmartParkCardInfo&uuid=" + device + "&authKey=" + key).getAsJsonArray("content").get(0).getAsJsonObject();
        assertEquals("M", card.get("cardType").getAsString());
        assertEquals("555544xxxxxx1111", card.getAsJsonObject("sourceOfFunds").getAsJsonObject("provided").getAsJsonObject("card").get("number").getAsString());
        assertEquals("Default", card.get("cardStatus").getAsString());
    }

    @Test
    public void aChargeIsDeclinedUnlessATestApprovesIt() throws Exception {
        String plate = "RS" + System.nanoTime() % 10000;
        form("crs/app.php?page=user_car_set", "access_token=" + crs + "&lan=EN&op=add&isCarInDB=yes&carPlate=" + plate + "&carBrand=BMW&carModel=320i&isDefaultCar=1");
        JsonObject booking = form("crs/app.php?page=reserve_set", "access_token=" + crs + "&lan=EN&carPlate=" + plate + "&specialNeed=2") // a charger bay: 30
                .getAsJsonObject("response").getAsJsonObject("reserve_data");
        String id = booking.get("reserve_id").getAsString(), fee = booking.get("reserve_cost").getAsString();
        SmartParkPayRequest pay = new SmartParkPayRequest("smartParkPay", device, "", key, crs, "G-PAY-TOKEN", "GooglePay", id, plate, fee, "0", "en");
        JsonObject declined = encrypted(pay);
        assertEquals(0, declined.get("result").getAsInt());
        assertEquals("The payment was declined by the card issuer.", declined.get("message").getAsString());
        pay.setAmount("0");
        assertEquals("The amount does not cover the fee.", encrypted(pay).get("message").getAsString());
        pay.setAmount(fee);
        Billing.approveCharges = true;
        JsonObject paid = encrypted(pay);
        assertEquals("SUCCESS", paid.getAsJsonObject("content").getAsJsonObject("response").getAsJsonObject("reserve_data").get("payment_result").getAsString());
        form("crs/app.php?page=reserve_cancel", "access_token=" + crs + "&lan=EN&reserve_id=" + id); // the bay is free again
    }
}
