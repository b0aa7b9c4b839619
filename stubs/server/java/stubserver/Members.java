package stubserver;

/** Stands in for the mall's Members commands (see StubServer). */
public class Members {
    static void registerAll(StubServer server) {
    }
}
