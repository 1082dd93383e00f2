/*
 * Stand-in for Firebase's com.google.firebase.dynamiclinks.FirebaseDynamicLinks (Firebase can't be
 * had here): the dynamic link is the data Uri of the intent that opened the app, a dynamic link
 * resolved to its deep link.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static FirebaseDynamicLinks sInstance;

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDynamicLinks();
        }
        return sInstance;
    }

    /**
     * A task whose result holds the intent's data Uri, or is null when the intent has none. A
     * dynamic link (https://links.app.example/?link=<deep link>&apn=...) gives its deep link.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri link = intent.getData();
        if (link != null && link.isHierarchical() && link.getQueryParameter("link") != null) {
            link = Uri.parse(link.getQueryParameter("link"));
        }
        return Tasks.forResult(link != null ? new PendingDynamicLinkData(link) : null);
    }
}
