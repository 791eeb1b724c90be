// Stand-in for the Pgyer update check (a hosted service, not served by any registry): an update is offered only
// when its data is given, as the JSON of an AppBean in the system property "pgyer.update"; otherwise there is none.
package com.pgyersdk.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PgyUpdateManager {

    public static final String UPDATE_DATA = "pgyer.update";

    public static void register(Activity activity, final UpdateManagerListener listener) {
        // Read once at register(), not fetched from Pgyer's service; set it beforehand.
        final String data = System.getProperty(UPDATE_DATA);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (data == null || data.isEmpty()) {
                    listener.onNoUpdateAvailable();
                } else {
                    listener.onUpdateAvailable(data);
                }
            }
        });
    }
}
