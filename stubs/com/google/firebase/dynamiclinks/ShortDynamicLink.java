// Stand-in for Firebase Dynamic Links' ShortDynamicLink (the service is shut down): the link built.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();
}
