/*
 * Stand-in for aSmack's org.jivesoftware.smack.SmackAndroid, which Smack 3.2.1 lacks: Smack's
 * one-time set-up on Android, called before the first connection is made. Here it runs Smack's
 * start-up configuration (META-INF/smack-config.xml: start-up classes, timeouts) and loads the
 * packet providers (META-INF/smack.providers) at that point.
 */
package org.jivesoftware.smack;

import android.content.Context;

import org.jivesoftware.smack.provider.ProviderManager;

public class SmackAndroid {
    private static SmackAndroid sSmackAndroid = null;

    private SmackAndroid() {
        SmackConfiguration.getVersion();
        ProviderManager.getInstance();
    }

    public static synchronized SmackAndroid init(Context context) {
        if (sSmackAndroid == null) {
            sSmackAndroid = new SmackAndroid();
        }
        return sSmackAndroid;
    }
}
