package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.Cipher;

/**
 * Stands in for the mall's Gravitas API at /gravitas and /gravitas/: a form POST with field "cmd", or (JSON content type)
 * {"ciperData":[RSA-OAEP blocks]} decrypted with data/mira_private_key.pem to the same fields. Contract: a command is
 * {@code Gravitas.register(cmd, (fields, store) -> reply)}; it runs holding the store's lock and its reply is written as JSON.
 */
public class Gravitas {
    public interface Command {
        Object run(Map<String, String> f, Store s) throws Exception;
    }

    static final Map<String, Command> COMMANDS = new HashMap<>();

    public static void register(String cmd, Command c) {
        COMMANDS.put(cmd, c);
    }

    static void install(StubServer server) {
        server.context("/gravitas", ex -> {
            String body = StubServer.body(ex);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> f = type != null && type.contains("json") ? decrypt(server.store, body) : StubServer.form(body);
            Command c = COMMANDS.get(f.get("cmd"));
            Object reply;
            try {
                synchronized (server.store) {
                    reply = c == null ? Map.of("result", 0, "message", "Unknown cmd " + f.get("cmd")) : c.run(f, server.store);
                }
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            System.out.println("[gravitas] " + f.get("cmd"));
            server.json(ex, reply == null ? new JsonObject() : reply);
        });
    }

    /** The fields of an encrypted command: each block decrypted, joined, URL-decoded, parsed as a JSON object. */
    static Map<String, String> decrypt(Store s, String body) {
        try {
            String pem = Files.readString(new java.io.File(s.dir, "mira_private_key.pem").toPath())
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA1ANDMGF1PADDING");
            cipher.init(Cipher.DECRYPT_MODE, key);
            StringBuilder text = new StringBuilder();
            for (JsonElement block : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("ciperData"))
                text.append(new String(cipher.doFinal(Base64.getMimeDecoder().decode(block.getAsString())), StandardCharsets.UTF_8));
            Map<String, String> f = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(URLDecoder.decode(text.toString(), StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
                f.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            return f;
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot decrypt the command", e);
        }
    }

    /** The text of a language: "tc" and "sc" pick those, anything else English. */
    public static String lang(Map<String, String> f) {
        String l = f.getOrDefault("lang", "en").toLowerCase();
        return l.equals("tc") || l.equals("sc") ? l : "en";
    }
}
