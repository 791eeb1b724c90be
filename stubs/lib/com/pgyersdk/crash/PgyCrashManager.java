// Stand-in for the Pgyer crash-report SDK (a hosted service, not served by any registry): registering keeps crashes local.
package com.pgyersdk.crash;

import android.content.Context;

public class PgyCrashManager {

    private static Context registered;

    /** The hosted crash report is not rebuilt: the app's own CrashHandler writes the log file. */
    public static void register(Context context) {
        registered = context.getApplicationContext();
    }

    public static boolean isRegistered() {
        return registered != null;
    }
}
