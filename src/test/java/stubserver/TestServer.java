package stubserver;

import java.net.BindException;

/**
 * The stub server on 127.0.0.1:8390, the address of the app's server.properties: started once and shared by the
 * tests that need the back ends; while another build's tests hold the port, it waits for it.
 */
public final class TestServer {
    private static StubServer server;

    private TestServer() {
    }

    public static synchronized StubServer start() throws Exception {
        for (int i = 0; server == null; i++) {
            try {
                server = StubServer.start(8390);
            } catch (BindException e) {
                if (i > 600) throw e;
                Thread.sleep(1000);
            }
        }
        return server;
    }
}
