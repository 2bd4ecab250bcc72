package server;

/** Makes a test's stand-in refuse one request (module/command) with a text, before any area answers it. */
public final class Refusals {
    private Refusals() {
    }

    public static void refuse(GameServer server, String key, String text) {
        server.areas.add(0, (k, request, in, session) -> k.equals(key) ? GameServer.failure(request, session, text) : null);
    }
}
