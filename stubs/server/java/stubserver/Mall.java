/*
 * registerAll installs the page handler and registers the Gravitas commands. Those commands read
 * arrays from the "mall" data through list and find, shape replies with item, shop and product,
 * and localise them through Store.local for the language chosen by Gravitas.lang. find throws
 * IllegalArgumentException for an unknown id, and Gravitas.install turns that into an IOException.
 * Likes are kept as a _likedBy array of device uuids on the product object itself, and totalLikes
 * is the stored _likes plus that array's size. Liking a product twice, or unliking one not liked,
 * gives result 0. page serves an image sized and coloured from its name, or an HTML page titled
 * from PAGES: "/pages/about.html" splits into three parts and gives English,
 * "/pages/tc/about.html" into four and gives index 1, and any other shape or unknown name gives
 * 404.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stands in for the mall's Gravitas content and device commands (shops, promotions, products and likes, texts,
 * sessions of a device) over data/mall.json and data/texts.json, and for the web info pages and images at
 * /pages/LANG/NAME.html (and /pages/smart_parking_tnc.html) and /pages/img/NAME.png.
 */
public class Mall {
    static void registerAll(StubServer server) {
        server.context("/pages/", Mall::page);
        Gravitas.register("getAuthInfo", (f, s) -> Map.of("result", Map.of("key", s.newKey())));
        Gravitas.register("registerDevice", (f, s) -> {
            JsonObject r = text(s, "registerDevice", Gravitas.lang(f));
            r.addProperty("result", 1);
            return r;
        });
        Gravitas.register("checkLoginStatus", (f, s) -> {
            if (!s.kicked.remove(f.get("uuid"))) return Map.of("result", 1);
            s.devices.remove(f.get("uuid"));
            return Map.of("result", 0, "alert", text(s, "logoutAlert", Gravitas.lang(f)));
        });
        Gravitas.register("logout", (f, s) -> {
            String id = s.devices.remove(f.getOrDefault("uuid", ""));
            if (id != null) s.logoutEverywhere(id, f.get("uuid"));
            return Map.of("result", id == null ? "0" : "1");
        });
        Gravitas.register("saveSettings", (f, s) -> {
            s.settings.put(f.getOrDefault("uuid", ""), Gravitas.lang(f));
            return Map.of("result", "1");
        });
        Gravitas.register("listShopNames", (f, s) -> {
            JsonArray shops = new JsonArray();
            for (JsonElement e : list(s, "shops")) {
                JsonObject x = e.getAsJsonObject(), n = new JsonObject(), name = x.getAsJsonObject("name");
                n.add("id", x.get("id"));
                for (String l : new String[]{"en", "tc", "sc"}) n.add("name_" + l, name.get(l));
                n.add("status", x.get("status"));
                shops.add(n);
            }
            return Map.of("shops", shops);
        });
        Gravitas.register("landingPage", (f, s) -> {
            String lang = Gravitas.lang(f);
            JsonObject r = Store.local(s.data("mall").getAsJsonObject().get("landing"), lang).getAsJsonObject();
            r.add("promotions", items(list(s, "promotions"), lang));
            r.add("topProducts", items(list(s, "products"), lang));
            return r;
        });
        Gravitas.register("listPromotions", (f, s) -> {
            JsonArray mall = new JsonArray(), shops = new JsonArray();
            for (JsonElement p : list(s, "promotions"))
                (p.getAsJsonObject().get("shopID").getAsString().isEmpty() ? mall : shops).add(p);
            return Map.of("promotions", items(mall, Gravitas.lang(f)), "shopPromotions", items(shops, Gravitas.lang(f)));
        });
        Gravitas.register("promotionDetails", (f, s) -> {
            JsonObject p = find(list(s, "promotions"), f.get("promotionID")), r = item(p, Gravitas.lang(f));
            r.addProperty("html", p.getAsJsonObject("html").get(Gravitas.lang(f)).getAsString());
            r.add("shopID", p.get("shopID"));
            addShopName(s, r, p.get("shopID").getAsString(), Gravitas.lang(f));
            return r;
        });
        Gravitas.register("shopDirectory", (f, s) -> {
            JsonArray hot = new JsonArray(), categories = new JsonArray();
            for (JsonElement x : list(s, "shops"))
                if (x.getAsJsonObject().get("type").getAsString().equals(f.get("shopType")) && x.getAsJsonObject().get("hot").getAsBoolean()) hot.add(x);
            for (JsonElement x : list(s, "categories"))
                if (x.getAsJsonObject().get("type").getAsString().equals(f.get("shopType"))) categories.add(x);
            return Map.of("hotShops", items(hot, Gravitas.lang(f)), "categories", items(categories, Gravitas.lang(f)));
        });
        Gravitas.register("listShops", (f, s) -> {
            String word = f.getOrDefault("searchKeyword", "").toLowerCase();
            JsonArray shops = new JsonArray();
            for (JsonElement e : list(s, "shops")) {
                JsonObject x = e.getAsJsonObject();
                if (f.containsKey("shopType") && !x.get("type").getAsString().equals(f.get("shopType"))) continue;
                if (f.containsKey("categoryID") && !x.get("category").getAsString().equals(f.get("categoryID"))) continue;
                JsonObject name = x.getAsJsonObject("name");
                if (!(name.get("en").getAsString() + "\n" + name.get("tc").getAsString() + "\n" + name.get("sc").getAsString()).toLowerCase().contains(word)) continue;
                shops.add(shop(s, x, Gravitas.lang(f)));
            }
            return Map.of("shops", shops);
        });
        Gravitas.register("shopDetails", (f, s) -> shop(s, find(list(s, "shops"), f.get("shopID")), Gravitas.lang(f)));
        Gravitas.register("listTopProducts", (f, s) -> {
            JsonArray products = new JsonArray();
            for (JsonElement p : list(s, "products")) products.add(product(s, p.getAsJsonObject(), f));
            return Map.of("topProducts", products);
        });
        Gravitas.register("productDetails", (f, s) -> product(s, find(list(s, "products"), f.get("productID")), f));
        Gravitas.Command like = (f, s) -> {
            JsonObject p = find(list(s, "products"), f.get("productID"));
            if (!p.has("_likedBy")) p.add("_likedBy", new JsonArray());
            JsonArray by = p.getAsJsonArray("_likedBy");
            com.google.gson.JsonPrimitive uuid = new com.google.gson.JsonPrimitive(f.getOrDefault("uuid", ""));
            boolean liking = f.get("cmd").equals("likeProduct");
            if (liking == by.contains(uuid)) return Map.of("result", 0);
            if (liking) by.add(uuid);
            else by.remove(uuid);
            return Map.of("result", 1);
        };
        Gravitas.register("likeProduct", like);
        Gravitas.register("unlikeProduct", like);
        for (String cmd : new String[]{"signUpIntro", "forgotPasswordIntro", "editProfileIntro", "changePasswordIntro", "giftListIntro",
                "walletListText", "walletDetailGreetingMessage", "reserveGiftText", "reserveFastparkText", "cancelFastparkText",
                "pendingAccountActivationText", "onGeoFencingInRange", "getMembershipText", "getVIPParkingInfo"})
            Gravitas.register(cmd, (f, s) -> text(s, cmd, Gravitas.lang(f)));
    }

    static JsonObject text(Store s, String name, String lang) {
        return Store.local(s.data("texts").getAsJsonObject().get(name), lang).getAsJsonObject();
    }

    static JsonArray list(Store s, String name) {
        return s.data("mall").getAsJsonObject().getAsJsonArray(name);
    }

    static JsonObject find(JsonArray list, String id) {
        for (JsonElement e : list)
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        throw new IllegalArgumentException("no item " + id);
    }

    /** {id, name, nameTC, imageURL} of a shop, category, promotion or product. */
    static JsonObject item(JsonObject x, String lang) {
        JsonObject r = new JsonObject();
        r.add("id", x.get("id"));
        r.add("name", x.getAsJsonObject("name").get(lang));
        r.add("nameTC", x.getAsJsonObject("name").get("tc"));
        r.add("imageURL", x.get("imageURL"));
        return r;
    }

    static JsonArray items(JsonArray list, String lang) {
        JsonArray r = new JsonArray();
        for (JsonElement e : list) r.add(item(e.getAsJsonObject(), lang));
        return r;
    }

    static void addShopName(Store s, JsonObject r, String shopID, String lang) {
        if (shopID.isEmpty()) return;
        JsonObject name = find(list(s, "shops"), shopID).getAsJsonObject("name");
        r.add("shopName", name.get(lang));
        r.add("shopNameTC", name.get("tc"));
    }

    static JsonObject shop(Store s, JsonObject x, String lang) {
        JsonObject r = Store.local(x, lang).getAsJsonObject();
        r.add("nameTC", x.getAsJsonObject("name").get("tc"));
        r.add("category", find(list(s, "categories"), x.get("category").getAsString()).getAsJsonObject("name").get(lang));
        JsonArray products = new JsonArray(), offers = new JsonArray();
        for (JsonElement p : list(s, "products"))
            if (p.getAsJsonObject().get("shopID").equals(x.get("id"))) products.add(item(p.getAsJsonObject(), lang));
        for (JsonElement p : list(s, "promotions"))
            if (p.getAsJsonObject().get("shopID").equals(x.get("id"))) offers.add(p.getAsJsonObject().get("id").getAsInt());
        r.add("topProducts", products);
        r.add("hotOffers", offers);
        return r;
    }

    static JsonObject product(Store s, JsonObject p, Map<String, String> f) {
        String lang = Gravitas.lang(f);
        JsonObject r = Store.local(p, lang).getAsJsonObject();
        r.add("nameTC", p.getAsJsonObject("name").get("tc"));
        addShopName(s, r, p.get("shopID").getAsString(), lang);
        JsonArray by = p.has("_likedBy") ? p.getAsJsonArray("_likedBy") : new JsonArray();
        r.addProperty("isLiked", by.contains(new com.google.gson.JsonPrimitive(f.getOrDefault("uuid", ""))) ? 1 : 0);
        r.addProperty("totalLikes", p.get("_likes").getAsInt() + by.size());
        return r;
    }

    static final Map<String, String[]> PAGES = Map.of(
            "about", new String[]{"About MiraPlace", "關於MiraPlace", "关于MiraPlace"},
            "parking", new String[]{"Parking", "泊車", "泊车"},
            "parking_rate", new String[]{"Parking rates: $20 per hour", "泊車收費：每小時$20", "泊车收费：每小时$20"},
            "tnc", new String[]{"Terms and conditions", "條款及細則", "条款及细则"},
            "membership_tnc", new String[]{"Membership terms and conditions", "會員條款及細則", "会员条款及细则"},
            "privacy", new String[]{"Privacy policy", "私隱政策", "隐私政策"},
            "disclaimer", new String[]{"Disclaimer", "免責聲明", "免责声明"},
            "faq", new String[]{"Frequently asked questions", "常見問題", "常见问题"},
            "smart_parking_tnc", new String[]{"Smart parking terms and conditions", "智能泊車條款及細則", "智能泊车条款及细则"});

    /** /pages/LANG/NAME.html: a small page with the title in that language; /pages/img/NAME.png: a plain coloured image. */
    static void page(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
        String[] part = ex.getRequestURI().getPath().split("/");
        String name = part[part.length - 1].replaceAll("\\.\\w+$", "");
        if (part.length == 4 && part[2].equals("img")) {
            boolean big = name.startsWith("floorplan") || name.startsWith("section");
            BufferedImage image = new BufferedImage(big ? 800 : 400, big ? 600 : 300, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            StubServer.send(ex, 200, "image/png", png.toByteArray());
            return;
        }
        int lang = part.length == 3 ? 0 : part.length == 4 ? java.util.List.of("en", "tc", "sc").indexOf(part[2]) : -1;
        String[] title = PAGES.get(name);
        if (lang < 0 || title == null) {
            StubServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title[lang] + "</title></head><body><h1>"
                + title[lang] + "</h1><p>MiraPlace</p></body></html>";
        StubServer.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
