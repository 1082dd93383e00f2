package stubs.server;

/** Stand-in server: the service lookups (issue 11; not yet answered). */
final class Services {
    boolean handles(String ns) {
        return false;
    }

    void iq(Xmpp.Session s, El iq, El q) {
    }
}
