// The start command's launcher (the host's part, run by Robolectric): starts the stand-in web API on a free
// loopback port, launches the manifest's launcher activity, points the app's server setting at that port
// through the app's own setting screen, optionally logs in (-Duser=NAME -Dpassword=PW) and taps views by
// their id names (-Dtap=jc,setting; "back" presses back), then prints the text of the screen shown and
// writes target/screen.png.
package com.veltavio.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import com.veltavio.fastcheck.R;
import com.veltavio.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        int port = server.start(0);
        System.out.println("stand-in web API on 127.0.0.1:" + port);

        com.veltavio.stubprinter.StandInPrinter.plugIn(RuntimeEnvironment.getApplication());
        com.veltavio.mcvplatform.McvPlatform.plugIn(RuntimeEnvironment.getApplication());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity screen = Robolectric.buildActivity(cls, main).setup().get();

        for (Activity next; (next = Screens.next()) != null; ) {
            screen = next;
            if (screen.findViewById(R.id.et_host) != null) {
                ((EditText) screen.findViewById(R.id.et_host)).setText("127.0.0.1");
                ((EditText) screen.findViewById(R.id.et_port)).setText(String.valueOf(port));
                screen.findViewById(R.id.btn_save).performClick();
            } else if (screen.findViewById(R.id.btn_login) != null && System.getProperty("user") != null) {
                ((EditText) screen.findViewById(R.id.et_user_name)).setText(System.getProperty("user"));
                ((EditText) screen.findViewById(R.id.et_password)).setText(System.getProperty("password", ""));
                screen.findViewById(R.id.btn_login).performClick();
                final Activity login = screen;
                Screens.waitFor(() -> login.isFinishing(), 10000);
            }
        }
        String taps = System.getProperty("tap", "");
        Deque<Activity> shown = new ArrayDeque<>(Collections.singleton(screen));
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            if (tap.trim().equals("back")) {
                screen.onBackPressed();
            } else {
                screen.findViewById(screen.getResources().getIdentifier(tap.trim(), "id", "com.veltavio.fastcheck")).performClick();
            }
            Screens.waitFor(() -> false, 500);
            for (Activity next; (next = Screens.next()) != null; ) {
                shown.push(next);
            }
            while (shown.size() > 1 && shown.peek().isFinishing()) {
                shown.pop();
            }
            screen = shown.peek();
        }
        System.out.println("---- screen: " + screen.getClass().getSimpleName() + " ----");
        System.out.print(Screens.text(screen));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        File png = new File("target/screen.png");
        Screens.png(screen, png);
        System.out.println("---- picture: " + png.getPath() + " ----");
        server.stop();
    }
}
