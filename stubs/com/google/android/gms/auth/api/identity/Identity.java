/*
 * Stand-in for Google Identity's authorization on Google Play services, which no host here has.
 * Only the members that MainActivity calls; AuthorizationClient does the work.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new AuthorizationClient(activity);
    }
}
