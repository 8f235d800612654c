/*
 * Stand-in for the Play Services availability check that MiApp calls. Play Services cannot be
 * had here; the stand-ins of Firebase in stubs/ take their place, so they are reported as
 * available.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public class GooglePlayServicesUtil {
    /** The availability status: 0 when available. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** Logs a non-zero status; true for a missing, outdated, disabled or invalid install. */
    public static boolean isUserRecoverableError(int status) {
        Log.w("PlayServices", "not available, status " + status);
        return status == 1 || status == 2 || status == 3 || status == 9;
    }
}
