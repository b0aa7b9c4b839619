package stubserver;

/** Stands in for the mall's Mall commands (see StubServer). */
public class Mall {
    static void registerAll(StubServer server) {
    }
}
