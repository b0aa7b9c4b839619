package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stands in for the mall's back ends (Gravitas, LBMS "Miramar", receipt upload, web info pages) and hosts the other
 * replacement servers. Contract: {@code StubServer.start(port)} runs ONE HttpServer on 127.0.0.1 (port 0 = a free port);
 * other classes add paths with {@code context(path, handler)} and commands through {@link Gravitas#register} and
 * {@link Lbms#register}; {@link #store} is the shared state. JSON replies go through {@link #json}, where "{base}"
 * in any text becomes this server's "http://127.0.0.1:port/".
 */
public class StubServer {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    public final Store store;
    final HttpServer http;

    StubServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        StubServer s = new StubServer(http, new Store(new File(System.getProperty("stubserver.data", "stubs/server/data"))));
        Gravitas.install(s);
        Lbms.install(s);
        Mall.registerAll(s);
        Members.registerAll(s);
        Gifts.registerAll(s);
        Receipt.registerAll(s);
        ParkingCommands.registerAll(s);
        Garage.install(s);
        http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubserver.port", "8390")));
        System.out.println("Stub servers listening on " + s.base() + " (data: " + s.store.dir.getAbsolutePath() + ")");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public void context(String path, HttpHandler handler) {
        http.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (Throwable t) {
                t.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
    }

    public static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Fields of an url-encoded form (or query string); the last of repeated names wins. */
    public static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return m;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    public void json(HttpExchange ex, Object reply) throws IOException {
        String text = reply instanceof String ? (String) reply : GSON.toJson(reply);
        send(ex, 200, "application/json; charset=utf-8", text.replace("{base}", base()).getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
