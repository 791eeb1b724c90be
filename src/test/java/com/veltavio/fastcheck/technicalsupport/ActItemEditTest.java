/*
 * Tests the item editor screen on a database installed from the test assets and a wavelength
 * config saved in setUp. Each test opens the editor with an item id extra (empty for a new item),
 * fills fields and point rows, saves, and reads the item back through ItemManager. They cover
 * adding an item with a fitted curve, editing one in place and shortening its points, rebuilding
 * point rows while one holds partial input, and refusing an unparsable number.
 */
package com.veltavio.fastcheck.technicalsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.config.FnConfig;
import com.veltavio.fastcheck.database.DatabaseManagersTest;
import com.veltavio.fastcheck.database.Item;
import com.veltavio.fastcheck.database.ItemManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class ActItemEditTest {
    /**
     * Application context shared by the database install, the config and ItemManager.
     */
    private Context c;

    @Before
    public void setUp() throws Exception {
        // The database and config must both be in place before the editor opens, since it fills
        // its spinners from them.
        c = RuntimeEnvironment.getApplication();
        DatabaseManagersTest.installDb(c);
        com.veltavio.fastcheck.config.Config config = new FnConfig().getConfig(c);
        // Wavelength options keyed 0 to 4, with key 2 left empty; spinner selection 1 later yields
        // 425.
        config.setWavelength("{\"0\":\"410\",\"1\":\"425\",\"2\":\"\",\"3\":\"520\",\"4\":\"550\"}");
        new FnConfig().saveConfig(c, config);
    }

    /**
     * The id goes in as a Serializable so one helper can pass the empty string for a new item and
     * a Long for an existing one.
     */
    private ActItemEdit open(java.io.Serializable id) {
        Intent i = new Intent(c, ActItemEdit.class).putExtra("THE_ITEM_ID", id);
        return Robolectric.buildActivity(ActItemEdit.class, i).setup().get();
    }

    private static void type(ActItemEdit a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void addNewItemWithCurveFitsLine() {
        ActItemEdit a = open("");
        type(a, R.id.etName, "甲醛");
        ((Spinner) a.findViewById(R.id.spAlgorithm)).setSelection(2);
        ((Spinner) a.findViewById(R.id.spWavelength)).setSelection(1);
        // Setting the point count to 2 rebuilds the point rows to two.
        type(a, R.id.etPointNum, "2");
        LinearLayout points = a.findViewById(R.id.layoutPoints);
        assertEquals(2, points.getChildCount());
        ((EditText) points.getChildAt(1).findViewById(R.id.item_point_abs)).setText("0.4");
        ((EditText) points.getChildAt(1).findViewById(R.id.item_point_cct)).setText("2");
        a.findViewById(R.id.btnSave).performClick();
        assertTrue(a.isFinishing());
        ArrayList<Item> all = ItemManager.get(c).getAll();
        Item added = all.get(all.size() - 1);
        assertEquals("甲醛", added.getName());
        assertEquals(425, added.getWavelength());
        assertEquals("[[0,0],[0.4,2]]", added.getPoints());
        // With the first point at the origin, the expected K of 0.2 equals 0.4 divided by 2, the
        // ratio of the second point's two values.
        assertEquals(0.2, added.getParamK(), 1e-9);
        assertTrue(added.isValid());
    }

    @Test
    public void editExistingItemKeepsItsRow() {
        ActItemEdit a = open(1L);
        // Item 1 opens with its stored name, four point rows, and wavelength 550 selected.
        assertEquals("亚硝酸盐", ((EditText) a.findViewById(R.id.etName)).getText().toString());
        assertEquals(4, ((LinearLayout) a.findViewById(R.id.layoutPoints)).getChildCount());
        assertEquals("550", ((SpinnerOption) ((Spinner) a.findViewById(R.id.spWavelength)).getSelectedItem()).getValue());
        type(a, R.id.etLimitHigh, "30");
        // Lowering the count from four to three drops the last point row; the saved points keep
        // the first three.
        type(a, R.id.etPointNum, "3");
        a.findViewById(R.id.btnSave).performClick();
        Item back = ItemManager.get(c).get(1);
        assertEquals(30, back.getLimitHigh(), 0);
        assertEquals("[[0,0],[0.1,5],[0.2,10]]", back.getPoints());
        // A count of two after saving shows the edit updated row 1 instead of adding an item.
        assertEquals(2, ItemManager.get(c).getAll().size());
    }

    @Test
    public void pointCountChangedWhileAPointIsHalfTypedKeepsTheScreen() {
        ActItemEdit a = open(1L);
        LinearLayout points = a.findViewById(R.id.layoutPoints);
        ((EditText) points.getChildAt(3).findViewById(R.id.item_point_abs)).setText(".");
        type(a, R.id.etPointNum, "5");
        assertEquals(5, points.getChildCount());
    }

    @Test
    public void badNumberIsRefusedAndNothingSaved() {
        ActItemEdit a = open(1L);
        // "." in the low limit must block the save: the page stays open and the stored limit stays
        // 0.
        type(a, R.id.etLimitLow, ".");
        a.findViewById(R.id.btnSave).performClick();
        assertTrue(!a.isFinishing());
        assertEquals(0, ItemManager.get(c).get(1).getLimitLow(), 0);
    }
}
