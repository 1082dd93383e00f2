/*
 * Replacement of Smack 3.2.1's org.jivesoftware.smack.ConnectionConfiguration (compiled ahead of the
 * smack jar) that adds what the later Smack 3 API used by this app has: the no-argument constructor,
 * the list of host addresses (protected field hostAddresses, getHostAddresses()) and
 * setUsedHostAddress(HostAddress), which picks the host and port the next connect() goes to.
 * The other members are the ones Smack 3.2.1's own classes and the app call, with 3.2.1's defaults.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.HostAddress;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.SocketFactory;
import javax.security.auth.callback.CallbackHandler;

public class ConnectionConfiguration implements Cloneable {

    /**
     * The addresses the server can be reached at; the constructors put the given (or resolved)
     * host in it.
     */
    protected List<HostAddress> hostAddresses;

    private String serviceName;
    private String host;
    private int port;

    /**
     * The store paths, types and password are fixed by init() in this stub, while Smack's class
     * also lets them be set, as with setTruststorePath.
     */
    private String truststorePath;
    private String truststoreType;
    private String truststorePassword;
    private String keystorePath;
    private String keystoreType;
    private String pkcs11Library;
    /**
     * These certificate checks always keep their false defaults here, since this stub has none of
     * Smack's setters for them, such as setVerifyChainEnabled or setSelfSignedCertificateEnabled.
     */
    private boolean verifyChainEnabled = false;
    private boolean verifyRootCAEnabled = false;
    private boolean selfSignedCertificateEnabled = false;
    private boolean expiredCertificatesCheckEnabled = false;
    private boolean notMatchingDomainCheckEnabled = false;

    private boolean compressionEnabled = false;
    private boolean saslAuthenticationEnabled = true;
    private CallbackHandler callbackHandler;
    private boolean debuggerEnabled = Connection.DEBUG_ENABLED;
    private boolean reconnectionAllowed = true;
    /**
     * Always the proxy's factory in this stub, which lacks Smack's setSocketFactory.
     */
    private SocketFactory socketFactory;

    private String username;
    private String password;
    private String resource;
    private boolean sendPresence = true;
    private boolean rosterLoadedAtLogin = true;
    /**
     * Fixed at enabled in this stub, which lacks Smack's setSecurityMode, so TLS is used whenever
     * the server offers it and is never required or turned off.
     */
    private SecurityMode securityMode = SecurityMode.enabled;

    protected ProxyInfo proxy;

    /**
     * For subclasses that set the host later through setUsedHostAddress.
     */
    protected ConnectionConfiguration() {
        init(null, ProxyInfo.forDefaultProxy());
        hostAddresses = new ArrayList<HostAddress>();
    }

    /**
     * The host and port are looked up in the DNS SRV records of the service name.
     */
    public ConnectionConfiguration(String serviceName) {
        this(serviceName, ProxyInfo.forDefaultProxy());
    }

    public ConnectionConfiguration(String serviceName, ProxyInfo proxy) {
        DNSUtil.HostAddress address = DNSUtil.resolveXMPPDomain(serviceName);
        init(serviceName, proxy);
        setHostAddress(new HostAddress(address.getHost(), address.getPort()));
    }

    public ConnectionConfiguration(String host, int port, String serviceName) {
        this(host, port, serviceName, ProxyInfo.forDefaultProxy());
    }

    public ConnectionConfiguration(String host, int port, String serviceName, ProxyInfo proxy) {
        init(serviceName, proxy);
        setHostAddress(new HostAddress(host, port));
    }

    /**
     * The host also serves as the service name.
     */
    public ConnectionConfiguration(String host, int port) {
        this(host, port, host, ProxyInfo.forDefaultProxy());
    }

    public ConnectionConfiguration(String host, int port, ProxyInfo proxy) {
        this(host, port, host, proxy);
    }

    private void init(String serviceName, ProxyInfo proxy) {
        this.serviceName = serviceName;
        this.proxy = proxy;
        truststorePath = System.getProperty("java.home") + File.separator + "lib"
                + File.separator + "security" + File.separator + "cacerts";
        truststoreType = "jks";
        truststorePassword = "changeit";
        keystorePath = System.getProperty("javax.net.ssl.keyStore");
        keystoreType = "jks";
        pkcs11Library = "pkcs11.config";
        socketFactory = proxy.getSocketFactory();
    }

    private void setHostAddress(HostAddress address) {
        hostAddresses = new ArrayList<HostAddress>(1);
        hostAddresses.add(address);
        host = address.getFQDN();
        port = address.getPort();
    }

    public List<HostAddress> getHostAddresses() {
        return Collections.unmodifiableList(hostAddresses);
    }

    /**
     * The host and port that getHost() and getPort() return, so the next connect goes there.
     */
    public void setUsedHostAddress(HostAddress hostAddress) {
        host = hostAddress.getFQDN();
        port = hostAddress.getPort();
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public SecurityMode getSecurityMode() {
        return securityMode;
    }

    public String getTruststorePath() {
        return truststorePath;
    }

    public String getTruststoreType() {
        return truststoreType;
    }

    public String getTruststorePassword() {
        return truststorePassword;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public String getPKCS11Library() {
        return pkcs11Library;
    }

    public boolean isVerifyChainEnabled() {
        return verifyChainEnabled;
    }

    public boolean isVerifyRootCAEnabled() {
        return verifyRootCAEnabled;
    }

    public void setVerifyRootCAEnabled(boolean verifyRootCAEnabled) {
        this.verifyRootCAEnabled = verifyRootCAEnabled;
    }

    public boolean isSelfSignedCertificateEnabled() {
        return selfSignedCertificateEnabled;
    }

    public boolean isExpiredCertificatesCheckEnabled() {
        return expiredCertificatesCheckEnabled;
    }

    public boolean isNotMatchingDomainCheckEnabled() {
        return notMatchingDomainCheckEnabled;
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    public boolean isSASLAuthenticationEnabled() {
        return saslAuthenticationEnabled;
    }

    public void setSASLAuthenticationEnabled(boolean saslAuthenticationEnabled) {
        this.saslAuthenticationEnabled = saslAuthenticationEnabled;
    }

    public boolean isDebuggerEnabled() {
        return debuggerEnabled;
    }

    public void setDebuggerEnabled(boolean debuggerEnabled) {
        this.debuggerEnabled = debuggerEnabled;
    }

    public void setReconnectionAllowed(boolean isAllowed) {
        this.reconnectionAllowed = isAllowed;
    }

    public boolean isReconnectionAllowed() {
        return reconnectionAllowed;
    }

    public SocketFactory getSocketFactory() {
        return socketFactory;
    }

    public void setSendPresence(boolean sendPresence) {
        this.sendPresence = sendPresence;
    }

    boolean isSendPresence() {
        return sendPresence;
    }

    public boolean isRosterLoadedAtLogin() {
        return rosterLoadedAtLogin;
    }

    public void setRosterLoadedAtLogin(boolean rosterLoadedAtLogin) {
        this.rosterLoadedAtLogin = rosterLoadedAtLogin;
    }

    public CallbackHandler getCallbackHandler() {
        return callbackHandler;
    }

    public void setCallbackHandler(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    String getUsername() {
        return username;
    }

    String getPassword() {
        return password;
    }

    String getResource() {
        return resource;
    }

    void setLoginInfo(String username, String password, String resource) {
        this.username = username;
        this.password = password;
        this.resource = resource;
    }

    /**
     * Whether TLS is used on the connection: required, used when the server offers it, or not
     * used.
     */
    public static enum SecurityMode {
        required,
        enabled,
        disabled
    }
}
