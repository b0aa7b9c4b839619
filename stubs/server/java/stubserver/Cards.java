package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.ParkingData.*;

/**
 * Stands in for the card payment gateway behind Gravitas: the member's stored cards (getSmartParkCardInfo and the
 * encrypted smartParkCreateToken / UpdateToken / DeleteToken) and smartParkPay, which pays or extends a CRS
 * reservation; charges above zero go through {@link Billing} and so are declined.
 */
public class Cards {
    static void registerAll() {
        Gravitas.register("getSmartParkCardInfo", (f, s) -> withMember(f, s, (m, p, lang) -> {
            List<JsonObject> cards = new java.util.ArrayList<>();
            for (JsonElement c : arr(p, "cards")) cards.add(view(c.getAsJsonObject()));
            return reply(1, "", cards);
        }));
        Gravitas.register("smartParkCreateToken", (f, s) -> withMember(f, s, (m, p, lang) -> {
            String number = f.getOrDefault("cardNumber", "").replaceAll("\\D", "");
            if (number.length() < 13 || brand(number) == null) return reply(0, msg(s, "card_not_supported", lang), null);
            JsonObject c = new JsonObject();
            c.addProperty("tokenId", String.format("T%07d", seq(s, "cardSeq")));
            c.addProperty("token", s.token(8));
            c.addProperty("number", number.substring(0, 6) + "x".repeat(number.length() - 10) + number.substring(number.length() - 4));
            String error = update(c, f, p);
            if (error != null) return reply(0, msg(s, error, lang), null);
            arr(p, "cards").add(c);
            return reply(1, msg(s, "card_saved", lang), view(c));
        }));
        Gravitas.register("smartParkUpdateToken", (f, s) -> withMember(f, s, (m, p, lang) -> {
            JsonObject c = find(p, f);
            String error = c == null ? "card_not_found" : update(c, f, p);
            return error != null ? reply(0, msg(s, error, lang), null) : reply(1, msg(s, "card_saved", lang), view(c));
        }));
        Gravitas.register("smartParkDeleteToken", (f, s) -> withMember(f, s, (m, p, lang) -> {
            JsonObject c = find(p, f);
            if (c == null) return reply(0, msg(s, "card_not_found", lang), null);
            arr(p, "cards").remove(c);
            return reply(1, "", Map.of("msg", "", "success", true, "p", 0, "result", Map.of(), "dt", System.currentTimeMillis()));
        }));
        Gravitas.register("smartParkPay", (f, s) -> withMember(f, s, (m, p, lang) -> pay(f, s, m, p, lang)));
    }

    interface MemberCommand {
        Object run(JsonObject member, JsonObject parking, String lang) throws Exception;
    }

    static Object withMember(Map<String, String> f, Store s, MemberCommand c) throws Exception {
        JsonObject m = s.memberByKey(f.get("authKey"));
        String lang = Gravitas.lang(f);
        if (m == null) return reply(0, s.message("no_session", lang), null);
        return c.run(m, member(s, m.get("memberID").getAsString()), lang);
    }

    static Map<String, Object> reply(int result, String message, Object content) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("result", result);
        r.put("message", message);
        if (content != null) r.put("content", content);
        return r;
    }

    /** {scheme, card type} of a card number, or null when not accepted (Visa, Mastercard and UnionPay are). */
    static String[] brand(String number) {
        int two = Integer.parseInt(number.substring(0, 2)), four = Integer.parseInt(number.substring(0, 4));
        if (number.startsWith("4")) return new String[]{"VISA", "V"};
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) return new String[]{"MASTERCARD", "M"};
        if (two == 62) return new String[]{"UNIONPAY", "U"};
        return null;
    }

    static JsonObject find(JsonObject p, Map<String, String> f) {
        for (JsonElement c : arr(p, "cards"))
            if (str(c.getAsJsonObject(), "tokenId").equals(f.get("tokenID")) && str(c.getAsJsonObject(), "token").equals(f.get("token")))
                return c.getAsJsonObject();
        return null;
    }

    /** Sets the expiry and the default flag (one default card per member); returns an error message key or null. */
    static String update(JsonObject c, Map<String, String> f, JsonObject p) {
        int month = Integer.parseInt(f.getOrDefault("expiryMonth", "0").trim()), year = Integer.parseInt(f.getOrDefault("expiryYear", "0").trim()) % 100;
        if (month < 1 || month > 12 || YearMonth.of(2000 + year, month).isBefore(YearMonth.now())) return "card_expired";
        c.addProperty("expiry", String.format("%02d%02d", month, year));
        boolean isDefault = "Default".equals(f.get("status"));
        if (isDefault)
            for (JsonElement o : arr(p, "cards")) o.getAsJsonObject().addProperty("cardStatus", "Not");
        c.addProperty("cardStatus", isDefault ? "Default" : "Not");
        return null;
    }

    /** A stored card as the gateway answers it (CreditCardResponseContent). */
    static JsonObject view(JsonObject c) {
        String[] brand = brand(str(c, "number"));
        JsonObject card = new JsonObject();
        card.addProperty("brand", brand[0]);
        card.addProperty("expiry", str(c, "expiry"));
        card.addProperty("fundingMethod", "CREDIT");
        card.addProperty("issuer", "");
        card.addProperty("number", str(c, "number"));
        card.addProperty("scheme", brand[0]);
        JsonObject provided = new JsonObject(), funds = new JsonObject(), gateway = new JsonObject(), usage = new JsonObject(), v = new JsonObject();
        provided.add("card", card);
        funds.add("provided", provided);
        funds.addProperty("type", "CARD");
        // Every stored card comes back as a verified, valid CREDIT card with an empty issuer,
        // whatever was entered, because no verification is done here; a real gateway reports the
        // result of checking the card.
        gateway.addProperty("gatewayCode", "BASIC_VERIFICATION_SUCCESSFUL");
        usage.addProperty("lastUpdated", now());
        usage.addProperty("lastUpdatedBy", "App");
        usage.addProperty("lastUsed", "");
        v.addProperty("repositoryId", "MIRA");
        v.add("response", gateway);
        v.addProperty("result", "SUCCESS");
        v.add("sourceOfFunds", funds);
        v.addProperty("status", "VALID");
        v.addProperty("tokenId", str(c, "tokenId"));
        v.addProperty("token", str(c, "token"));
        v.add("usage", usage);
        v.addProperty("verificationStrategy", "BASIC");
        v.addProperty("cardStatus", str(c, "cardStatus"));
        v.addProperty("cardType", brand[1]);
        return v;
    }

    /**
     * Pays a reservation (extHours 0: the booking fee; else an extension by that many hours at the next-hour rate).
     * An amount below the fee is refused; an amount above zero is a charge (card token or Google Pay token) that
     * Billing declines; a zero amount books as it is.
     */
    static Object pay(Map<String, String> f, Store s, JsonObject m, JsonObject p, String lang) {
        JsonObject r = reservation(s, f.getOrDefault("reserveID", ""));
        if (r == null || !str(r, "_member").equals(str(m, "memberID")) || !active(r)) return reply(0, msg(s, "no_reservation", lang), null);
        int ext = Integer.parseInt(f.getOrDefault("extHours", "0").isEmpty() ? "0" : f.get("extHours"));
        boolean booked = !str(r, "payment_result").isEmpty();
        if ((ext > 0 && (!booked || ext > Crs.extendLeft(s, r))) || (ext == 0 && booked))
            return reply(0, text(root(s).getAsJsonObject("texts").get("CRS_error"), lang), null);
        double due = ext > 0 ? ext * root(s).getAsJsonObject("hourlyRate").get("nextHour").getAsDouble() : r.get("_fee").getAsDouble();
        double amount = Double.parseDouble(f.getOrDefault("amount", "0").isEmpty() ? "0" : f.get("amount"));
        if (amount + 0.001 < due) return reply(0, msg(s, "amount", lang), null);
        boolean googlePay = "GooglePay".equals(f.get("paymentType"));
        if (amount > 0 && !googlePay && tokenIdOf(p, f.get("token")).isEmpty())
            return reply(0, msg(s, "card_not_found", lang), null);
        // No card or Google Pay token is sent anywhere here, because Billing.charge looks only at
        // the amount and the test flag; a live acquirer charges the card or token it is given.
        if (!Billing.charge(amount))
            return reply(0, msg(s, "declined", lang), Crs.envelope("fail", "DECLINED", "DECLINED"));
        String reference = String.format("%s%06d", amount <= 0 ? "FREE" : googlePay ? "GP" : "CC", seq(s, "paymentSeq"));
        if (ext > 0) {
            r.addProperty("reserve_end_datetime", time(str(r, "reserve_end_datetime")).plusHours(ext).format(TIME));
            r.addProperty("reserve_extend", String.valueOf(Integer.parseInt(str(r, "reserve_extend")) + ext));
            r.addProperty("reserve_cost", String.valueOf(Double.parseDouble(str(r, "reserve_cost")) + amount));
        } else {
            LocalDateTime now = LocalDateTime.now();
            r.addProperty("reserve_begin_datetime", now.format(TIME));
            r.addProperty("reserve_end_datetime", now.plusMinutes(root(s).get("arrivalMinutes").getAsLong()).format(TIME));
            r.addProperty("payment_result", "SUCCESS");
        }
        r.addProperty("payment_reference", reference);
        return reply(1, "", Crs.ok(Map.of("reserve_data", Store.view(r), "sysTime", now(), "reserveTimeOut", str(root(s), "reserveTimeOutMinutes"))));
    }

    static String tokenIdOf(JsonObject p, String token) {
        for (JsonElement c : arr(p, "cards"))
            if (str(c.getAsJsonObject(), "token").equals(token)) return str(c.getAsJsonObject(), "tokenId");
        return "";
    }
}
