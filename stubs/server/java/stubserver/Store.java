package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shared state of the replacement servers, loaded from data/ at start and kept in memory while running (callers hold
 * the store's lock). Members are JSON objects with the app's member fields plus private "_" fields (password hash,
 * birth, history, wallet); auth keys map to a member ID ("" = not logged in); each member gets one CRS and one PGS
 * token. {@link #data} gives any other data file (data/NAME.json) as a mutable JSON tree.
 */
public class Store {
    public final File dir;
    final Map<String, JsonElement> data = new HashMap<>();
    public final Map<String, JsonObject> members = new LinkedHashMap<>();
    public final Map<String, String> keys = new HashMap<>();
    public final Map<String, String> crsTokens = new HashMap<>();
    public final Map<String, String> pgsTokens = new HashMap<>();
    /** Device uuid -> member logged in there; devices whose member logged out elsewhere; e-mail verification codes. */
    public final Map<String, String> devices = new HashMap<>();
    public final java.util.Set<String> kicked = new java.util.HashSet<>();
    public final Map<String, String> codes = new HashMap<>();
    /** Device uuid -> the language its settings were saved in (saveSettings). */
    public final Map<String, String> settings = new HashMap<>();
    /** Receipt upload requests by id: {key, memberID, shopID}. */
    public final Map<String, JsonObject> uploads = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    int serial = 1000;

    Store(File dir) {
        this.dir = dir;
        for (JsonElement m : data("members").getAsJsonArray())
            members.put(m.getAsJsonObject().get("memberID").getAsString(), m.getAsJsonObject());
    }

    /** data/NAME.json, read once and then kept (and changed) in memory. */
    public JsonElement data(String name) {
        return data.computeIfAbsent(name, n -> {
            try {
                return JsonParser.parseString(Files.readString(new File(dir, n + ".json").toPath(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("missing data file " + n + ".json", e);
            }
        });
    }

    /** A folder for files that clients upload (receipts, logs), under the system's temp folder. */
    public File files(String what) {
        File f = new File(System.getProperty("java.io.tmpdir"), "stubserver-files/" + what);
        f.mkdirs();
        return f;
    }

    public String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** A new number for ids (reservations, upload requests, ...). */
    public int next() {
        return ++serial;
    }

    public String newKey() {
        String key = token(16);
        keys.put(key, "");
        return key;
    }

    /** The member logged in with this auth key, or null. */
    public JsonObject memberByKey(String key) {
        String id = key == null ? null : keys.get(key);
        return id == null || id.isEmpty() ? null : members.get(id);
    }

    /** The member of a memberID or a member number (Gravitas and CRS send the number as "memberID"), or null. */
    public JsonObject member(String idOrNumber) {
        for (JsonObject m : members.values())
            if (m.get("memberID").getAsString().equals(idOrNumber) || m.get("memberno").getAsString().equals(idOrNumber)) return m;
        return null;
    }

    public JsonObject memberByEmail(String email) {
        for (JsonObject m : members.values())
            if (m.get("email").getAsString().equalsIgnoreCase(email.trim())) return m;
        return null;
    }

    /** Binds the key to the member (memberID "" unbinds it). */
    public void bind(String key, String memberID) {
        keys.put(key, memberID);
    }

    public String crsToken(String memberID) {
        return crsTokens.computeIfAbsent(memberID, id -> "crs-" + token(12));
    }

    public String pgsToken(String memberID) {
        return pgsTokens.computeIfAbsent(memberID, id -> "pgs-" + token(12));
    }

    public JsonObject memberByCrsToken(String token) {
        return byValue(crsTokens, token);
    }

    public JsonObject memberByPgsToken(String token) {
        return byValue(pgsTokens, token);
    }

    JsonObject byValue(Map<String, String> tokens, String token) {
        for (Map.Entry<String, String> e : tokens.entrySet())
            if (e.getValue().equals(token)) return members.get(e.getKey());
        return null;
    }

    public static String hash(String memberID, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((memberID + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean checkPassword(JsonObject m, String password) {
        return m.get("_password").getAsString().equals(hash(m.get("memberID").getAsString(), password));
    }

    public static int points(JsonObject m) {
        return Integer.parseInt(m.get("totpoint").getAsString());
    }

    /** Adds (or with a negative amount takes) points, with a line in the member's bonus point history. */
    public static void addPoints(JsonObject m, int amount, String ttype, String title, String detail) {
        m.addProperty("totpoint", String.valueOf(points(m) + amount));
        JsonArray history = m.has("_history") ? m.getAsJsonArray("_history") : new JsonArray();
        m.add("_history", history);
        JsonObject h = new JsonObject();
        h.addProperty("seq", history.size() + 1);
        h.addProperty("amount", "");
        h.addProperty("upload", "");
        h.addProperty("ID", history.size() + 1);
        h.addProperty("pt", String.valueOf(amount));
        h.addProperty("ttype", ttype);
        h.addProperty("DT", String.valueOf(System.currentTimeMillis()));
        h.addProperty("title", title);
        h.addProperty("detail", detail);
        history.add(h);
    }

    /** Ends the member's sessions: its keys are unbound and its devices (but the one given) must log out. */
    public void logoutEverywhere(String memberID, String exceptDevice) {
        keys.replaceAll((k, id) -> id.equals(memberID) ? "" : id);
        for (Map.Entry<String, String> d : devices.entrySet())
            if (d.getValue().equals(memberID) && !d.getKey().equals(exceptDevice)) kicked.add(d.getKey());
    }

    /** The member as the app sees it: without the private "_" fields. */
    public static JsonObject view(JsonObject m) {
        return local(m, "en").getAsJsonObject();
    }

    /** A copy as the app sees it in one language: {"en","tc","sc"} objects become that text, "_" fields are left out. */
    public static JsonElement local(JsonElement e, String lang) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(local(x, lang));
            return a;
        }
        if (!e.isJsonObject()) return e;
        JsonObject o = e.getAsJsonObject();
        if (o.size() == 3 && o.has("en") && o.has("tc") && o.has("sc")) return o.get(lang);
        JsonObject v = new JsonObject();
        for (Map.Entry<String, JsonElement> x : o.entrySet())
            if (!x.getKey().startsWith("_")) v.add(x.getKey(), local(x.getValue(), lang));
        return v;
    }

    /** The text of data/texts.json's messages in the language. */
    public String message(String name, String lang) {
        return data("texts").getAsJsonObject().getAsJsonObject("messages").getAsJsonObject(name).get(lang).getAsString();
    }
}
