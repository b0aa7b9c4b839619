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

/** The mall's replacement server through HTTP, as the app calls it (Gravitas form commands, LBMS JSON commands). */
public class MallServerTest {
    StubServer server;
    String key;

    @Before
    public void start() throws Exception {
        server = StubServer.start(0);
        key = gravitas("cmd=getAuthInfo").getAsJsonObject("result").get("key").getAsString();
    }

    @After
    public void stop() {
        server.stop();
    }

    JsonObject post(String path, String type, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.base() + path)).header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return JsonParser.parseString(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
    }

    JsonObject gravitas(String form) throws Exception {
        return post("gravitas", "application/x-www-form-urlencoded", form);
    }

    JsonObject lbms(String command, String params) throws Exception {
        return post("lbms/", "application/json; charset=utf-8", "{\"command\":\"" + command + "\",\"key\":\"" + key + "\",\"params\":" + params + "}");
    }

    JsonObject login(String email, String password) throws Exception {
        return lbms("DoMemberLogin", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"android_id\":\"phone-1\",\"lang\":\"en\"}");
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneBindsTheKey() throws Exception {
        JsonObject wrong = login("amy@example.com", "nope");
        assertFalse(wrong.get("success").getAsBoolean());
        assertEquals("Incorrect e-mail or password.", wrong.get("msg").getAsString());
        assertEquals("100", lbms("GetMemberProfile", "{}").get("err").getAsString());

        assertTrue(login("amy@example.com", "amy12345").get("success").getAsBoolean());
        JsonObject member = lbms("GetMemberProfile", "{}").getAsJsonObject("result").getAsJsonObject("data");
        assertEquals("M1000001", member.get("memberID").getAsString());
        assertFalse(member.has("_password"));
        JsonObject crs = gravitas("cmd=getCRSToken&uuid=phone-1&authKey=" + key);
        assertEquals(1, crs.get("result").getAsInt());
        assertEquals(server.store.crsToken("M1000001"), crs.get("access_token").getAsString());
        JsonObject gravitasLogin = gravitas("cmd=login&uuid=phone-1&memberID=8800001&mobile=91234567&title=Ms&familyName=Chan");
        assertEquals(crs.get("access_token"), gravitasLogin.get("access_token"));
    }

    @Test
    public void aKeyIsUnboundWhenTheMemberLogsOutElsewhere() throws Exception {
        login("amy@example.com", "amy12345");
        String other = gravitas("cmd=getAuthInfo").getAsJsonObject("result").get("key").getAsString();
        post("lbms/", "application/json", "{\"command\":\"DoMemberLogin\",\"key\":\"" + other
                + "\",\"params\":{\"email\":\"amy@example.com\",\"password\":\"amy12345\",\"android_id\":\"phone-2\"}}");
        assertEquals(1, gravitas("cmd=logout&uuid=phone-2").get("result").getAsInt());

        assertEquals("100", lbms("GetMemberProfile", "{}").get("err").getAsString());
        assertEquals(0, gravitas("cmd=checkLoginStatus&uuid=phone-1").get("result").getAsInt());
        assertEquals(0, gravitas("cmd=getCRSToken&uuid=phone-1&authKey=" + key).get("result").getAsInt());
    }

    @Test
    public void aDuplicateEmailCannotRegister() throws Exception {
        assertFalse(lbms("IsDuplicateEmail", "{\"email\":\"AMY@example.com\"}").get("success").getAsBoolean());
        String form = "{\"salutation\":\"Ms\",\"firstname\":\"Cat\",\"lastname\":\"Ho\",\"countrycode\":\"HK\",\"mobile\":\"61234567\",\"email\":\"%s\",\"birth\":\"1999-02-03\",\"password\":\"cat12345\"}";
        assertFalse(lbms("RegisterMember", String.format(form, "amy@example.com")).get("success").getAsBoolean());

        assertTrue(lbms("IsDuplicateEmail", "{\"email\":\"cat@example.com\"}").get("success").getAsBoolean());
        assertTrue(lbms("RegisterMember", String.format(form, "cat@example.com")).get("success").getAsBoolean());
        assertTrue(login("cat@example.com", "cat12345").get("success").getAsBoolean());
        assertFalse(lbms("IsDuplicateEmail", "{\"email\":\"cat@example.com\"}").get("success").getAsBoolean());
    }

    @Test
    public void reservingPastThePointsIsRefused() throws Exception {
        login("ben@example.com", "ben12345");
        JsonObject refused = lbms("ReserveGift", "{\"ID\":\"G1\",\"category\":\"CG\",\"lang\":\"en\"}");
        assertFalse(refused.get("success").getAsBoolean());
        assertEquals("You do not have enough points.", refused.get("msg").getAsString());

        assertTrue(login("amy@example.com", "amy12345").get("success").getAsBoolean());
        JsonObject reserved = lbms("ReserveGift", "{\"ID\":\"G1\",\"category\":\"CG\",\"lang\":\"en\"}").getAsJsonObject("result").getAsJsonObject("data");
        assertEquals("900", reserved.get("totpt").getAsString());
        String id = reserved.getAsJsonObject("data").get("reservation_id").getAsString();
        JsonObject detail = lbms("MyWalletGiftDetail", "{\"reservation_id\":\"" + id + "\"}").getAsJsonObject("result").getAsJsonObject("data");
        assertTrue(detail.getAsJsonArray("data").get(0).getAsJsonObject().get("redeem_code").getAsString().startsWith("PK"));
        assertEquals("4", lbms("GetGiftCouponDetail", "{\"ID\":\"G1\",\"category\":\"CG\"}").getAsJsonObject("result")
                .getAsJsonObject("data").getAsJsonArray("list").get(0).getAsJsonObject().get("currentstock").getAsString());
    }

    @Test
    public void aCouponNeedsItsShopsCodeAndIsUsedOnce() throws Exception {
        login("amy@example.com", "amy12345");
        String wrongShop = "{\"ID\":\"E1\",\"redeemcode\":\"SHOP201\",\"lang\":\"en\"}", right = "{\"ID\":\"E1\",\"redeemcode\":\"SHOP101\",\"lang\":\"en\"}";
        assertFalse(lbms("RedeemCoupon", wrongShop).get("success").getAsBoolean());
        JsonObject redeemed = lbms("RedeemCoupon", right);
        assertTrue(redeemed.get("success").getAsBoolean());
        assertEquals("Coupon redeemed. Thank you!", redeemed.get("msg").getAsString());
        JsonObject again = lbms("RedeemCoupon", right);
        assertFalse(again.get("success").getAsBoolean());
        assertEquals("This coupon has been used.", again.get("msg").getAsString());
    }

    @Test
    public void theVerificationCodeMustMatchAndServesOnce() throws Exception {
        gravitas("cmd=getSignUpVerification&uuid=phone-1&emailAddress=cat%40example.com&memberName=Cat");
        String code = server.store.codes.get("signUp:cat@example.com");
        String check = "cmd=checkVerificationCode&uuid=phone-1&emailAddress=cat%40example.com&memberName=Cat&action=signUp&code=";
        assertEquals(0, gravitas(check + (code.equals("000000") ? "111111" : "000000")).get("result").getAsInt());
        assertEquals(0, gravitas(check.replace("signUp", "editProfile") + code).get("result").getAsInt());
        assertEquals(1, gravitas(check + code).get("result").getAsInt());
        assertEquals(0, gravitas(check + code).get("result").getAsInt());
    }

    JsonObject upload(String id, String key) throws Exception {
        String b = "----part", body = "";
        for (String[] f : new String[][]{{"request_id", id}, {"request_key", key}, {"filetype", "file"}, {"bankslip", "0"}})
            body += "--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n";
        body += "--" + b + "\r\nContent-Disposition: form-data; name=\"receipts[]\"; filename=\"r1.jpg\"\r\nContent-Type: image/*\r\n\r\nJPEG\r\n--" + b + "--\r\n";
        return post("receipt/", "multipart/form-data; boundary=" + b, body);
    }

    @Test
    public void aReceiptUploadNeedsItsRequestKeyAndAddsTheShopsPoints() throws Exception {
        login("amy@example.com", "amy12345");
        JsonObject request = lbms("requestReceiptUpload", "{\"shopID\":102}").getAsJsonObject("result").getAsJsonObject("data");
        String id = request.get("id").getAsString();
        assertFalse(upload(id, "wrong").get("success").getAsBoolean());

        JsonObject accepted = upload(id, request.get("key").getAsString()).getAsJsonObject("result").getAsJsonObject("data");
        assertEquals("Receipt accepted: 150 points added.", accepted.get("msg_en").getAsString());
        assertEquals("1350", lbms("GetMemberProfile", "{}").getAsJsonObject("result").getAsJsonObject("data").get("totpoint").getAsString());
        assertTrue(new java.io.File(server.store.files("receipts/" + id), "0-r1.jpg").isFile());
        assertFalse(upload(id, request.get("key").getAsString()).get("success").getAsBoolean());
    }
}
