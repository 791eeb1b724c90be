/*
 * Checks UIUtils' single loading dialog on a plain Activity. A second call of the three-argument
 * form keeps the dialog already showing, the two-argument String form dismisses and replaces it,
 * and cancelProgressDialog dismisses the one that is left.
 */
package com.veltavio.fastcheck.hikvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.hikvision.utils.UIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UIUtilsTest {

    /**
     * The tip text sits in the dialog's tipTextView.
     */
    private static String tip(Dialog d) {
        return ((TextView) d.findViewById(R.id.tipTextView)).getText().toString();
    }

    @Test
    public void oneLoadingDialogAtATime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UIUtils.showLoadingProgressDialog(activity, "登录中", false);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        assertEquals("登录中", tip(first));

        // while one shows, the same kind of call keeps it; the plain String call replaces it
        UIUtils.showLoadingProgressDialog(activity, "查询中", false);
        // The dialog stays the same instance, and the new text 查询中 is not applied to it.
        assertSame(first, ShadowDialog.getLatestDialog());
        UIUtils.showLoadingProgressDialog(activity, "查询中");
        Dialog second = ShadowDialog.getLatestDialog();
        // Only the two-argument call builds a new dialog, and it dismisses the first one.
        assertNotSame(first, second);
        assertFalse(first.isShowing());
        assertEquals("查询中", tip(second));

        UIUtils.cancelProgressDialog();
        assertFalse(second.isShowing());
    }
}
