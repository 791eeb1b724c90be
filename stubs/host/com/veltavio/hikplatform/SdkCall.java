// Host-only helper: waits for one VMSNetSDK callback, idling the main looper where AsyncHttpClient answers.
package com.veltavio.hikplatform;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hikvision.sdk.net.business.OnVMSNetSDKBusiness;

public class SdkCall extends OnVMSNetSDKBusiness {
    public volatile boolean done;
    public volatile boolean ok;
    public volatile Object result;

    @Override
    public void onSuccess(Object r) {
        result = r;
        ok = true;
        done = true;
    }

    @Override
    public void onFailure() {
        done = true;
    }

    /** Idles the main looper until the callback came (10 s at most). */
    public SdkCall await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) result;
    }
}
