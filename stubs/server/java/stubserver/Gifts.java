/*
 * Registers each points command with Lbms by name; each handler looks up the member by the session
 * key and the gift by its ID in the gifts data. ReserveGift and RedeemHCoins run the same refusal
 * checks in this order: no member, no gift, no stock, quota or VIP rule, then too few points. Only
 * after those checks pass does take() lower the stock, deduct the points and add a wallet entry
 * with a pick-up code. A gift's quota use counts its wallet entries, plus one once the coupon has
 * been redeemed with the shop's code. The bonus history is paged five lines at a time, stepping
 * back from the newest line.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import static stubserver.Lbms.fail;
import static stubserver.Lbms.lang;
import static stubserver.Lbms.ok;
import static stubserver.Lbms.str;

/**
 * Stands in for the mall's LBMS points commands: gifts, cash coupons, H-Coins, shop e-coupons, parking and Fast Park
 * coupons (data/gifts.json, each with its category, points, stock and quota per member), reserving into the member's
 * wallet with a pick-up code, coupon redemption with the shop's code (once), and the bonus point history paged by seq.
 */
public class Gifts {
    static final int PAGE = 5;

    static void registerAll(StubServer server) {
        Lbms.register("GetGiftCouponList", (key, p, s) -> {
            JsonObject m = s.memberByKey(key);
            JsonArray list = new JsonArray();
            for (JsonElement g : s.data("gifts").getAsJsonArray())
                if (g.getAsJsonObject().get("category").getAsString().equals(str(p, "category"))) list.add(item(g.getAsJsonObject(), m, lang(p)));
            return ok(listData(m, list));
        });
        Lbms.register("GetGiftCouponDetail", (key, p, s) -> {
            JsonObject g = gift(s, str(p, "ID")), m = s.memberByKey(key);
            if (g == null) return fail("200", s.message("no_gift", lang(p)));
            JsonArray list = new JsonArray();
            list.add(item(g, m, lang(p)));
            Map<String, Object> data = listData(m, list);
            data.put("name", Store.local(g.get("name"), lang(p)).getAsString()); // the detail's title
            return ok(data);
        });
        Lbms.register("GetShopEcouponQuantity", (key, p, s) -> {
            JsonArray list = new JsonArray();
            for (JsonElement g : s.data("gifts").getAsJsonArray())
                if (g.getAsJsonObject().get("category").getAsString().equals("EC") && g.getAsJsonObject().get("tenant_code").getAsString().equals(str(p, "tenant_code")))
                    list.add(item(g.getAsJsonObject(), s.memberByKey(key), lang(p)));
            return ok(list);
        });
        Lbms.register("ReserveGift", (key, p, s) -> {
            JsonObject m = s.memberByKey(key), g = gift(s, str(p, "ID"));
            String refused = refusal(s, m, g, lang(p));
            if (refused != null) return refused.equals("100") ? Members.noSession(s, p) : fail("201", refused);
            JsonObject r = take(s, m, g), data = new JsonObject(), status = new JsonObject();
            status.addProperty("status", "reserved");
            status.add("ttype", g.get("ttype"));
            status.add("reserveDT", r.get("reserveDT"));
            status.add("reservation_id", r.get("id"));
            data.add("data", status);
            data.add("expiryDT", m.get("expiryDT"));
            data.add("totpt", m.get("totpoint"));
            return ok(data);
        });
        Lbms.register("RedeemHCoins", (key, p, s) -> {
            JsonObject m = s.memberByKey(key), g = gift(s, str(p, "ID"));
            String refused = refusal(s, m, g, lang(p));
            if (refused != null) {
                if (refused.equals("100")) return Members.noSession(s, p);
                Map<String, Object> r = fail("202", refused);
                r.put("result", Map.of("data", Map.of("error", 202)));
                return r;
            }
            JsonObject r = take(s, m, g);
            r.addProperty("ispicked", true);
            return ok(Map.of("redeemtime", r.get("reserveDT").getAsString()));
        });
        Lbms.register("MyWalletList", (key, p, s) -> {
            JsonObject m = s.memberByKey(key);
            if (m == null) return Members.noSession(s, p);
            JsonArray list = new JsonArray();
            for (JsonElement r : wallet(m)) list.add(walletItem(s, r.getAsJsonObject(), lang(p), false));
            return ok(listData(m, list));
        });
        Lbms.register("MyWalletGiftDetail", (key, p, s) -> {
            JsonObject m = s.memberByKey(key);
            if (m == null) return Members.noSession(s, p);
            JsonArray list = new JsonArray();
            for (JsonElement r : wallet(m))
                if (r.getAsJsonObject().get("id").getAsString().equals(str(p, "reservation_id"))) list.add(walletItem(s, r.getAsJsonObject(), lang(p), true));
            return ok(Map.of("data", list));
        });
        Lbms.register("RedeemCoupon", (key, p, s) -> {
            JsonObject m = s.memberByKey(key), g = gift(s, str(p, "ID"));
            if (m == null) return Members.noSession(s, p);
            if (g == null || !g.get("category").getAsString().equals("EC")) return fail("200", s.message("no_gift", lang(p)));
            JsonObject shop = Mall.find(Mall.list(s, "shops"), g.get("tenant_code").getAsString());
            if (!shop.get("_code").getAsString().equalsIgnoreCase(str(p, "redeemcode").trim())) return fail("301", s.message("wrong_shop_code", lang(p)));
            if (used(m, g) >= g.get("_quota").getAsInt()) return fail("302", s.message("coupon_used", lang(p)));
            if (!m.has("_redeemed")) m.add("_redeemed", new JsonArray());
            m.getAsJsonArray("_redeemed").add(g.get("id"));
            g.addProperty("_stock", g.get("_stock").getAsInt() - 1);
            Map<String, Object> r = ok(null);
            r.put("msg", s.message("coupon_redeemed", lang(p)));
            return r;
        });
        Lbms.register("GetBonusPointHistory", (key, p, s) -> {
            JsonObject m = s.memberByKey(key);
            if (m == null) return Members.noSession(s, p);
            JsonArray history = m.has("_history") ? m.getAsJsonArray("_history") : new JsonArray(), page = new JsonArray();
            // seq numbers the lines newest first (1, 2, ...); a page follows the last seq the app has
            int last = str(p, "lastseq").isEmpty() ? 0 : Integer.parseInt(str(p, "lastseq"));
            for (int i = history.size() - 1 - last; i >= 0 && page.size() < PAGE; i--) {
                JsonObject h = history.get(i).getAsJsonObject().deepCopy();
                h.addProperty("seq", history.size() - i);
                page.add(h);
            }
            return ok(page);
        });
    }

    static JsonObject gift(Store s, String id) {
        for (JsonElement g : s.data("gifts").getAsJsonArray())
            if (g.getAsJsonObject().get("id").getAsString().equals(id)) return g.getAsJsonObject();
        return null;
    }

    static JsonArray wallet(JsonObject m) {
        if (!m.has("_wallet")) m.add("_wallet", new JsonArray());
        return m.getAsJsonArray("_wallet");
    }

    static int used(JsonObject m, JsonObject g) {
        int n = m.has("_redeemed") && m.getAsJsonArray("_redeemed").contains(g.get("id")) ? 1 : 0;
        for (JsonElement r : wallet(m))
            if (r.getAsJsonObject().get("giftID").equals(g.get("id"))) n++;
        return n;
    }

    static boolean eligible(JsonObject m, JsonObject g) {
        return m == null || used(m, g) < g.get("_quota").getAsInt() && (!"y".equals(g.get("vip_gift").getAsString()) || "y".equals(m.get("isVIP").getAsString()));
    }

    /** Why the member may not have the gift ("100" = no member), or null. */
    static String refusal(Store s, JsonObject m, JsonObject g, String lang) {
        if (m == null) return "100";
        if (g == null) return s.message("no_gift", lang);
        if (g.get("_stock").getAsInt() <= 0) return s.message("out_of_stock", lang);
        if (!eligible(m, g)) return s.message("quota", lang);
        if (Store.points(m) < g.get("redempt").getAsInt()) return s.message("not_enough_points", lang);
        return null;
    }

    /** Takes the gift's points and one of its stock; the member's wallet gets it with a pick-up code. */
    static JsonObject take(Store s, JsonObject m, JsonObject g) {
        g.addProperty("_stock", g.get("_stock").getAsInt() - 1);
        int points = g.get("redempt").getAsInt();
        if (points > 0) Store.addPoints(m, -points, "G", "Redemption", g.getAsJsonObject("name").get("en").getAsString());
        JsonObject r = new JsonObject();
        r.addProperty("id", "R" + s.next());
        r.add("giftID", g.get("id"));
        r.addProperty("reserveDT", String.valueOf(System.currentTimeMillis()));
        r.addProperty("ispicked", false);
        r.addProperty("isexpired", false);
        r.addProperty("redeem_code", "PK" + s.token(4).toUpperCase());
        wallet(m).add(r);
        return r;
    }

    static JsonObject item(JsonObject g, JsonObject m, String lang) {
        JsonObject r = Store.local(g, lang).getAsJsonObject();
        r.addProperty("currentstock", g.get("_stock").getAsString());
        r.addProperty("isreservable", g.get("_stock").getAsInt() > 0 && !g.get("expired").getAsBoolean());
        r.addProperty("Iseligible", eligible(m, g));
        return r;
    }

    static Map<String, Object> listData(JsonObject m, JsonArray list) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("name", m == null ? "" : m.get("firstname").getAsString() + " " + m.get("lastname").getAsString());
        d.put("list", list);
        d.put("totpt", m == null ? "0" : m.get("totpoint").getAsString());
        d.put("expiryDT", m == null ? "" : m.get("expiryDT").getAsString());
        return d;
    }

    static JsonObject walletItem(Store s, JsonObject r, String lang, boolean detail) {
        JsonObject g = Store.local(gift(s, r.get("giftID").getAsString()), lang).getAsJsonObject(), v = r.deepCopy();
        for (String f : detail ? new String[]{"name", "ttype", "thumburl", "introduction", "redem_method", "howtouse", "terms"} : new String[]{"name", "ttype", "thumburl"})
            v.add(f, g.get(f));
        if (!detail) v.remove("redeem_code");
        return v;
    }
}
