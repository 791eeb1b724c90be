/*
 * Runs the database managers' queries against the shipped database asset, which is copied fresh
 * into each test's app before the test runs. resetManagers first uses reflection to clear the
 * managers' static fields, so cached instances from an earlier test do not point at an old file.
 * The tests then check listing filters, insert and update round trips, detect filtering and
 * ordering, per-channel-set ratios, test-result save and delete, and sample lookup by name. Each
 * assertion count depends on the rows in the asset.
 */
package com.veltavio.fastcheck.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.veltavio.fastcheck.database.testresult.TestResultDBManager;
import com.veltavio.fastcheck.db.LocalTestResult;
import com.veltavio.fastcheck.technicalsupport.Detect;
import com.veltavio.fastcheck.technicalsupport.Ratio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The managers' queries against the shipped FsDetect.sqlite, copied where MainActivity.initDb copies it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseManagersTest {
    private Context c;

    /** Forgets the managers' singletons of earlier tests (each test has its own app and files). */
    public static void resetManagers() throws Exception {
        // Only these manager classes are reset; TestResultDBManager is cleared separately in its
        // own test.
        for (Class<?> k : new Class<?>[]{ItemManager.class, ItemBaseManager.class, DetectManager.class,
                SampleManager.class, SampleClassManager.class, SourceManager.class, ResultUnitManager.class,
                RatioManager.class}) {
            for (Field f : k.getDeclaredFields()) {
                // Only static reference fields other than String are touched, so constants such as
                // numbers and names stay as they are.
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()
                        && f.getType() != String.class) {
                    f.setAccessible(true);
                    // A field declared exactly as HashMap gets an empty map instead of null; every
                    // other matching field goes back to null.
                    f.set(null, f.getType() == java.util.HashMap.class ? new java.util.HashMap() : null);
                }
            }
        }
    }

    /** Copies the asset database like MainActivity.initDb. */
    public static void installDb(Context c) throws Exception {
        // Reset before the copy, so no manager keeps a handle to the file that is being
        // overwritten.
        resetManagers();
        File db = c.getDatabasePath("FsDetect.sqlite");
        // A fresh app may have no databases directory yet, so the path is created before the file
        // is written.
        db.getParentFile().mkdirs();
        InputStream is = c.getAssets().open("FsDetect.sqlite");
        OutputStream os = new FileOutputStream(db);
        byte[] b = new byte[4096];
        int n;
        while ((n = is.read(b)) > 0) os.write(b, 0, n);
        os.close();
        is.close();
    }

    @Before
    public void setUp() throws Exception {
        c = RuntimeEnvironment.getApplication();
        // Each test starts from the asset's rows, so inserts and deletes in one test never change
        // the counts seen by another.
        installDb(c);
    }

    @Test
    public void itemBasesListOnlyValidRowsAndReadBack() {
        ItemBaseDatabaseHelper.ItemBaseCursor cursor = ItemBaseManager.get(c).queryItemBasesByBValid("TRUE");
        // The asset holds three rows whose valid flag is "TRUE".
        assertEquals(3, cursor.getCount());
        cursor.close();
        ItemBase base = ItemBaseManager.get(c).queryItemBase(1);
        assertEquals("GB/T 5009.199-2003", base.getCode());
        assertTrue(base.getReserve().contains("酶抑制率"));
    }

    @Test
    public void itemsInsertUpdateKeepPointsAndValid() {
        ArrayList<Item> all = ItemManager.get(c).getAll();
        assertEquals(2, all.size());
        assertTrue(all.get(0).isValid());
        Item item = new Item();
        item.setName("甲醛");
        item.setWavelength(630);
        item.setPoints("[[0,0],[0.3,1]]");
        item.setValid(false);
        // The insert's returned row id is set on the item, so the update that follows targets the
        // new row.
        long id = ItemManager.get(c).insert(item);
        item.setId(id);
        item.setLimitHigh(2.5);
        ItemManager.get(c).update(item);
        Item back = ItemManager.get(c).get(id);
        assertEquals("甲醛", back.getName());
        assertEquals(2.5, back.getLimitHigh(), 0);
        assertEquals("[[0,0],[0.3,1]]", back.getPoints());
        // A false valid flag and the points string must survive both the insert and the later
        // update.
        assertTrue(!back.isValid());
        assertEquals(3, ItemManager.get(c).getAll().size());
    }

    @Test
    public void detectsFilteredByResultAndTimeNewestFirst() {
        QueryDetectFilter f = new QueryDetectFilter();
        // A single-space result filter returns both detects in the time window, newest first, so
        // D002 comes before D001.
        f.setResultDx(" ");
        f.setStartDate("2024-03-01 00:00:00");
        f.setEndDate("2024-03-02 10:00:00");
        ArrayList<Detect> all = DetectManager.get(c).getSome(f);
        assertEquals(2, all.size());
        assertEquals("D002", all.get(0).getNo());
        // With result "1", D001 is the first row returned.
        f.setResultDx("1");
        assertEquals("D001", DetectManager.get(c).getSome(f).get(0).getNo());
        f.setResultDx("");
        // An empty result filter with the end moved back to the close of the first day leaves one
        // row.
        f.setEndDate("2024-03-01 23:59:59");
        assertEquals(1, DetectManager.get(c).getSome(f).size());
    }

    @Test
    public void ratiosAreKeptPerChannelSet() {
        // A null channel set reads the shared ratios, where this pair has val7 1.1; set "1" starts
        // with no row for the same filter and name.
        Ratio k = RatioManager.get(c, null).get("5#", "K4");
        assertEquals(1.1, k.getVal7(), 1e-9);
        assertNull(RatioManager.get(c, "1").get("5#", "K4"));
        Ratio own = new Ratio();
        own.setFilter("5#");
        own.setName("K4");
        own.setVal1(2);
        // Inserting into set "1" must not change the null set: the first now reads 2, the second
        // still reads 1.
        RatioManager.get(c, "1").insert(own);
        assertEquals(2, RatioManager.get(c, "1").get("5#", "K4").getVal1(), 0);
        assertEquals(1, RatioManager.get(c, null).get("5#", "K4").getVal1(), 0);
        assertEquals(3, RatioManager.get(c, null).getAll().size());
    }

    @Test
    public void testResultsAreFoundAndDeletedByTheirIds() {
        // This singleton is not covered by resetManagers, so it is cleared here before use.
        ReflectionHelpers.setStaticField(TestResultDBManager.class, "_instance", null);
        TestResultDBManager results = TestResultDBManager.getInstance(c);
        LocalTestResult result = new LocalTestResult();
        result.setTestItem("有机磷");
        result.setClothBoardsListStr("[]");
        // The same object is saved twice, and the test expects two rows with different ids.
        assertTrue(results.saveTestResult(Arrays.asList(result, result)));
        List<LocalTestResult> saved = results.getTestResultList(0, 0);
        String[] ids = {saved.get(0).getId() + "", saved.get(1).getId() + ""};
        assertTrue(results.isProdcutExsitByProductId(ids[0]));
        assertTrue(results.deleteProductListById(ids));
        assertFalse(results.isProdcutExsitByProductId(ids[0]));
        // Zero rows afterwards shows that both ids were deleted, not just the first.
        assertEquals(0, results.getDataListSize());
    }

    @Test
    public void sampleFoundByName() {
        assertEquals("蔬菜", SampleManager.get(c).getByName("菠菜").getSampleClass());
        // An unknown name gives null rather than an empty sample.
        assertNull(SampleManager.get(c).getByName("不存在"));
    }
}
