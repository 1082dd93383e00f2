/*
 * Replacement of Smack 3.2.1's org.jivesoftware.smack.SmackConfiguration (compiled ahead of the
 * smack jar) that adds the later Smack 3 default ping interval (setDefaultPingInterval, read by the
 * PingManager stand-in). The other members are the ones Smack 3.2.1's own classes call. As in 3.2.1,
 * the values come from every META-INF/smack-config.xml on the class path, whose start-up classes
 * are loaded here.
 */
package org.jivesoftware.smack;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

public final class SmackConfiguration {

    private static final String SMACK_VERSION = "3.2.1";

    private static int packetReplyTimeout = 5000;
    private static int keepAliveInterval = 30000;
    private static boolean localSocks5ProxyEnabled = true;
    private static int localSocks5ProxyPort = 7777;
    private static int packetCollectorSize = 5000;
    /**
     * Seconds between the pings PingManager sends to the server; 0 or less sends none.
     */
    private static int defaultPingInterval = 30 * 60;

    private SmackConfiguration() {
    }

    static {
        ClassLoader[] classLoaders = {SmackConfiguration.class.getClassLoader(),
                Thread.currentThread().getContextClassLoader()};
        for (ClassLoader classLoader : classLoaders) {
            if (classLoader == null) {
                continue;
            }
            try {
                Enumeration<URL> configs = classLoader.getResources("META-INF/smack-config.xml");
                while (configs.hasMoreElements()) {
                    InputStream stream = configs.nextElement().openStream();
                    try {
                        parseConfig(stream);
                    }
                    finally {
                        stream.close();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void parseConfig(InputStream stream) throws Exception {
        XmlPullParser parser = new MXParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(stream, "UTF-8");
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
                eventType = parser.next()) {
            if (eventType != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("className")) {
                String className = parser.nextText();
                try {
                    Class.forName(className);
                }
                catch (ClassNotFoundException e) {
                    System.err.println("Error! A startup class specified in smack-config.xml could not be loaded: " + className);
                }
            }
            else if (name.equals("packetReplyTimeout")) {
                packetReplyTimeout = parseInt(parser, packetReplyTimeout);
            }
            else if (name.equals("keepAliveInterval")) {
                keepAliveInterval = parseInt(parser, keepAliveInterval);
            }
            else if (name.equals("localSocks5ProxyEnabled")) {
                localSocks5ProxyEnabled = Boolean.parseBoolean(parser.nextText());
            }
            else if (name.equals("localSocks5ProxyPort")) {
                localSocks5ProxyPort = parseInt(parser, localSocks5ProxyPort);
            }
            else if (name.equals("packetCollectorSize")) {
                packetCollectorSize = parseInt(parser, packetCollectorSize);
            }
        }
    }

    private static int parseInt(XmlPullParser parser, int defaultValue) throws Exception {
        try {
            return Integer.parseInt(parser.nextText());
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static String getVersion() {
        return SMACK_VERSION;
    }

    /**
     * Milliseconds to wait for the reply to a request.
     */
    public static int getPacketReplyTimeout() {
        return packetReplyTimeout;
    }

    /**
     * Milliseconds between the whitespace keep-alives the connection writes; -1 writes none.
     */
    public static int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public static int getPacketCollectorSize() {
        return packetCollectorSize;
    }

    public static boolean isLocalSocks5ProxyEnabled() {
        return localSocks5ProxyEnabled;
    }

    public static int getLocalSocks5ProxyPort() {
        return localSocks5ProxyPort;
    }

    public static int getDefaultPingInterval() {
        return defaultPingInterval;
    }

    /**
     * Sets the interval, in seconds, of the server pings of the PingManager instances made after
     * this call.
     */
    public static void setDefaultPingInterval(int pingInterval) {
        defaultPingInterval = pingInterval;
    }
}
