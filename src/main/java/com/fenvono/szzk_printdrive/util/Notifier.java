/*
 * Shows a message to the user as a short toast.
 */
package com.fenvono.szzk_printdrive.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the print driver's messages to the user.
 */
public final class Notifier {

    public static void show(Context context, String message) {
        // A null context or a null or empty message is skipped instead of throwing or showing a
        // blank toast.
        if (context != null && message != null && message.length() > 0) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
