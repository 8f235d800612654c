/*
 * Stand-in for the obfuscated Play Services availability check that MiApp calls. Play Services
 * cannot be had here; the stand-ins of Firebase in stubs/ take their place, so they are reported
 * as available.
 */
package c.a.a.a.c;

import android.content.Context;
import android.util.Log;

public class m {
    /** The availability status: 0 when available. */
    public static int f(Context context) {
        return 0;
    }

    /** Reports a non-zero status. */
    public static void m(int status) {
        Log.w("PlayServices", "not available, status " + status);
    }
}
