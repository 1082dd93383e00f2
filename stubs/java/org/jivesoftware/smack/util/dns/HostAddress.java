/*
 * Stand-in for Smack's (3.3+) org.jivesoftware.smack.util.dns.HostAddress, which Smack 3.2.1 lacks:
 * one XMPP server address (host name or IP and port), as ConnectionConfiguration keeps them.
 */
package org.jivesoftware.smack.util.dns;

public class HostAddress {
    private final String fqdn;
    private final int port;

    public HostAddress(String fqdn, int port) {
        this.fqdn = fqdn;
        this.port = port;
    }

    public String getFQDN() {
        return fqdn;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return fqdn + ":" + port;
    }
}
