package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static stubserver.Lbms.fail;
import static stubserver.Lbms.lang;
import static stubserver.Lbms.ok;
import static stubserver.Lbms.str;

/**
 * Stands in for the mall's receipt upload: LBMS getShopList (the shops that take receipts) and requestReceiptUpload
 * (an id and key for the member and shop), then the multipart POST at /receipt/ (request_id, request_key, filetype,
 * bankslip, files receipts[]) that checks them, stores the files in the temp folder and adds the shop's points.
 */
public class Receipt {
    static void registerAll(StubServer server) {
        Lbms.register("getShopList", (key, p, s) -> {
            JsonArray tenants = new JsonArray();
            for (JsonElement e : Mall.list(s, "shops")) {
                JsonObject x = e.getAsJsonObject(), t = new JsonObject();
                t.add("imageno", x.get("imageno"));
                for (String l : new String[]{"en", "sc", "tc"}) t.add("shop_name_" + l, x.getAsJsonObject("name").get(l));
                t.addProperty("shop_id", x.get("id").getAsInt());
                tenants.add(t);
            }
            return ok(Map.of("tenant", tenants));
        });
        Lbms.register("requestReceiptUpload", (key, p, s) -> {
            JsonObject m = s.memberByKey(key), request = new JsonObject();
            if (m == null) return Members.noSession(s, p);
            Mall.find(Mall.list(s, "shops"), str(p, "shopID"));
            int id = s.next();
            request.addProperty("key", s.token(8));
            request.add("memberID", m.get("memberID"));
            request.addProperty("shopID", str(p, "shopID"));
            s.uploads.put(String.valueOf(id), request);
            return ok(Map.of("id", id, "key", request.get("key").getAsString()));
        });
        server.context("/receipt/", ex -> {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = new HashMap<>();
            Map<String, byte[]> files = new java.util.LinkedHashMap<>();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0) continue;
                String head = part.substring(0, end), content = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
                String name = head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=\"")) files.put(files.size() + "-" + new File(head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1")).getName(), content.getBytes(StandardCharsets.ISO_8859_1));
                else fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            Object reply;
            synchronized (server.store) {
                reply = upload(server.store, fields, files);
            }
            server.json(ex, reply);
        });
    }

    static Object upload(Store s, Map<String, String> fields, Map<String, byte[]> files) throws java.io.IOException {
        JsonObject request = s.uploads.get(fields.getOrDefault("request_id", ""));
        if (request == null || !request.get("key").getAsString().equals(fields.get("request_key")) || files.isEmpty())
            return fail("400", s.message("receipt_bad_request", "en"));
        s.uploads.remove(fields.get("request_id"));
        File dir = s.files("receipts/" + fields.get("request_id"));
        for (Map.Entry<String, byte[]> f : files.entrySet()) Files.write(new File(dir, f.getKey()).toPath(), f.getValue());
        JsonObject shop = Mall.find(Mall.list(s, "shops"), request.get("shopID").getAsString()), m = s.members.get(request.get("memberID").getAsString());
        int points = shop.get("_receiptPoints").getAsInt();
        Store.addPoints(m, points, "A", "Receipt upload", shop.getAsJsonObject("name").get("en").getAsString());
        System.out.println("[receipt] " + files.size() + " file(s) stored in " + dir + "; " + points + " points to " + m.get("memberID").getAsString());
        Map<String, Object> data = new java.util.LinkedHashMap<>();
        data.put("accepted", 1);
        data.put("returnCode", 0);
        for (String l : new String[]{"en", "tc", "sc"}) data.put("msg_" + l, String.format(s.message("receipt_accepted", l), points));
        return ok(data);
    }
}
