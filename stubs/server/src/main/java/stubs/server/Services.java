package stubs.server;

import java.nio.file.Path;
import java.util.Map;

/** Stand-in server: the service lookups (issue 11; not yet answered). */
final class Services {
    Services(Xmpp x, Path data, Map<String, String> cabs) {
    }

    boolean handles(String ns) {
        return false;
    }

    void iq(Xmpp.Session s, El iq, El q) {
    }
}
