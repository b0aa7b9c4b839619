/*
 * Each POST body is parsed as JSON and its command is looked up in the shared table, then run
 * under the store lock. An unknown command gets the fail envelope with err "404". A missing or
 * non-object params becomes an empty object, and an absent or null key becomes "".
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the mall's LBMS ("Miramar") API at /lbms/: JSON POST {command, key, params{...}}, reply envelope
 * {success, err, msg, result{data}}. Contract: {@code Lbms.register(command, (key, params, store) -> reply)} with
 * {@link #ok}/{@link #fail} for the envelope; it runs holding the store's lock and its reply is written as JSON.
 */
public class Lbms {
    public interface Command {
        Object run(String key, JsonObject p, Store s) throws Exception;
    }

    static final Map<String, Command> COMMANDS = new HashMap<>();

    public static void register(String command, Command c) {
        COMMANDS.put(command, c);
    }

    static void install(StubServer server) {
        server.context("/lbms/", ex -> {
            Object reply;
            try {
                {
                    JsonObject req = JsonParser.parseString(StubServer.body(ex)).getAsJsonObject();
                    String command = req.has("command") ? req.get("command").getAsString() : "";
                    Command c = COMMANDS.get(command);
                    JsonObject p = req.has("params") && req.get("params").isJsonObject() ? req.getAsJsonObject("params") : new JsonObject();
                    String key = req.has("key") && !req.get("key").isJsonNull() ? req.get("key").getAsString() : "";
                    System.out.println("[lbms] " + command);
                    synchronized (server.store) {
                        reply = c == null ? fail("404", "Unknown command " + command) : c.run(key, p, server.store);
                    }
                }
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            server.json(ex, reply);
        });
    }

    public static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.put("err", "");
        m.put("msg", "");
        m.put("result", Map.of("data", data == null ? new JsonObject() : data));
        return m;
    }

    public static Map<String, Object> fail(String err, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        m.put("err", err);
        m.put("msg", msg);
        return m;
    }

    public static String str(JsonObject p, String name) {
        JsonElement e = p.get(name);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static String lang(JsonObject p) {
        String l = str(p, "lang").toLowerCase();
        return l.equals("tc") || l.equals("sc") ? l : "en";
    }
}
