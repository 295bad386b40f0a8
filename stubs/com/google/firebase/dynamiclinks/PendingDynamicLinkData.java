// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (the service is shut down): the deep
// link that the intent which opened the app carried.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri mLink;

    PendingDynamicLinkData(Uri link) { mLink = link; }

    public Uri getLink() { return mLink; }
}
