/*
 * Stand-in for Firebase's com.google.firebase.dynamiclinks.PendingDynamicLinkData (Firebase can't be
 * had here): the link the app was opened with.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    private final Uri mLink;

    PendingDynamicLinkData(Uri link) {
        mLink = link;
    }

    public Uri getLink() {
        return mLink;
    }
}
