package stubserver;

/** Stands in for the mall's Receipt commands (see StubServer). */
public class Receipt {
    static void registerAll(StubServer server) {
    }
}
